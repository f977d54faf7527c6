/*
 * Feeds an Android expandable list with SMS messages grouped by a Sms_GroupDataSetAdapter. Group
 * and child counts and items come straight from that data set. Each view method inflates a row
 * from the layout its group names, stores the subviews in a holder kept as the view's tag, and
 * fills only the subviews that are visible in that layout. Checkbox state comes from the data
 * set's set of checked SMS ids and is shown only after setShowCheck(true). Clicks on the image
 * backgrounds go to the listener from setOnQuickActionListener, and they are wired only if that
 * listener is set before rows are bound.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.ImageCache;
import com.elvefen.calllogsmsbackup.core.SMSManager.SMSInfo;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;
import com.elvefen.calllogsmsbackup.view.CustomCheckBox;
import com.elvefen.calllogsmsbackup.view.Sms_QuickAction;

import java.util.Locale;

public class Sms_ExpandableListAdapter extends BaseExpandableListAdapter {
	
    // data	
	protected final Sms_GroupDataSetAdapter mDataSet; 
    /**
     * When false, each checkbox is set to GONE and its spacer is shown instead. Both view methods
     * read this on every bind, so a change appears only as rows are bound again.
     */
    protected boolean mShowCheck = false;
    
    // true while the list is scrolling: only cached contact images are used
    public boolean mInScroll = false;
    
    // quick action listener
    Sms_QuickAction.OnSmsQuickActionListener mQuickActionListener;
    
    /**
     * Inflates every group and child row. The Context passed to the constructor is not kept.
     */
    protected final LayoutInflater mInflater;
    
    
    
    //
    // constructor
    //
    
    public Sms_ExpandableListAdapter( LayoutInflater inflater, Context ctx) {
    	mInflater = inflater;
    	// The adapter creates and owns this data set, and callers reach it through getDataSet() to
    	// build groups and change checks. Its constructor reads the saved grouping mode from
    	// shared preferences and falls back to CONTACT.
    	mDataSet = new Sms_GroupDataSetAdapter(); 
    }

    public final Sms_GroupDataSetAdapter getDataSet() {
		return mDataSet;
	}
    
    public final void setOnQuickActionListener(Activity activity){
    	try {
    		// The activity itself must implement OnSmsQuickActionListener. Otherwise the cast
    		// fails and is rethrown with a message naming the activity.
    		mQuickActionListener = (Sms_QuickAction.OnSmsQuickActionListener)activity;       
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSmsQuickActionListener");
        }
    }

	// show/hide checkbox
    public final void setShowCheck(boolean showCheck){
	    mShowCheck = showCheck;
    }

    ///////////////////////////////////////////////////////
    //
    // Override BaseExpandableListAdapter
    //
    //////////////////////////////////////////////////////
	
	// Group methods

    @Override
    public Sms_GroupBaseAdapter getGroup(int groupPosition) {
    	// Returns null for an out-of-range position, because the data set bounds-checks the index.
    	return mDataSet.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mDataSet.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is just the position, which fits hasStableIds() returning false: after a rebuild
        // the same position can hold a different group.
        return groupPosition;
    }

	// Child Methods

    @Override
    public SMSInfo getChild(int groupPosition, int childPosition) {
        Sms_GroupBaseAdapter groupInfo = mDataSet.getGroup(groupPosition);
        // An unknown group or child position gives null rather than an exception, since both
        // lookups bounds-check.
        return groupInfo == null ? null : groupInfo.getChild(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	Sms_GroupBaseAdapter groupInfo = mDataSet.getGroup(groupPosition);
        // An unknown group counts as empty, so the list shows no children for it.
        return groupInfo == null ? 0 : groupInfo.getChildCount();
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
	    return true;
    }

	// misc

    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    
    
    ///////////////////////////////////////////////////////
    //
    // Override BaseExpandableListAdapter - get Views
    //
    //////////////////////////////////////////////////////
        
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {	
    	// get group
		final Sms_GroupBaseAdapter group = getGroup(groupPosition);
    	// With no group at this position, the recycled view is returned unchanged, and it may be
    	// null.
    	if (group == null)
    		return convertView;
    	
		// get view
        View retView = convertView;
        GroupViewHolder gvh = null;
        if (convertView == null) {
            // The layout comes from the group's subclass. Within one build every group shares one
            // subclass, because newGroup picks it from the single grouping mode. Passing a null
            // parent means the row root's XML layout params are not applied.
            retView = mInflater.inflate(group.getGroupResLayout(), null);
            
            // create a new view holder
            gvh = new GroupViewHolder();
            
            // store reference
            gvh.mGroupCheck = (CustomCheckBox) retView.findViewById(R.id.groupCheck);
            gvh.mGroupSpaceLeft = retView.findViewById(R.id.groupSpaceLeft);
            
        	// Each view is looked up only once per inflated row. Later binds test its visibility,
        	// so a layout that hides a view skips filling it.
        	gvh.mGroupImage = (ImageView) retView.findViewById(R.id.groupImage);
        	gvh.mGroupImageBk = (ImageView) retView.findViewById(R.id.groupImageBk);
			
        	gvh.mGroupTitle =  (TextView) retView.findViewById(R.id.groupTitle);
        	gvh.mGroupCount = (TextView) retView.findViewById(R.id.groupCount);
        	
        	// store the holder with the view.
            retView.setTag(gvh);
        }
        else 
        {
            // get view holder back...much faster than inflate
            gvh =  (GroupViewHolder) retView.getTag();
        }
                
        // check box
        gvh.mGroupCheck.setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        // The spacer and the checkbox always take opposite visibilities, so exactly one of them
        // shows.
        gvh.mGroupSpaceLeft.setVisibility(mShowCheck ? View.GONE : View.VISIBLE);
                
        // setup check box
        if (gvh.mGroupCheck.getVisibility() == View.VISIBLE)
        {
        	// Maps the group's three-state check to the box. In a group of 3 messages, 1 checked
        	// gives MIXED and an indeterminate box, 3 checked gives CHECKED, and 0 gives
        	// UNCHECKED.
        	switch(mDataSet.getGroupCheck(groupPosition))
        	{
	        	case Sms_GroupDataSetAdapter.GroupCheck.UNCHECKED:
	        		gvh.mGroupCheck.setChecked(false);
	        		break;
	        	case Sms_GroupDataSetAdapter.GroupCheck.CHECKED:
	        		gvh.mGroupCheck.setChecked(true);
	        		break;
	        	case Sms_GroupDataSetAdapter.GroupCheck.MIXED:
	        		gvh.mGroupCheck.setIndeterminate();
	        		break;
        	}
        	
	        // set position a tag
        	gvh.mGroupCheck.setTag(groupPosition);
	        
	        gvh.mGroupCheck.refreshDrawableState();
        }
               
        // image
        Bitmap image = group.getImage();
        // Date groups return a null image, and setImageBitmap(null) clears any picture left from a
        // recycled row.
        if (gvh.mGroupImage.getVisibility() == View.VISIBLE)
        	gvh.mGroupImage.setImageBitmap(image); 
        
        // image Bk
		if (gvh.mGroupImageBk.getVisibility() == View.VISIBLE && mQuickActionListener != null) {
        	// add click
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					SMSInfo smsInfo = group.getFirstChild();
					if (smsInfo != null)
						mQuickActionListener.onShowQuickAction(v, smsInfo, true);
				}
			};
			gvh.mGroupImageBk.setOnClickListener(clickListener);
        }

        // Title
        String strText = group.getTitle();
        if (gvh.mGroupTitle.getVisibility() == View.VISIBLE && strText != null)
        	gvh.mGroupTitle.setText(strText);
        
        // For example, a group holding 12 messages shows "(12)", formatted with the default
        // locale.
        strText = String.format(Locale.getDefault(),"(%d)",group.getChildCount());
        if (gvh.mGroupCount.getVisibility() == View.VISIBLE && strText != null)
        	gvh.mGroupCount.setText(strText);

        return retView;
    }

	@Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// get sms
		final SMSInfo smsInfo = getChild(groupPosition, childPosition);
		// An unknown position returns the recycled view unchanged, like getGroupView does.
		if (smsInfo == null)
			return convertView;
		
		// get res id
		int resId = getGroup(groupPosition).getChildResLayout();
		
		// get view
        View retView = convertView;
        ChildViewHolder cvh = null;
        if (convertView == null) {
            retView = mInflater.inflate(resId, null);
            
            // create a new view holder
            cvh = new ChildViewHolder();
                    
            // store reference
            cvh.mSmsCheck = (CustomCheckBox) retView.findViewById(R.id.smsCheck);
            cvh.mSmsSpaceLeft = retView.findViewById(R.id.smsSpaceLeft);
            
        	cvh.mContactImage = (ImageView) retView.findViewById(R.id.contactImage);
        	cvh.mContactImageBk = (ImageView) retView.findViewById(R.id.contactImageBk);
			
        	cvh.mContactName =  (TextView) retView.findViewById(R.id.contactName);
        	cvh.mContactSubname = (TextView) retView.findViewById(R.id.contactSubname);
        	
        	cvh.mSmsDate = (TextView) retView.findViewById(R.id.smsDate);
        	cvh.mSmsDirection = (ImageView) retView.findViewById(R.id.smsDirection);
            
        	cvh.mSmsBody = (TextView) retView.findViewById(R.id.smsBody);
        	
        	// store the holder with the view.
            retView.setTag(cvh);
        }
        else 
        {
            // get view holder back...much faster than inflate
            cvh =  (ChildViewHolder) retView.getTag();
        }
                
        // check box
        cvh.mSmsCheck.setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        cvh.mSmsSpaceLeft.setVisibility(mShowCheck ? View.GONE : View.VISIBLE);
        
        // setup check box
        boolean isCheck = mDataSet.getIsCheck(smsInfo.mId);
        if (cvh.mSmsCheck.getVisibility() == View.VISIBLE)
        {
	        cvh.mSmsCheck.setChecked(isCheck);
	        // set sms id as tag
	        cvh.mSmsCheck.setTag(smsInfo.mId);
        }
        
        // contact image
        if (cvh.mContactImage.getVisibility() == View.VISIBLE)
        {
        	// While mInScroll is true, only getContactImageCached is called. A row bound during a
        	// scroll keeps that result until it is bound again.
        	if (!mInScroll)
        		cvh.mContactImage.setImageBitmap(ImageCache.instance().getContactImage(smsInfo.getContactInfo().mPhotoId));
        	else
        		cvh.mContactImage.setImageBitmap(ImageCache.instance().getContactImageCached(smsInfo.getContactInfo().mPhotoId));  
        }
        
		// contact image Bk
		if (cvh.mContactImageBk.getVisibility() == View.VISIBLE && mQuickActionListener != null) {
			// add click
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					// false marks a child-row action, where the group row passes true. The
					// captured smsInfo is the message this row was bound to.
					mQuickActionListener.onShowQuickAction(v, smsInfo, false);
				}
			};
			cvh.mContactImageBk.setOnClickListener(listener);
        }
     
        // Name
        if (cvh.mContactName.getVisibility() == View.VISIBLE)
        	cvh.mContactName.setText(GUIWrapperUtil.getContactName(smsInfo));   
       
        // Sub-name
        if (cvh.mContactSubname.getVisibility() == View.VISIBLE)
        {
        	// In contact-grouped rows the group title already shows the contact name, so the
        	// child's subname shows the raw phone number instead.
        	if (resId == R.layout.list_smschild_contact)
        		cvh.mContactSubname.setText(smsInfo.mNumber);
        	else
        		cvh.mContactSubname.setText(GUIWrapperUtil.getContactSubname(smsInfo));
        }
         
        // Date
        if (cvh.mSmsDate.getVisibility() == View.VISIBLE)
        	cvh.mSmsDate.setText(DateTimeUtil.getDateTimeFormat(smsInfo.mDateLong));        
        // SMS type
        if (cvh.mSmsDirection.getVisibility() == View.VISIBLE)
        	cvh.mSmsDirection.setImageBitmap(GUIWrapperUtil.getSmsTypeBitmap(smsInfo.mType));          

        // Sms Body
        if (cvh.mSmsBody.getVisibility() == View.VISIBLE)
        	cvh.mSmsBody.setText(smsInfo.mBody);

        return retView;
    }
	
	
	////////////////////////////////////////////////////////////////////////
	//
	// 
	// Holders
	//
	////////////////////////////////////////////////////////////////////////
	
    static class ChildViewHolder {
    	/**
    	 * These fields are filled once when a child row is inflated and are reused on each later
    	 * bind of that view.
    	 */
    	protected CustomCheckBox mSmsCheck;
    	protected View mSmsSpaceLeft;
    	
    	protected ImageView mContactImage;
    	protected ImageView mContactImageBk;
    	protected TextView  mContactName;
    	protected TextView  mContactSubname;
     
        protected TextView mSmsDate;
        protected ImageView mSmsDirection;
        protected TextView mSmsBody;
    }
    
    static class GroupViewHolder {
    	/**
    	 * These fields are filled once when a group row is inflated and are reused on each later
    	 * bind of that view.
    	 */
    	protected CustomCheckBox mGroupCheck;
    	protected View mGroupSpaceLeft;
    	
    	protected ImageView mGroupImage;
    	protected ImageView mGroupImageBk;
    	protected TextView  mGroupTitle;
    	protected TextView  mGroupCount;
    }
}
