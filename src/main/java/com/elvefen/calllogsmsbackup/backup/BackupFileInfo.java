/*
 * Holds the name, byte size and last-modified time of one backup file, formats the size for
 * display, and sorts files newest first by that time.
 */
package com.elvefen.calllogsmsbackup.backup;

import android.annotation.SuppressLint;

import java.util.Comparator;
import java.util.Locale;

/*
 * For holding backup-file information
 */
public final class BackupFileInfo {
	public final String mFileName;
	public final long mFileSize;
	// last-modification date
	public final long mLastModifyDate;

	public BackupFileInfo(String fileName, long fileSize, long lastModifyDate) {
		mFileName = fileName;
		mFileSize = fileSize;
		mLastModifyDate = lastModifyDate;
	}

	@SuppressLint("DefaultLocale")
	public String getStringSize() {
		// A size of zero or less gives an empty string. Otherwise the bytes are divided by 1024
		// and shown to one decimal place, so 1536 bytes gives "1.5 KB" in the default locale's
		// number format.
		return (mFileSize <= 0) ? "" : String.format(Locale.getDefault(), "%.1f KB", (double)mFileSize / (1024));
	}

	public static class BaqckupDateDescComparator implements
			Comparator<BackupFileInfo> {
		@Override
		public int compare(BackupFileInfo left, BackupFileInfo right) {
			// Returns -1 when left is later, so sorting a list with this comparator puts the most
			// recent backup first.
			return ((left.mLastModifyDate == right.mLastModifyDate) ? 0
					: ((left.mLastModifyDate > right.mLastModifyDate) ? -1 : 1));
		}
	}
}
