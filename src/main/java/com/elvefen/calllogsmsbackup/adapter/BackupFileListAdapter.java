/*
 * Supplies the rows of a list of backup files, where each row shows a storage icon, the file name,
 * its last-modified date and its size. The owner sets the file list and the storage type together
 * through updateData. getView then draws every row with that single storage type. Rows are
 * recycled through a holder kept in the view's tag, and only the widgets the inflated layout
 * leaves visible are filled.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.backup.BackupFileInfo;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------
// CLASS:     BackupFileListAdapter
//----------------------------------------------------------------------------------------------------
public final class BackupFileListAdapter extends BaseAdapter {

    //----------------------------------------------------------------------------------------------------
    static class ViewHolder {
        /**
         * Widgets found once per inflated row and kept in its tag, so a recycled row skips the
         * findViewById lookups.
         */
        protected ImageView mStorageType;
        protected TextView mFileName;
        protected TextView mFileDate;
        protected TextView mFileSize;
    }

    //----------------------------------------------------------------------------------------------------
    // MEMBERS
    //----------------------------------------------------------------------------------------------------
    protected final LayoutInflater mInflater;

    /**
     * Holds the list object the caller passed, not a copy. updateData keeps it non-null, so
     * getCount and getItem need no null check.
     */
    protected ArrayList<BackupFileInfo> mBackupList;
    /**
     * A single storage type for the whole list, so every row shows the same icon whatever file it
     * holds.
     */
    protected int mStorageType;

    //----------------------------------------------------------------------------------------------------
    public BackupFileListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        mBackupList = new ArrayList<BackupFileInfo>();
        // Stays STORAGE_UNKNOWN until updateData is called; getView passes it to getResStorageType unchanged.
        mStorageType = BackupStorageInfo.StorageType.STORAGE_UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------------
    public final void updateData(ArrayList<BackupFileInfo> backupList, int storageType) {
        mBackupList = backupList;
        // A null list is replaced by an empty one, so the adapter shows zero rows instead of
        // failing in getCount.
        if (mBackupList == null) {
            mBackupList = new ArrayList<BackupFileInfo>();
        }
        // No change notification is sent here, so the list view shows the new data only after it
        // is told to redraw.
        mStorageType = storageType;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return mBackupList.size();
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public BackupFileInfo getItem(int index) {
        // An index outside 0..getCount()-1 throws IndexOutOfBoundsException from ArrayList.
        return mBackupList.get(index);
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int index) {
        // The row position doubles as the id, so an id names a different file once updateData
        // swaps the list.
        return index;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final BackupFileInfo backupFileInfo = getItem(index);
        ViewHolder holder;

        View rowView = convertView;
        if (rowView == null) {
            // A row is inflated only when no recycled view is offered. Its holder is then stored
            // as the tag, so later calls can reuse the same widgets.
            rowView = mInflater.inflate(R.layout.list_item_backupfile, null);

            holder = new ViewHolder();
            holder.mStorageType = (ImageView) rowView.findViewById(R.id.storageType);
            holder.mFileName = (TextView) rowView.findViewById(R.id.backupFileName);
            holder.mFileDate = (TextView) rowView.findViewById(R.id.backupFileDate);
            holder.mFileSize = (TextView) rowView.findViewById(R.id.backupFileSize);
            rowView.setTag(holder);
        }

        // The tag always holds a ViewHolder, because every row this adapter returns was tagged
        // when it was inflated.
        holder = (ViewHolder) rowView.getTag();
        // Each widget is filled only while visible, so a layout that hides a column skips both the
        // formatting and the lookup for it.
        if (holder.mStorageType.getVisibility() == View.VISIBLE) {
            holder.mStorageType.setImageResource(GUIWrapperUtil.getResStorageType(mStorageType));
        }
        if (holder.mFileName.getVisibility() == View.VISIBLE) {
            holder.mFileName.setText(backupFileInfo.mFileName);
        }
        if (holder.mFileDate.getVisibility() == View.VISIBLE) {
            // The row date is built from the file's last-modified timestamp.
            holder.mFileDate.setText(DateTimeUtil.getDateTimeFormat(backupFileInfo.mLastModifyDate));
        }
        if (holder.mFileSize.getVisibility() == View.VISIBLE) {
            holder.mFileSize.setText(backupFileInfo.getStringSize());
        }

        return rowView;
    }
}
