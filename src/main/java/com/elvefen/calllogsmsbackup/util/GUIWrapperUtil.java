/*
 * Turns call log, SMS, backup and theme values into the strings, bitmaps and resource ids the
 * screens show. The code-to-label and code-to-icon methods come in pairs whose switch cases must
 * stay matched, and each falls back to a fixed default for unknown codes. Strings come from the
 * application's resources and icons from the shared ImageCache. The nested AppTheme holds the
 * chosen theme, read once from the settings file when its lazy singleton is first built.
 */
package com.elvefen.calllogsmsbackup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.backup.BackupStorageInfo.StorageType;
import com.elvefen.calllogsmsbackup.backup.DataStorageUtil;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo.CallDirection;
import com.elvefen.calllogsmsbackup.core.LogManager.CallLogInfo.CallType;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo.SMSType;
import com.elvefen.calllogsmsbackup.settings.AppSettings;

public final class GUIWrapperUtil {
	/**
	 * Cached platform line separator, filled on the first call to newLine.
	 */
	private static String sNewLine = null;

	public static final String newLine() {
		if (sNewLine == null) {
			sNewLine = System.getProperty("line.separator");
		}
		// Falls back to a plain line feed when the property is absent, so callers never get null.
		if (sNewLine == null) {
			sNewLine = "\n";
		}
		return sNewLine;
	}

	/**
	 * Uses the number as the title when the contact name is null or empty.
	 */
	public static final String getContactName(LogManager.CallLogInfo callLogInfo) {
		String contactName = callLogInfo.getContactName();
		if (TextUtils.isEmpty(contactName)) {
			contactName = callLogInfo.mNumber;
		}
		return contactName;
	}

	public static final String getContactName(SMSManager.SMSInfo smsInfo) {
		// Same fallback as the call log overload.
		String contactName = smsInfo.getContactName();
		if (TextUtils.isEmpty(contactName)) {
			contactName = smsInfo.mNumber;
		}
		return contactName;
	}

	/**
	 * Pairs with getContactName. Without a name, the title is the number and this returns the
	 * unknown-contact label; with a name, the title is the name and this returns the number.
	 */
	public static final String getContactSubname(LogManager.CallLogInfo callLogInfo) {
		String contactName = callLogInfo.getContactName();
		String contactSubname = null;
		if (TextUtils.isEmpty(contactName)) {
			contactSubname = CallLogApplication.getAppResources().getString(
					R.string.contact_unknown);
		} else {
			contactSubname = callLogInfo.mNumber;
		}
		return contactSubname;
	}

	public static final String getContactSubname(SMSManager.SMSInfo smsInfo) {
		String contactName = smsInfo.getContactName();
		String contactSubname = null;
		if (TextUtils.isEmpty(contactName)) {
			contactSubname = CallLogApplication.getAppResources().getString(
					R.string.contact_unknown);
		} else {
			contactSubname = smsInfo.mNumber;
		}
		return contactSubname;
	}

	/**
	 * Unknown codes are shown as missed. Keep this in step with getCallDirectionName.
	 */
	public static final android.graphics.Bitmap getCallDirectionBitmap(int callDirection) {
		android.graphics.Bitmap bitmap = null;
		switch (callDirection) {
		case CallDirection.INCOMING: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_direction_incoming);
		} break;

		case CallDirection.MISSED: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_direction_missed);
		} break;

		case CallDirection.OUTGOING: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_direction_outgoing);
		} break;

		// All three rejected variants share one icon.
		case CallDirection.REJECTED_VOICEMAIL:
		case CallDirection.REJECTED:
		case CallDirection.REJECTED_REFUSEDLIST: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_direction_rejected);
		} break;

		default: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_direction_missed);
		} break;
		}
		return bitmap;
	}

	/**
	 * Mirror of getCallDirectionBitmap: the rejected variants share one label, and any other code
	 * reads as missed.
	 */
	public static final String getCallDirectionName(int callDirection) {
		String direction = null;
		switch (callDirection) {
		case CallDirection.INCOMING: {
			direction = CallLogApplication.getAppResources().getString(
					R.string.calldirection_incoming);
		} break;

		case CallDirection.MISSED: {
			direction = CallLogApplication.getAppResources().getString(
					R.string.calldirection_missed);
		} break;

		case CallDirection.OUTGOING: {
			direction = CallLogApplication.getAppResources().getString(
					R.string.calldirection_outgoing);
		} break;

		case CallDirection.REJECTED_VOICEMAIL:
		case CallDirection.REJECTED:
		case CallDirection.REJECTED_REFUSEDLIST: {
			direction = CallLogApplication.getAppResources().getString(
					R.string.calldirection_rejected);
		} break;

		default: {
			direction = CallLogApplication.getAppResources().getString(
					R.string.calldirection_missed);
		} break;
		}
		return direction;
	}

	/**
	 * Unknown codes count as phone. Keep this in step with getCallTypeBitmap.
	 */
	public static final String getCallTypeString(int callType) {
		String type = null;
		switch (callType) {
		case CallType.PHONE: {
			type = CallLogApplication.getAppResources().getString(R.string.call_type_phone);
		} break;

		case CallType.VIDEOPHONE: {
			type = CallLogApplication.getAppResources().getString(R.string.call_type_video_call);
		} break;

		case CallType.SMS: {
			type = CallLogApplication.getAppResources().getString(R.string.call_type_sms);
		} break;

		case CallType.MMS: {
			type = CallLogApplication.getAppResources().getString(R.string.call_type_mms);
		} break;

		default: {
			type = CallLogApplication.getAppResources().getString(R.string.call_type_phone);
		} break;
		}
		return type;
	}

	/**
	 * Same mapping as getCallTypeString, with the cases in a different order; unknown codes get
	 * the phone icon.
	 */
	public final static android.graphics.Bitmap getCallTypeBitmap(int callType) {
		android.graphics.Bitmap bitmap = null;
		switch (callType) {
		case CallType.SMS: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_type_sms);
		} break;

		case CallType.MMS: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_type_mms);
		} break;

		case CallType.PHONE: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_type_phone);
		} break;

		case CallType.VIDEOPHONE: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_type_videophone);
		} break;

		default: {
			bitmap = ImageCache.instance().getResourceImage(R.drawable.ic_type_phone);
		} break;
		}
		return bitmap;
	}

	/**
	 * Outbox and queued share the outbox icon. A null or unknown type gets the draft icon.
	 */
	public final static Bitmap getSmsTypeBitmap(Integer smsType) {
		// The null check has to come first, since switching on a null Integer unboxes it and
		// throws NullPointerException.
		if (smsType != null) {
			switch (smsType) {
			case SMSType.MESSAGE_TYPE_INBOX: {
				return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_inbox);
			}

			case SMSType.MESSAGE_TYPE_SENT: {
				return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_sent);
			}

			case SMSType.MESSAGE_TYPE_OUTBOX:
			case SMSType.MESSAGE_TYPE_QUEUED: {
				return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_outbox);
			}

			case SMSType.MESSAGE_TYPE_DRAFT: {
				return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_draft);
			}

			case SMSType.MESSAGE_TYPE_FAILED: {
				return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_failed);
			}
			}
		}
		return ImageCache.instance().getResourceImage(R.drawable.ic_smstype_draft);
	}

	/**
	 * Label counterpart of getSmsTypeBitmap, except that a null or unknown type gets its own
	 * unknown label while the icon falls back to draft.
	 */
	public final static String getSmsTypeName(Integer smsType) {
		if (smsType != null) {
			switch (smsType) {
			case SMSType.MESSAGE_TYPE_INBOX: {
				return CallLogApplication.getAppResources().getString(R.string.smstype_inbox);
			}

			case SMSType.MESSAGE_TYPE_SENT: {
				return CallLogApplication.getAppResources().getString(R.string.smstype_sent);
			}

			case SMSType.MESSAGE_TYPE_OUTBOX:
			case SMSType.MESSAGE_TYPE_QUEUED: {
				return CallLogApplication.getAppResources().getString(R.string.smstype_outbox);
			}

			case SMSType.MESSAGE_TYPE_DRAFT: {
				return CallLogApplication.getAppResources().getString(R.string.smstype_draft);
			}

			case SMSType.MESSAGE_TYPE_FAILED: {
				return CallLogApplication.getAppResources().getString(R.string.smstype_failed);
			}
			}
		}
		return CallLogApplication.getAppResources().getString(R.string.smstype_unknown);
	}

	/**
	 * The resource string is a format pattern that receives the count; String.format uses the
	 * default locale.
	 */
	public final static String getCallsNumber(int callsNumber) {
		return String.format(CallLogApplication.getAppResources().getString(
				R.string.callstaticstics_callsnumber), callsNumber);
	}

	/**
	 * Same as getCallsNumber, for the message count.
	 */
	public final static String getMessagesNumber(int messagesNumber) {
		return String.format(CallLogApplication.getAppResources().getString(
				R.string.callstaticstics_messagesnumber), messagesNumber);
	}

	/**
	 * Returns an empty string for null, so no null reaches the caller. The location and file name
	 * are joined with nothing between them.
	 */
	public static final String getLastBackup(DataStorageUtil.LastBackup lastBackup) {
		if (lastBackup == null) {
			return "";
		} else {
			return CallLogApplication.getAppResources().getString(R.string.last_backup_text)
					+ DateTimeUtil.getDateTimeFormat(lastBackup.mBackupTime) + " ("
					+ lastBackup.mLocation + lastBackup.mFileName + ")";
		}
	}

	/**
	 * An unknown storage type returns 0, which is no resource.
	 */
	public static final int getResStorageType(int storageType) {
		int resId = 0;
		switch (storageType) {
		case StorageType.STORAGE_PHONE: {
			resId = R.drawable.ic_phonestorage;
		}
			break;

		case StorageType.STORAGE_DROPBOX: {
			resId = R.drawable.ic_dropbox;
		}
			break;

		case StorageType.STORAGE_GOOGLEDRIVE: {
			resId = R.drawable.ic_googledrive;
		}
			break;
		}
		return resId;
	}

	/**
	 * Built on the first call to appThemeInstance, which is synchronized so concurrent first calls
	 * create only one instance.
	 */
	private static AppTheme mAppTheme;

	public static synchronized AppTheme appThemeInstance() {
		if (mAppTheme == null) {
			mAppTheme = new AppTheme();
		}
		return mAppTheme;
	}

	public static final class AppTheme {
		public static final int LIGHT = 0;
		public static final int DARK = 1;
		/**
		 * Not final, so it can be changed at runtime; the mTheme initializer and getThemeRes read
		 * it when they run.
		 */
		public static int DEFAULT_THEME = AppTheme.DARK;

		private int mTheme = AppTheme.DEFAULT_THEME;

		/**
		 * Reads the theme from the private settings file, where it is stored as a string holding
		 * an int. A missing entry yields DEFAULT_THEME. Any exception, such as a parse failure, is
		 * reported and leaves mTheme at DEFAULT_THEME.
		 */
		public AppTheme() {
			try {
				final Context context = CallLogApplication.getAppContext();
				final SharedPreferences prefs = context.getSharedPreferences(
						AppSettings.SETTINGS_FILE_NAME, android.content.Context.MODE_PRIVATE);
				final String key = context.getString(R.string.settings_view_theme_key);
				String theme = prefs.getString(key, String.valueOf(DEFAULT_THEME));
				mTheme = Integer.parseInt(theme);

			} catch (Exception ex) {
				ExceptionHandling.handleException(ex);
			}
		}

		public int getTheme() {
			return mTheme;
		}

		/**
		 * Maps the stored value to a style resource. A value other than LIGHT or DARK follows
		 * DEFAULT_THEME, so with the shipped default an out-of-range 5 gives the dark style.
		 */
		public int getThemeRes() {
			int theme = R.style.CallLogMonitor_Light;
			switch (mTheme) {
			case LIGHT: {
				theme = R.style.CallLogMonitor_Light;
			}
				break;

			case DARK: {
				theme = R.style.CallLogMonitor_Dark;
			}
				break;

			default: {
				if (DEFAULT_THEME == DARK) {
					theme = R.style.CallLogMonitor_Dark;
				} else {
					theme = R.style.CallLogMonitor_Light;
				}
			}
				break;
			}
			return theme;
		}

		/**
		 * Changes only the in-memory value and writes nothing to the settings file. Returns true
		 * only when the value differs; for example, setting DARK while already DARK returns false.
		 */
		public boolean setTheme(int theme) {
			boolean somethingChanged = theme != mTheme;
			if (somethingChanged) {
				this.mTheme = theme;
			}
			return somethingChanged;
		}

	}

}
