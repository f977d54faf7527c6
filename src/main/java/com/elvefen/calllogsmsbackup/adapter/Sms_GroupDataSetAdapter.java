package com.elvefen.calllogsmsbackup.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;
import com.elvefen.calllogsmsbackup.settings.AppSettings;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Holds the groups built from a message list, plus the set of checked message ids. Checks are
 * keyed by id, so they stay with a message across rebuilds and changes of grouping mode.
 */
public final class Sms_GroupDataSetAdapter {
	
    // groups members
	private ArrayList<Sms_GroupBaseAdapter>  mGroups;
	private HashSet<Integer> mCheckIds;
	private int mGroupBy = GroupBy.DATE;
	
	public String mFilterText = "";
	
	public static final int NO_SELECTION = -1;

	
	// temp  - used to build the date group key
	private Time mSmsTime = new Time();
	

	/**
	 * Constructor
	 */
	public Sms_GroupDataSetAdapter() {
		try{
	    	mGroups = new ArrayList<Sms_GroupBaseAdapter>();
	    	mCheckIds = new HashSet<Integer>();
	    	
	    	mFilterText = "";
	    	
	    	// default group by
	        Context ctx = CallLogApplication.getAppContext();
	    	SharedPreferences sp = ctx.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME,Context.MODE_PRIVATE);
	    	// Loads the saved grouping mode, with CONTACT as the default. If anything here fails,
	    	// the error is logged and mGroupBy keeps its initial DATE.
	    	mGroupBy = sp.getInt(ctx.getString(R.string.settings_smsgroup_mode_key), GroupBy.CONTACT);
	    	
		}catch(Exception ex)
		{
			// log error
			ExceptionHandling.handleException(ex);
	    }

	}
	
  
    ///////////////////////////////////////////////////////
    //
    // Group
    //
    //////////////////////////////////////////////////////
    
    /**
     * Get the data of a specific group 
     * @param groupIndex The index of the group to retrieve.
     * @return An object representing the data of the group if it exists, else <code>null</code>.
     * @see #getGroupCount()
     */
    public final Sms_GroupBaseAdapter getGroup(int groupIndex) {
		return (groupIndex < 0 || groupIndex >= mGroups.size()) ? null : mGroups.get(groupIndex);
	}
    
    /**
     * Get the number of groups.
     * @return The number of managed groups.
     * @see #getGroup(int)
     */
    public final int getGroupCount() {
       return mGroups.size();
    }
    
    ///////////////////////////////////////////////////////
    //
    // Group by flag
    //
    //////////////////////////////////////////////////////
    
    /**
     * GroupBy : defines the grouping mode on handled sms information.
     */
   public static final class GroupBy {

       // group mode
       public static final int DATE = 0;
       public static final int CONTACT = 1;
       public static final int DIRECTION = 2;  
   }
    
	// setter
	public final void setGroupBy(int groupBy){
		
		// save on change
		if ( mGroupBy != groupBy){
			// The mode is saved only when it changes. Existing groups keep the old grouping until
			// build runs again.
			try{
			    
		    	// save new value
		        Context ctx = CallLogApplication.getAppContext();
			    SharedPreferences sp = ctx.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME,Context.MODE_PRIVATE);
		    	SharedPreferences.Editor edit = sp.edit();
		    	edit.putInt(ctx.getString(R.string.settings_smsgroup_mode_key), groupBy);
		       	edit.commit();
			}catch(Exception ex)
			{
				// log error
				ExceptionHandling.handleException(ex);
		    }
	
		}
	    	
		// set group by mode
		mGroupBy = groupBy;

	}
	
	// getter
	public final int getGroupBy(){
	    return mGroupBy;
	}
	
	 
	///////////////////////////////////////////////////////
	//
	// Create group list
	//
	//////////////////////////////////////////////////////
   
	
	// protected methods
	protected String getGroupKey( SMSInfo smsInfo){
		String strRet = "";
	
		switch (mGroupBy){
		case GroupBy.DATE:
			mSmsTime.set(smsInfo.mDateLong);
        	// Time.month runs 0-11, so month index 2 and day 5 add 205 to year*10000. Month and
        	// day each stay under 100, so every calendar day gets its own key. mSmsTime is reused
        	// between calls, so calls must not overlap.
        	strRet = String.valueOf(mSmsTime.year*10000+mSmsTime.month*100+mSmsTime.monthDay);
        	break;
        case GroupBy.CONTACT:
        	strRet = smsInfo.getContactInfo().getKey();
        	break;
        case GroupBy.DIRECTION:
        	strRet =  GUIWrapperUtil.getSmsTypeName(smsInfo.mType);
    	    break;
		}
		return strRet;
	}
	
	protected Sms_GroupBaseAdapter newGroup( String key){
		Sms_GroupBaseAdapter group = null;
		
		switch (mGroupBy){
		case GroupBy.DATE:
			group = new Sms_GroupDateAdapter(key);
			break;
        case GroupBy.CONTACT:
        	group = new Sms_GroupContactAdapter(key);
        	break;
        case GroupBy.DIRECTION:
        	group = new Sms_GroupDirectionAdapter(key);
    	    break;
		}
		return group;
	}
    
    // public methods     
    public void build(Collection<SMSInfo> smsList) {
    	// Groups are rebuilt from scratch. Only checks on messages that pass the filter in this
    	// run are kept, so filtered-out messages lose their check.
    	mGroups.clear();
    	HashMap<String,Integer> groupsKey = new HashMap<String,Integer>();   
    	 
    	// copy old checks
	    HashSet<Integer> oldCheckIds = (HashSet<Integer>) mCheckIds.clone();
    	
    	mCheckIds.clear();
    	
    	Sms_GroupBaseAdapter group;
    	
	    for (SMSInfo smsInfo : smsList)
	    {
	    	// apply filter
	    	if ( !isFilterSms(smsInfo))
	    		continue;
	    	
	    	// set the new value
	    	if (oldCheckIds.contains(smsInfo.mId))
	    		mCheckIds.add(smsInfo.mId);
	    	
	    	// get the key
	    	String key = getGroupKey(smsInfo);	
	    	
	    	// existing group?
		    Integer index = groupsKey.get(key);
		    
		    // groupsKey maps a key to its index in mGroups. Groups appear in the order their first
		    // message is met, and children follow the input order.
		    if (index != null){
		    	group = mGroups.get(index);
		    } else{
		        // create the new group
		    	group = newGroup(key);
		    	mGroups.add(group);
		 
		    	// store the key
		    	groupsKey.put(key, mGroups.size()-1);
		    }
		   
		    // add sms to group list
		    group.addChild(smsInfo);
		    
	    }
    }
	 
    

    
    ///////////////////////////////////////////////////////
    //
    // Call Filter
    //
    //////////////////////////////////////////////////////
    private  final boolean isFilterSms(SMSInfo smsInfo){
    	// no filter text -> return true
    	if (mFilterText == null || mFilterText.length() <= 0)
    		return true;
    	
    	// test number with lower case.    	
    	if (smsInfo.mNumber != null && smsInfo.mNumber.toLowerCase(Locale.getDefault()).contains( mFilterText))
    		return true;
    	
    	// test contact name with lower case.  
    	String contactName = smsInfo.getContactName();
		// Each field is lowercased with the default locale, while mFilterText is matched as given.
		// A message passes if its number, contact name or body contains the filter, and null or
		// empty filter text passes everything.
		if (contactName.length() > 0 && contactName.toLowerCase(Locale.getDefault()).contains( mFilterText))
			return true;    	
    	
		// test sms body
		if (smsInfo.mBody != null && smsInfo.mBody.toLowerCase(Locale.getDefault()).contains(mFilterText))
			return true;
    	
    	return false;
    }

       
    ///////////////////////////////////////////////////////
    //
    // Group check
    //
    //////////////////////////////////////////////////////
    
    /**
     * GroupCheck : defines check status of a Group.
     */
   public static final class GroupCheck {

       // check status
       public static final int UNCHECKED = 0;
       public static final int CHECKED = 1;
       public static final int MIXED = 2;

   }
   

	// getter
	public final int getCheckCount(){
		return mCheckIds.size();
	}

	public final HashSet<Integer> getCheckIds(){
		// The live set is returned, so changes made through it change the checks directly.
		return mCheckIds;
	}
    
	public final boolean getIsCheck( int smsId){
		return mCheckIds.contains(smsId) ? true : false;
	}
	    
	public final void setIsCheck(int smsId, boolean isCheck){
		// Does nothing when the state already matches.
		if (getIsCheck(smsId) == isCheck)
			return;
		
		if (isCheck)
			mCheckIds.add(smsId);
		else
			mCheckIds.remove(smsId);
	}
	
	public final void toggleCheck( int smsId){
		if (getIsCheck(smsId))
			mCheckIds.remove(smsId);
		else
			mCheckIds.add(smsId);
	}	
	
	public final void clearCheck(){
		mCheckIds.clear();
	}	
	
    //
    // all checked methods
    //

	// getter
	public final int getGroupCheck(int groupIndex)
	{
		// A missing index or an empty group reads as UNCHECKED. For example, 2 of 5 checked gives
		// MIXED, and 5 of 5 gives CHECKED.
		int groupCheck = GroupCheck.UNCHECKED;
		int checkedCount = 0;
		
	    // get the group
		Sms_GroupBaseAdapter group = getGroup(groupIndex);
		
		if (group == null)
			return groupCheck;
		
		
		for(SMSInfo smsInfo : group.mSmsList) {
			if (getIsCheck(smsInfo.mId))
				checkedCount++;
		}
		
		if (checkedCount != 0)
			groupCheck = (checkedCount == group.getChildCount()) ? GroupCheck.CHECKED : GroupCheck.MIXED;
		
		return groupCheck;
	}
	
	public final void toggleGroupCheck(int groupIndex)
	{
		// MIXED or UNCHECKED checks every child. Only a fully CHECKED group is cleared.
		boolean isCheck = (getGroupCheck(groupIndex)== GroupCheck.CHECKED) ? false : true;
		
	    // get the group
		Sms_GroupBaseAdapter group = getGroup(groupIndex);
		if (group == null)
			return;
		
		for(SMSInfo smsInfo : group.mSmsList) 
		{
			setIsCheck(smsInfo.mId, isCheck);
		}
	}
	
	public final void setCheckAll()
	{
		// Replaces all previous checks, including ids of messages that are in no current group.
		mCheckIds.clear();
		for (Sms_GroupBaseAdapter group : mGroups)
		{
			for(SMSInfo smsInfo : group.mSmsList) 
			{
				mCheckIds.add(smsInfo.mId);
			}
		}
	}
	
	public final boolean getAllChecked()
	{
		// Also returns true when there are no groups.
		for (Sms_GroupBaseAdapter group : mGroups)
		{
			for(SMSInfo smsInfo : group.mSmsList) 
			{
				if (!mCheckIds.contains(smsInfo.mId))
					return false;
			}
		}
		return true;
	}
	

}
