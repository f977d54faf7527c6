/*
 * Drives an expandable list of call logs. Groups and their children come from a
 * CallLog_GroupDataSetAdapter owned by this adapter, and each group supplies its own layouts,
 * image, title and first child. In check mode, groups show tri-state boxes and children show plain
 * ones, both read from the data set. Each box is tagged with its group position or call log id. An
 * Activity registered through setOnQuickActionListener is notified when a group or child image is
 * tapped. mInScroll switches child photos from getContactImage to getContactImageCached.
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
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;
import com.elvefen.calllogsmsbackup.view.CallLog_QuickAction;
import com.elvefen.calllogsmsbackup.view.CustomCheckBox;

import java.util.Locale;

//----------------------------------------------------------------------------------------------------
// CLASS:     CallLog_ExpandableListAdapter
//----------------------------------------------------------------------------------------------------
public class CallLog_ExpandableListAdapter extends BaseExpandableListAdapter {

    //----------------------------------------------------------------------------------------------------
    static class GroupViewHolder {
        /**
         * Group row widgets; mGroupSpaceLeft is shown in place of the check box whenever checks
         * are hidden.
         */
        protected CustomCheckBox mGroupCheck;
        protected View mGroupSpaceLeft;
        protected ImageView mGroupImage;
        protected ImageView mGroupImageBk;
        protected TextView mGroupTitle;
        protected TextView mGroupCount;
    }

    //----------------------------------------------------------------------------------------------------
    static class ChildViewHolder {
        /**
         * Child row widgets; mCallSpaceLeft takes the check box's place whenever checks are
         * hidden.
         */
        protected CustomCheckBox mCallCheck;
        protected View mCallSpaceLeft;
        protected ImageView mContactImage;
        protected ImageView mContactImageBk;
        protected TextView mContactName;
        protected TextView mContactSubname;
        protected TextView mCallDate;
        protected TextView mCallDuration;
        protected ImageView mCallDirection;
        protected ImageView mCallType;
    }

    //----------------------------------------------------------------------------------------------------
    // MEMBERS
    //----------------------------------------------------------------------------------------------------
    protected final LayoutInflater mInflater;
    /**
     * Created in the constructor and never replaced. Callers fill it through getDataSet, and every
     * group and child lookup goes through it.
     */
    protected final CallLog_GroupDataSetAdapter mDataSet;
    /**
     * Set through setShowCheck and applied to each row at its next bind.
     */
    protected boolean mShowCheck = false;
    /**
     * Public flag read by getChildView. While it is true, contact photos come from
     * getContactImageCached.
     */
    public boolean mInScroll = false;

    /**
     * Null until setOnQuickActionListener runs. While it is null, no image click listener is
     * attached.
     */
    CallLog_QuickAction.OnCallLogQuickActionListener mQuickActionListener;

    //----------------------------------------------------------------------------------------------------
    public CallLog_ExpandableListAdapter(LayoutInflater inflater, Context context) {
        mInflater = inflater;
        mDataSet = new CallLog_GroupDataSetAdapter();
    }

    //----------------------------------------------------------------------------------------------------
    public final CallLog_GroupDataSetAdapter getDataSet() {
        return mDataSet;
    }

    //----------------------------------------------------------------------------------------------------
    public final void setOnQuickActionListener(Activity activity) {
        try {
            // A failed cast is rethrown with a message naming the activity. A null activity casts
            // without error and leaves the listener null.
            mQuickActionListener = (CallLog_QuickAction.OnCallLogQuickActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCallLogQuickActionListener");
        }
    }

    //----------------------------------------------------------------------------------------------------
    public final void setShowCheck(boolean value) {
        mShowCheck = value;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public CallLog_GroupBaseAdapter getGroup(int groupPosition) {
        return mDataSet.getGroup(groupPosition);
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public int getGroupCount() {
        return mDataSet.getGroupCount();
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public LogManager.CallLogInfo getChild(int groupPosition, int childPosition) {
        CallLog_GroupBaseAdapter group = mDataSet.getGroup(groupPosition);
        // A missing group gives a null child, and getChildView then returns the recycled view
        // unbound.
        return (group == null) ? null : group.getChild(childPosition);
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public int getChildrenCount(int groupPosition) {
        CallLog_GroupBaseAdapter group = mDataSet.getGroup(groupPosition);
        // A missing group reports no children instead of throwing.
        return (group == null) ? 0 : group.getChildCount();
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public boolean hasStableIds() {
        return false;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CallLog_GroupBaseAdapter group = getGroup(groupPosition);
        if (group == null) {
            // With no group at this position, the recycled view is returned as it is, without
            // binding.
            return convertView;
        }

        GroupViewHolder holder;

        View rowView = convertView;
        if (rowView == null) {
            // Each group names its own layout, yet a recycled row is reused as it is. The holder
            // therefore relies on every group layout carrying these widget ids.
            rowView = mInflater.inflate(group.getGroupResLayout(), null);

            holder = new GroupViewHolder();
            holder.mGroupCheck = (CustomCheckBox) rowView.findViewById(R.id.groupCheck);
            holder.mGroupSpaceLeft = rowView.findViewById(R.id.groupSpaceLeft);
            holder.mGroupImage = (ImageView) rowView.findViewById(R.id.groupImage);
            holder.mGroupImageBk = (ImageView) rowView.findViewById(R.id.groupImageBk);
            holder.mGroupTitle = (TextView) rowView.findViewById(R.id.groupTitle);
            holder.mGroupCount = (TextView) rowView.findViewById(R.id.groupCount);

            rowView.setTag(holder);
        }

        holder = (GroupViewHolder) rowView.getTag();

        // The check box and the left spacer are switched together, so exactly one of them is
        // shown.
        holder.mGroupCheck.setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        holder.mGroupSpaceLeft.setVisibility(mShowCheck ? View.GONE : View.VISIBLE);

        if (holder.mGroupCheck.getVisibility() == View.VISIBLE) {
            // Tri-state group check: MIXED shows as indeterminate. A value outside the three
            // leaves the recycled state untouched.
            switch (mDataSet.getGroupCheck(groupPosition)) {
                case CallLog_GroupDataSetAdapter.GroupCheck.UNCHECKED:
                    holder.mGroupCheck.setChecked(false);
                    break;
                case CallLog_GroupDataSetAdapter.GroupCheck.CHECKED:
                    holder.mGroupCheck.setChecked(true);
                    break;
                case CallLog_GroupDataSetAdapter.GroupCheck.MIXED:
                    holder.mGroupCheck.setIndeterminate();
                    break;
            }
            // The box is tagged with the group position, so the view itself carries which group it
            // stands for.
            holder.mGroupCheck.setTag(Integer.valueOf(groupPosition));
            // Refreshes the drawable so the new checked or indeterminate state is drawn on a
            // recycled box.
            holder.mGroupCheck.refreshDrawableState();
        }

        Bitmap image = group.getImage();
        if (holder.mGroupImage.getVisibility() == View.VISIBLE) {
            holder.mGroupImage.setImageBitmap(image);
        }
        if (holder.mGroupImageBk.getVisibility() == View.VISIBLE && mQuickActionListener != null) {
            // A new listener is attached on every bind and replaces the previous one, so a
            // recycled row acts on its current group. A tap on an empty group does nothing, and
            // true marks the request as coming from a group.
            holder.mGroupImageBk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogManager.CallLogInfo callLogInfo = group.getFirstChild();
                    if (callLogInfo != null) {
                        mQuickActionListener.onShowQuickAction(v, callLogInfo, true);
                    }
                }
            });
        }
        String title = group.getTitle();
        // A null title leaves whatever text the recycled row held.
        if (holder.mGroupTitle.getVisibility() == View.VISIBLE && title != null) {
            holder.mGroupTitle.setText(title);
        }
        // The child count is shown in parentheses; for example, 12 children give "(12)".
        String count = String.format(Locale.getDefault(), "(%d)", group.getChildCount());
        if (holder.mGroupCount.getVisibility() == View.VISIBLE && count != null) {
            holder.mGroupCount.setText(count);
        }

        return rowView;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LogManager.CallLogInfo callLogInfo = getChild(groupPosition, childPosition);
        if (callLogInfo == null) {
            return convertView;
        }

        // The child layout is chosen by the group and kept in resId, which later decides how the
        // subname is built.
        int resId = getGroup(groupPosition).getChildResLayout();
        ChildViewHolder holder;

        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(resId, null);

            holder = new ChildViewHolder();
            holder.mCallCheck = (CustomCheckBox) rowView.findViewById(R.id.callCheck);
            holder.mCallSpaceLeft = rowView.findViewById(R.id.callSpaceLeft);
            holder.mContactImage = (ImageView) rowView.findViewById(R.id.contactImage);
            holder.mContactImageBk = (ImageView) rowView.findViewById(R.id.contactImageBk);
            holder.mContactName = (TextView) rowView.findViewById(R.id.contactName);
            holder.mContactSubname = (TextView) rowView.findViewById(R.id.contactSubname);
            holder.mCallDate = (TextView) rowView.findViewById(R.id.callDate);
            holder.mCallDuration = (TextView) rowView.findViewById(R.id.callDuration);
            holder.mCallDirection = (ImageView) rowView.findViewById(R.id.callDirection);
            holder.mCallType = (ImageView) rowView.findViewById(R.id.callType);

            rowView.setTag(holder);
        }

        holder = (ChildViewHolder) rowView.getTag();

        holder.mCallCheck.setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        holder.mCallSpaceLeft.setVisibility(mShowCheck ? View.GONE : View.VISIBLE);

        // Check state is looked up by call log id, not by position, so it follows the log itself.
        final boolean isCheck = mDataSet.getIsCheck(callLogInfo.mId);
        if (holder.mCallCheck.getVisibility() == View.VISIBLE) {
            holder.mCallCheck.setChecked(isCheck);
            // The box is tagged with the call log id, the same key the check state is read by.
            holder.mCallCheck.setTag(Integer.valueOf(callLogInfo.mId));
        }

        if (holder.mContactImage.getVisibility() == View.VISIBLE) {
            // Outside a scroll the photo comes from getContactImage; during a scroll it comes from
            // getContactImageCached.
            if (!mInScroll) {
                holder.mContactImage.setImageBitmap(ImageCache.instance().getContactImage(callLogInfo.getContactInfo().mPhotoId));
            } else {
                holder.mContactImage.setImageBitmap(ImageCache.instance().getContactImageCached(callLogInfo.getContactInfo().mPhotoId));
            }
        }
        if (holder.mContactImageBk.getVisibility() == View.VISIBLE && mQuickActionListener != null) {
            // The listener captures this row's callLogInfo and is replaced on each bind; false
            // marks the request as coming from a child.
            holder.mContactImageBk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mQuickActionListener.onShowQuickAction(v, callLogInfo, false);
                }
            });
        }
        if (holder.mContactName.getVisibility() == View.VISIBLE) {
            holder.mContactName.setText(GUIWrapperUtil.getContactName(callLogInfo));
        }
        if (holder.mContactSubname.getVisibility() == View.VISIBLE) {
            // In the list_child_contact layout the subname is the raw number; every other layout
            // takes it from GUIWrapperUtil.getContactSubname.
            if (resId == R.layout.list_child_contact) {
                holder.mContactSubname.setText(callLogInfo.mNumber);
            } else {
                holder.mContactSubname.setText(GUIWrapperUtil.getContactSubname(callLogInfo));
            }
        }
        if (holder.mCallDuration.getVisibility() == View.VISIBLE) {
            holder.mCallDuration.setText(DateTimeUtil.getDuration(callLogInfo.mDuration));
        }
        if (holder.mCallDate.getVisibility() == View.VISIBLE) {
            holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(callLogInfo.mDateLong));
        }
        if (holder.mCallDirection.getVisibility() == View.VISIBLE) {
            holder.mCallDirection.setImageBitmap(GUIWrapperUtil.getCallDirectionBitmap(callLogInfo.mDirection));
        }
        if (holder.mCallType.getVisibility() == View.VISIBLE) {
            holder.mCallType.setImageBitmap(GUIWrapperUtil.getCallTypeBitmap(callLogInfo.mType));
        }

        return rowView;
    }

} // class
