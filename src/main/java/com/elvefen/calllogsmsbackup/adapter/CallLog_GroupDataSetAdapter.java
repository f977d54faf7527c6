/*
 * Turns a collection of call-log entries into an ordered list of groups keyed by day, contact or
 * call direction, and tracks which calls are checked by call id. The grouping mode is read from
 * the app's shared preferences on construction and written back when it changes. build() filters
 * calls by mFilterText, computes each call's key with getGroupKey, and creates a group through
 * newGroup the first time a key is seen. Groups therefore appear in the order their first call
 * arrives. Checks survive a rebuild only for calls that still pass the filter.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class CallLog_GroupDataSetAdapter
{

	public static final int				NO_SELECTION		= -1;

	private int										mGroupBy				= GroupBy.DATE;
	private ArrayList<CallLog_GroupBaseAdapter>	mGroups				;
	private HashSet<Integer>						mCheckIds			;
	/**
	 * Read by isFilterCall only during build, so a change takes effect on the next build. The
	 * call's number and name are lower-cased but this text is not, so matching ignores case only
	 * if the text is already lower case.
	 */
	public String									mFilterText			= "";

	/**
	 * One Time instance is reused by every getGroupKey call in DATE mode.
	 */
	private Time									mCallTime			= new Time();

	public static final class GroupBy
	{
		public static final int	DATE		= 0;
		public static final int	CONTACT		= 1;
		public static final int	DIRECTION	= 2;
	}

	/**
	 * Return values of getGroupCheck.
	 */
	public static final class GroupCheck
	{
		public static final int	UNCHECKED	= 0;
		public static final int	CHECKED		= 1;
		public static final int	MIXED		= 2;
	}

	public CallLog_GroupDataSetAdapter()
	{
		try
		{
			// The collections are created before the preference read, so they exist even if that
			// read throws; in that case mGroupBy keeps its DATE default.
			mGroups = new ArrayList<CallLog_GroupBaseAdapter>();
			mCheckIds = new HashSet<Integer>();
			mFilterText = "";

			Context appContext = CallLogApplication.getAppContext();
			SharedPreferences prefs = appContext.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			mGroupBy = prefs.getInt(appContext.getString(R.string.settings_callloggroup_mode_key), GroupBy.DATE);
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}

	public final CallLog_GroupBaseAdapter getGroup(int groupIndex)
	{
		return ((groupIndex < 0 || groupIndex >= mGroups.size()) ? null : mGroups.get(groupIndex));
	}

	public final int getGroupCount()
	{
		return (mGroups.size());
	}

	public final void setGroupBy(int groupBy)
	{
		// Preferences are written only when the mode changes, and mGroupBy is updated even if the
		// write fails. Existing groups keep the old mode until build runs again.
		if (mGroupBy != groupBy)
		{
			try
			{
				Context appContext = CallLogApplication.getAppContext();
				SharedPreferences.Editor editor = appContext.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE).edit();
				editor.putInt(appContext.getString(R.string.settings_callloggroup_mode_key), groupBy);
				editor.commit();
			}
			catch (Exception ex)
			{
				ExceptionHandling.handleException(ex);
			}
		}

		mGroupBy = groupBy;
	}

	public final int getGroupBy()
	{
		return (mGroupBy);
	}

	protected String getGroupKey(LogManager.CallLogInfo call)
	{
		String result = "";

		switch (mGroupBy)
		{
			case GroupBy.DATE:
				mCallTime.set(call.mDateLong);
				// Time.month is zero-based, so the key is year*10000 + month index*100 + day; for
				// example, month index 4 and day 17 add 417 to year*10000. Each day still gets a
				// distinct key.
				result = String.valueOf(mCallTime.year * 10000 + mCallTime.month * 100 + mCallTime.monthDay);
				break;
			case GroupBy.CONTACT:
				result = call.getContactInfo().getKey();
				break;
			case GroupBy.DIRECTION:
				result = GUIWrapperUtil.getCallDirectionName(call.mDirection);
				break;
		}

		// Only the three GroupBy values produce a key; any other mode leaves the empty string.
		return (result);
	}

	protected CallLog_GroupBaseAdapter newGroup(String groupKey)
	{
		CallLog_GroupBaseAdapter result = null;

		switch (mGroupBy)
		{
			case GroupBy.DATE:
				result = new CallLog_GroupDateAdapter(groupKey);
				break;
			case GroupBy.CONTACT:
				result = new CallLog_GroupContactAdapter(groupKey);
				break;
			case GroupBy.DIRECTION:
				result = new CallLog_GroupDirectionAdapter(groupKey);
				break;
		}

		return (result);
	}

	public void build(Collection<LogManager.CallLogInfo> callLogs)
	{
		mGroups.clear();

		HashMap<String, Integer> groupDict = new HashMap<String, Integer>();

		// The old check set is copied before clearing so that ids of calls still passing the
		// filter can be carried over; checks on filtered-out calls are dropped.
		HashSet<Integer> oldCheckIds = (HashSet<Integer>) mCheckIds.clone();
		mCheckIds.clear();

		for (LogManager.CallLogInfo call : callLogs)
		{
			if (isFilterCall(call))
			{
				if (oldCheckIds.contains(call.mId))
				{
					mCheckIds.add(call.mId);
				}

				String groupKey = getGroupKey(call);
				CallLog_GroupBaseAdapter group;

				// groupDict maps each key to its index in mGroups, so each call needs one lookup
				// instead of a scan over the groups.
				Integer groupIdx = groupDict.get(groupKey);
				if (groupIdx != null)
				{
					group = mGroups.get(groupIdx);
				}
				else
				{
					group = newGroup(groupKey);

					mGroups.add(group);
					groupDict.put(groupKey, mGroups.size() - 1);
				}

				group.addChild(call);
			}
		}
	}

	private final boolean isFilterCall(LogManager.CallLogInfo call)
	{
		boolean isFilter=true;
		
		// A null or empty filter accepts every call; otherwise a call passes if its number or its
		// contact name contains the filter text.
		if (mFilterText != null && mFilterText.length() > 0)
		{
			isFilter = false;
			
			if(call.mNumber != null && call.mNumber.toLowerCase(Locale.getDefault()).contains(mFilterText))
			{
				isFilter=true;
			}
			else
			{
				String contactName = call.getContactName();
				if(contactName.length() > 0 && contactName.toLowerCase(Locale.getDefault()).contains(mFilterText))
				{
					isFilter=true;
				}
			}
		}

		return (isFilter);
	}

	/************************************************************************/
	/* CHECK HANDLING
	/************************************************************************/
	public final int getCheckCount()
	{
		return (mCheckIds.size());
	}

	/**
	 * Returns the live set, so a caller that changes it changes the check state directly.
	 */
	public final HashSet<Integer> getCheckIds()
	{
		return (mCheckIds);
	}

	public final boolean getIsCheck(int callId)
	{
		return (mCheckIds.contains(callId));
	}

	public final void setIsCheck(int callId, boolean isCheck)
	{
		if (getIsCheck(callId) != isCheck)
		{
			if (isCheck)
				mCheckIds.add(callId);
			else
				mCheckIds.remove(callId);
		}
	}

	public final void toggleCheck(int callId)
	{
		if (getIsCheck(callId))
			mCheckIds.remove(callId);
		else
			mCheckIds.add(callId);
	}

	public final void clearCheck()
	{
		mCheckIds.clear();
	}

	public final int getGroupCheck(int groupIndex)
	{
		int result = GroupCheck.UNCHECKED;

		CallLog_GroupBaseAdapter group = getGroup(groupIndex);
		if (group != null)
		{
			int checkedCalls = 0;

			for (LogManager.CallLogInfo call : group.mCallLogs)
			{
				if (getIsCheck(call.mId))
				{
					checkedCalls++;
				}
			}

			// For a group of 3 calls with 2 checked, the result is MIXED; an empty group or an
			// invalid index gives UNCHECKED.
			if (checkedCalls == 0)
				result = GroupCheck.UNCHECKED;
			else if (checkedCalls == group.getChildCount())
				result = GroupCheck.CHECKED;
			else
				result = GroupCheck.MIXED;
		}

		return (result);
	}

	public final void toggleGroupCheck(int groupIndex)
	{
		// A fully checked group becomes unchecked, and an unchecked or mixed group becomes fully
		// checked. An invalid index yields true here but finds no group, so nothing changes.
		boolean checkValue = (getGroupCheck(groupIndex) == GroupCheck.CHECKED) ? false : true;

		CallLog_GroupBaseAdapter group = getGroup(groupIndex);
		if (group != null)
		{
			for (LogManager.CallLogInfo call : group.mCallLogs)
			{
				setIsCheck(call.mId, checkValue);
			}
		}
	}

	public final void setCheckAll()
	{
		// Clearing first drops the ids of calls that are no longer in any group.
		mCheckIds.clear();

		for (CallLog_GroupBaseAdapter group : mGroups)
		{
			for (LogManager.CallLogInfo call : group.mCallLogs)
			{
				mCheckIds.add(call.mId);
			}
		}
	}

	public final boolean getAllChecked()
	{
		boolean result = true;

		// The break leaves only the inner loop, and result stays false either way. With no groups
		// the result is true.
		for (CallLog_GroupBaseAdapter group : mGroups)
		{
			for (LogManager.CallLogInfo call : group.mCallLogs)
			{
				if (!mCheckIds.contains(call.mId))
				{
					result = false;
					break;
				}
			}
		}

		return (result);
	}
}
