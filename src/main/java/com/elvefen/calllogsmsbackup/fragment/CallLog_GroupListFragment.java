/*
 * Shows all call log entries in an expandable list grouped by a selectable key, with filtering,
 * check marks and remembered expand state. onAttach casts the activity to
 * OnGroupListFragmentListener, and onCreateView creates the one adapter. That adapter's data set
 * holds the filter text, the grouping and the checked ids. Each public operation changes the data
 * set and then calls notifyDataSetChanged. refreshLogData rebuilds the groups from the log
 * manager's call logs, expands them all and, when asked, puts back which groups were collapsed and
 * where the list was scrolled. Most methods use mAdapter or getView, so onCreateView must have run
 * first.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.CallLog_ExpandableListAdapter;
import com.elvefen.calllogsmsbackup.adapter.CallLog_GroupBaseAdapter;
import com.elvefen.calllogsmsbackup.adapter.CallLog_GroupDataSetAdapter;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.util.CallLog_ContextMenu;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;

import java.util.HashSet;

public final class CallLog_GroupListFragment extends Fragment {
	OnGroupListFragmentListener mListener;
	CallLog_ExpandableListAdapter mAdapter = null;
	
	
	
	private ExpandableListView.OnChildClickListener mOnChildClick_ListView = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			try {
				// Any exception from the lookup or from the listener is swallowed, so a tap on a
				// stale position does nothing.
				LogManager.CallLogInfo item = mAdapter.getChild(groupPosition, childPosition);
				if (item != null) {
					mListener.onListCallSelected(item);
				}
			} catch (Exception ex) {
				// do nothing
			}

			// Returns false, so the click is not reported as consumed.
			return false;
		}
	};
	
	private AbsListView.OnScrollListener mOnScroll_ListView = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// mInScroll is set only while the list is flinging. Idle and finger-drag states clear
			// it and request a redraw, so rows are drawn again once the flag is off.
			if ( (scrollState != SCROLL_STATE_IDLE) && (scrollState != SCROLL_STATE_TOUCH_SCROLL) ) {
			    mAdapter.mInScroll = true;
			} else {
				mAdapter.mInScroll = false;

				mAdapter.notifyDataSetChanged();
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Do nothing
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnGroupListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGroupListFragmentListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grouplist, container, false);
		ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.groupListView);

        mAdapter = new CallLog_ExpandableListAdapter(inflater, getActivity());
        listView.setAdapter(mAdapter);
		// The activity is also handed to the adapter as its quick-action listener.
		mAdapter.setOnQuickActionListener(getActivity());
		// Check boxes are shown according to the log manager's isPhoneEntry value, read once when
		// the view is built.
		mAdapter.setShowCheck(ComponentConnector.instanceLog().isPhoneEntry());
        registerForContextMenu(listView);
        listView.setOnChildClickListener(mOnChildClick_ListView);
        listView.setOnScrollListener(mOnScroll_ListView);

        return view;
    }
	 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		 if (ExpandableListView.getPackedPositionType(info.packedPosition) ==  ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
		     int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		     int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		     CallLog_ContextMenu.createContextMenu(getActivity().getMenuInflater(), menu, mAdapter.getChild(groupPosition, childPosition));
		 }
	 }
	 
	 @Override
	public boolean onContextItemSelected(MenuItem item) {
		 CallLog_ContextMenu.contextItemSelected(getActivity(), item);
		 return true;
	 }
	 
	 /****************************************************************
	  * Data Management
	  ****************************************************************/

	 public final void setFilterText(String value) {
		 // Null is treated as an empty filter. The compare ignores case, so going from "Bob" to
		 // "bob" keeps the old text and skips the rebuild. A real change rebuilds without saving
		 // state, so every group ends up expanded.
		 if ( value == null ) {
			 value = "";
		 }
		 CallLog_GroupDataSetAdapter adapter = getDataSetAdapter();
		 if (adapter.mFilterText.compareToIgnoreCase(value) != 0) {
			 adapter.mFilterText = value;
			 refreshLogData(false);
		 }
	 }
	 
	 public final void setGroupBy(int value) {
		 CallLog_GroupDataSetAdapter adapter = getDataSetAdapter();
		 // The data is rebuilt only when the grouping actually changes. Setting the adapter again
		 // rebinds the list to the new group layout; it comes before the rebuild, which expands
		 // every group, as a new adapter starts with all groups collapsed.
		 if (adapter.getGroupBy() != value) {
			 getDataSetAdapter().setGroupBy(value);

			 ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.groupListView);
			 listView.setAdapter(mAdapter);
			 refreshLogData(false);
		 }
	 }
	 
	 public final int getGroupBy() {
		 return getDataSetAdapter().getGroupBy();
	 }
	 
	 private final CallLog_GroupDataSetAdapter getDataSetAdapter() {
		 return mAdapter.getDataSet();
	 }

	 /**
	  * saveState must run before build, because it reads the group keys and expansion from the
	  * list as it stood. restoreState runs after expandCollapseAll(true), so groups whose keys
	  * were collapsed close again while new keys stay open.
	  */
	 public final void refreshLogData(boolean saveAndRestoreView) {
		 if (saveAndRestoreView == true) {
			 saveState();
		 }
		 getDataSetAdapter().build(ComponentConnector.instanceLog().getCallLogs());
		 expandCollapseAll(true);
		 if (saveAndRestoreView == true) {
			 restoreState();
		 }
		 refreshView();
	 }
	 
	 public final void refreshContactData() {
   	     refreshView();
	 }
	 
	 private final void refreshView() {
		 mAdapter.notifyDataSetChanged();
	 }

	 /**
	  * The group count comes from the adapter, so this must run after the data set has been built.
	  */
	 public final void expandCollapseAll(boolean expand) {
		 ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		 int count = mAdapter.getGroupCount();
		 for(int i = 0; i < count; i++) {
		     if (expand) {
	             listView.expandGroup(i);
		     } else {
	             listView.collapseGroup(i);
		     }
		 }
	 }
	 
	 public final void toggleExpandCollapse() {
		 ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		 CallLog_GroupDataSetAdapter dataset = getDataSetAdapter();
		 int groupCount = dataset.getGroupCount();
	 	 int numExpanded = 0;
		 for(int groupPos = 0; groupPos < groupCount; groupPos++) {
			 if (listView.isGroupExpanded(groupPos)) {
				 numExpanded++;
			 }
		 }
		 // Opens all groups unless every one is already open, in which case it closes all. For
		 // example, 5 groups with 3 open gives expand true. With 0 groups, 0 < 0 is false, and the
		 // collapse loop runs zero times.
		 boolean expand = numExpanded < groupCount;
		 this.expandCollapseAll(expand);
	 }
	 
	 /****************************************************************
	  * Check Data
	  ****************************************************************/

	 public final void onCheckAll() {
    	 getDataSetAdapter().setCheckAll();
    	 refreshView();
	 }
	 
	 public final void onCheckReset() {
    	 getDataSetAdapter().clearCheck();
    	 refreshView();
	 }
	 
	 /**
	  * Takes an id for the check set, while onCheckGroup takes a group index. Each check change is
	  * followed by a redraw.
	  */
	 public final void onCheckChild(int id) {
    	 getDataSetAdapter().toggleCheck(id);
    	 refreshView();
	 }
	 
	 public final void onCheckGroup(int groupIndex) {
    	 getDataSetAdapter().toggleGroupCheck(groupIndex);
    	 refreshView();
	 }
	 
	 public final HashSet<Integer> getCheckIds() {
		 return getDataSetAdapter().getCheckIds();
	 }
	 
	 public final int getCheckCount() {
		 // The count is the size of a set, so an id is counted once however often it is added.
		 return getCheckIds().size();
	 }

	 public final boolean getAllChecked() {
		 return getDataSetAdapter().getAllChecked();
	 }

	 /****************************************************************
	  * Save & Restore
	  ****************************************************************/

	 public HashSet<String> mCollapsedGroupsKey = new HashSet<String>();
	 /**
	  * Collapsed groups are remembered by key rather than by index, so they still match after a
	  * rebuild reorders the groups. The first visible item is a flat list position and is restored
	  * unchanged, so after a rebuild it can land on a different row.
	  */
	 public int mFirstVisibleItem = 0;
	 
	public final void saveState() {
        ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		CallLog_GroupDataSetAdapter adapter = getDataSetAdapter();
		// Cleared first, so keys from an earlier save cannot collapse groups that are open now.
		mCollapsedGroupsKey.clear();
        final int groupCount = adapter.getGroupCount();
        for(int groupPos = 0; groupPos < groupCount; groupPos++) {
            CallLog_GroupBaseAdapter group = adapter.getGroup(groupPos);
            if (group != null) {
	             // Only collapsed groups are stored. On restore, any key not in the set is
	             // expanded, new groups included.
	             if (!listView.isGroupExpanded(groupPos)) {
	            	 mCollapsedGroupsKey.add(group.getKey());
	             }
            }
        }

        mFirstVisibleItem = listView.getFirstVisiblePosition();
	}
	 
	public final void restoreState() {
        ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		CallLog_GroupDataSetAdapter adapter = getDataSetAdapter();
        final int groupCount = adapter.getGroupCount();
        for(int groupPos = 0; groupPos < groupCount; groupPos++) {
        	CallLog_GroupBaseAdapter group = adapter.getGroup(groupPos);
        	if (group != null) {
	        	if (mCollapsedGroupsKey.contains(group.getKey())) {
	        		listView.collapseGroup(groupPos);
	        	} else {
		        	listView.expandGroup(groupPos);
	        	}
        	}
        }

        // Scrolls so that the saved position sits at the very top of the list.
        listView.setSelectionFromTop(mFirstVisibleItem, 0);
	}

	/****************************************************************
	 * Call back events
	 ****************************************************************/

	public interface OnGroupListFragmentListener {
        /**
         * Receives the log entry under a tapped child row.
         */
        public void onListCallSelected(LogManager.CallLogInfo callLog);
        public void onListGroupCheck(View view);
        public void onListChildCheck(View view);
    }
}
