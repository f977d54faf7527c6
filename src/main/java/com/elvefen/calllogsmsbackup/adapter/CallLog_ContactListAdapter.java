/*
 * Supplies the rows of a flat list of call log entries. Each row shows the relative time, number,
 * date, type icon, duration and direction icon of one entry. The caller swaps in the list through
 * updateCallLogs. getView reuses rows through a holder kept in the view tag and fills only the
 * widgets the layout leaves visible.
 */
package com.elvefen.calllogsmsbackup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------
// CLASS:     CallLog_ContactListAdapter
//----------------------------------------------------------------------------------------------------
public final class CallLog_ContactListAdapter extends BaseAdapter {

    //----------------------------------------------------------------------------------------------------
    static class ViewHolder {
        /**
         * Widgets looked up once per inflated row and kept in its tag, so recycled rows skip
         * findViewById.
         */
        protected TextView mCallRelTime;
        protected TextView mCallNumber;
        protected TextView mCallDate;
        protected ImageView mCallType;
        protected TextView mCallDuration;
        protected ImageView mCallDirection;
    }

    //----------------------------------------------------------------------------------------------------
    // MEMBERS
    //----------------------------------------------------------------------------------------------------
    protected final LayoutInflater mInflater;

    /**
     * Starts as an empty list, so the adapter reports zero rows before updateCallLogs is first
     * called.
     */
    protected ArrayList<LogManager.CallLogInfo> mCallLogs;

    //----------------------------------------------------------------------------------------------------
    public CallLog_ContactListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        mCallLogs = new ArrayList<LogManager.CallLogInfo>();
    }

    //----------------------------------------------------------------------------------------------------
    public final void updateCallLogs(ArrayList<LogManager.CallLogInfo> callLogs) {
        // Stores the caller's list itself. The argument must not be null, since getCount calls
        // size on it with no substitution.
        mCallLogs = callLogs;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return mCallLogs.size();
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public LogManager.CallLogInfo getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException from ArrayList.
        return mCallLogs.get(position);
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever updateCallLogs changes the list.
        return position;
    }

    //----------------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LogManager.CallLogInfo callLogInfo = getItem(position);

        View rowView = convertView;
        if (rowView == null) {
            // A row is inflated and given a holder only when the list view has no recycled row to
            // offer.
            rowView = mInflater.inflate(R.layout.list_calllog_contact, null);

            ViewHolder holder = new ViewHolder();

            holder.mCallRelTime = (TextView) rowView.findViewById(R.id.callRelTime);
            holder.mCallNumber = (TextView) rowView.findViewById(R.id.callNumber);
            holder.mCallDate = (TextView) rowView.findViewById(R.id.callDate);
            holder.mCallType = (ImageView) rowView.findViewById(R.id.callType);
            holder.mCallDuration = (TextView) rowView.findViewById(R.id.callDuration);
            holder.mCallDirection = (ImageView) rowView.findViewById(R.id.callDirection);

            rowView.setTag(holder);
        }

        // Every row this adapter returns carries a ViewHolder tag, so the cast holds for recycled
        // rows too.
        ViewHolder holder = (ViewHolder) rowView.getTag();

        if (holder.mCallRelTime.getVisibility() == View.VISIBLE) {
            // The relative time here and the absolute date below both come from the same
            // timestamp, mDateLong.
            holder.mCallRelTime.setText(DateTimeUtil.getRelativeTimeFormat(callLogInfo.mDateLong));
        }
        if (holder.mCallNumber.getVisibility() == View.VISIBLE) {
            holder.mCallNumber.setText(callLogInfo.mNumber);
        }
        if (holder.mCallDate.getVisibility() == View.VISIBLE) {
            holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(callLogInfo.mDateLong));
        }
        if (holder.mCallType.getVisibility() == View.VISIBLE) {
            // The type icon is chosen from mType and the direction icon from mDirection, each
            // through its own GUIWrapperUtil helper.
            holder.mCallType.setImageBitmap(GUIWrapperUtil.getCallTypeBitmap(callLogInfo.mType));
        }
        if (holder.mCallDirection.getVisibility() == View.VISIBLE) {
            holder.mCallDirection.setImageBitmap(GUIWrapperUtil.getCallDirectionBitmap(callLogInfo.mDirection));
        }
        if (holder.mCallDuration.getVisibility() == View.VISIBLE) {
            // Duration text is formatted by DateTimeUtil from the entry's mDuration.
            holder.mCallDuration.setText(DateTimeUtil.getDuration(callLogInfo.mDuration));
        }

        return rowView;
    }
}
