/*
 * Shows every message in an expandable list grouped by a selectable key, with filtering,
 * expand/collapse, checkbox selection and a per-message context menu. One
 * Sms_ExpandableListAdapter, made in onCreateView, owns the grouped data set. Each operation
 * reaches that set through getDataSetAdapter, changes it, then calls notifyDataSetChanged so the
 * list redraws. refreshSmsData rebuilds the groups from the SMS list held by ComponentConnector
 * and expands them all; on request, it saves and reapplies collapsed groups and scroll position
 * around the rebuild.
 */
package com.elvefen.calllogsmsbackup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.adapter.Sms_ExpandableListAdapter;
import com.elvefen.calllogsmsbackup.adapter.Sms_GroupBaseAdapter;
import com.elvefen.calllogsmsbackup.adapter.Sms_GroupDataSetAdapter;
import com.elvefen.calllogsmsbackup.core.SMSManager;
import com.elvefen.calllogsmsbackup.util.ComponentConnector;
import com.elvefen.calllogsmsbackup.util.Sms_ContextMenu;

import java.util.HashSet;

public final class Sms_GroupListFragment extends Fragment {

	/** the sms adapter for the list view */
	Sms_ExpandableListAdapter mAdapter = null;
	/**
	 * Holds the hosting activity, cast in onAttach; child clicks are reported to it.
	 */
	OnSmsGroupListListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnSmsGroupListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSmsGroupListListener");
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_grouplist, container, false);
		
		final ExpandableListView groupListView = (ExpandableListView) rootView.findViewById(R.id.groupListView);

		// The adapter is created once per view, and every later method dereferences it, so they
		// may only run after onCreateView.
		mAdapter = new Sms_ExpandableListAdapter(inflater, getActivity());
		groupListView.setAdapter(mAdapter);
		
		// set options
		mAdapter.setOnQuickActionListener(getActivity());
		// Check boxes are shown only when the SMS component reports isPhoneEntry.
		mAdapter.setShowCheck(ComponentConnector.instanceSms().isPhoneEntry());

		registerForContextMenu(groupListView);
		groupListView.setOnChildClickListener(mOnChildClick_ListView);
		groupListView.setOnScrollListener(mOnScroll_ListView);

		return rootView;
	}

	/**
	 * expandable listener
	 */
	private ExpandableListView.OnChildClickListener mOnChildClick_ListView = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Any exception from the lookup or the listener is swallowed. Returning false reports
			// the click as unhandled to the list.
			try {
				SMSManager.SMSInfo smsInfo;
				smsInfo = mAdapter.getChild(groupPosition, childPosition);
				if (smsInfo != null) {
					mListener.onListSmsSelected(smsInfo);
				}

			} catch (Exception e) {
			}

			return false;
		}
	};

	private AbsListView.OnScrollListener mOnScroll_ListView = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the state that is neither idle nor touch scrolling, i.e. fling, sets mInScroll.
			// Stopping or touching clears it and redraws, so rows drawn during the fling are
			// rendered again with the flag off.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mAdapter.mInScroll = true;
			} else {
				mAdapter.mInScroll = false;
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/** create context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Only message rows get menu items; a long press on a group header adds nothing.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			
			
			SMSManager.SMSInfo smsInfo = this.mAdapter.getChild(groupPosition, childPosition);
			
			MenuInflater menuInflater = this.getActivity().getMenuInflater();
			Sms_ContextMenu.createContextMenu(menuInflater, menu, smsInfo);
		}
	}

	/** process context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// As in the contact list, every selection is consumed by returning true.
		Sms_ContextMenu.contextItemSelected(getActivity(), item);
		return true;
	}

	public final void setFilterText(String filterText) {
		// Null is treated as empty text.
		if (filterText == null)
			filterText = "";

		Sms_GroupDataSetAdapter dataSetAdapter = getDataSetAdapter();
		// The comparison ignores case, so changing "Bob" to "bob" keeps the old filter and skips
		// the rebuild.
		if (dataSetAdapter.mFilterText.compareToIgnoreCase(filterText) != 0) {
			dataSetAdapter.mFilterText = filterText;
			// The rebuild runs without saving state, so every group ends up expanded and the
			// scroll position is not restored.
			this.refreshSmsData(false);
		}
	}
	
	public final void setGroupBy(int groupBy) {

		Sms_GroupDataSetAdapter dataSetAdapter = getDataSetAdapter();
		// Unchanged grouping is a no-op. A change rebuilds with persistState false, so collapse
		// state and scroll position from the old grouping are not carried over.
		if (dataSetAdapter.getGroupBy() != groupBy) {
			getDataSetAdapter().setGroupBy(groupBy);
			
			// a new adapter starts with all groups collapsed, so it is set before the rebuild
			// expands them
			final ExpandableListView groupListView = (ExpandableListView) getView().findViewById(R.id.groupListView);
			groupListView.setAdapter(mAdapter);
			this.refreshSmsData(false);
		}
	}

	public final int getGroupBy() {
		return getDataSetAdapter().getGroupBy();
	}

	private final Sms_GroupDataSetAdapter getDataSetAdapter() {
		return this.mAdapter.getDataSet();
	}


	/**
	 * Order matters. saveState reads keys and expansion from the old groups before build replaces
	 * them. All groups are then expanded, and restoreState collapses only those whose key was
	 * collapsed before. Example: groups A, B, C with B collapsed, rebuilt as A, B, D, leaves B
	 * collapsed and A and D expanded.
	 */
	public final void refreshSmsData(boolean persistState) {

		if (persistState) {
			this.saveState();
		}
		
		getDataSetAdapter().build(ComponentConnector.instanceSms().getSmsList());
		
		// expand all group
		this.expandCollapseAll(true);
		
		if (persistState) {
			this.restoreState();
		}
		
		this.refreshView();
	}
	
	/**
	 * Only redraws; the groups are not rebuilt.
	 */
	public final void refreshContactData() {

		this.refreshView();
	}

	private final void refreshView() {
		mAdapter.notifyDataSetChanged();
	}

	public final void expandCollapseAll(boolean expand) {
		final ExpandableListView groupListView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		
		int count = mAdapter.getGroupCount();
		for (int pos = 0; pos < count ; pos++) {
			if (expand) {
				groupListView.expandGroup(pos);
			} else {
				groupListView.collapseGroup(pos);
			}
		}
	}
	
	// expand or collapse
	public final void toggleExpandCollapse() {
		
		final ExpandableListView groupListView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		
		Sms_GroupDataSetAdapter dataSetAdapter = getDataSetAdapter();
		int count = dataSetAdapter.getGroupCount();

		// calc expand num
		int expandCount = 0;
		// If any group is collapsed, everything is expanded; only when all are expanded does
		// everything collapse. With 3 groups and 2 expanded, all expand. With zero groups, 0 < 0
		// is false, so the collapse branch runs over nothing.
		for (int pos = 0; pos < count ; pos++) {
			if (groupListView.isGroupExpanded(pos)) {
				expandCount++;
			}
		}
		
		if (expandCount < count) {
			expandCollapseAll(true);
		} else {
			expandCollapseAll(false);
		}
	}
	
	public final void onCheckAll() {
		getDataSetAdapter().setCheckAll();
		this.refreshView();
	}
	
	public final void onCheckReset() {
		getDataSetAdapter().clearCheck();
		this.refreshView();
	}
	
	public final void onCheckChild(int smsId) {
		// Toggles by message id, not by list position, so the check survives regrouping or
		// filtering.
		getDataSetAdapter().toggleCheck(smsId);
		this.refreshView();
	}
	
	public final void onCheckGroup(int groupPosition) {
		getDataSetAdapter().toggleGroupCheck(groupPosition);
		this.refreshView();
	}
	
	public final HashSet<Integer> getCheckIds() {
		return getDataSetAdapter().getCheckIds();
	}

	public final int getCheckCount() {
		// The ids come from a HashSet, so each checked message counts once.
		return getCheckIds().size();
	}
	
	public final boolean getAllChecked() {
		return getDataSetAdapter().getAllChecked();
	}

	// Save state
	public HashSet<String> mCollapsedGroupsKey = new HashSet<String>();
	/**
	 * Collapsed groups are remembered by key rather than position, so restoreState still matches
	 * them after a rebuild shifts their order; this value is a flat list position.
	 */
	public int mFirstVisibleItem = 0;

	public final void saveState() {

		final ExpandableListView groupListView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		
		Sms_GroupDataSetAdapter dataSetAdapter = this.getDataSetAdapter();
		
		// The set is cleared on each save, so keys from an earlier save cannot keep groups
		// collapsed.
		mCollapsedGroupsKey.clear();
		int groupCount = dataSetAdapter.getGroupCount();
		for(int pos = 0; pos < groupCount; pos++) {
			
			Sms_GroupBaseAdapter groupData = dataSetAdapter.getGroup(pos);
			// Groups the data set returns as null are skipped, both here and in restoreState.
			if (groupData == null)
				continue;

			if (!groupListView.isGroupExpanded(pos)) {
				mCollapsedGroupsKey.add(groupData.getKey());
			}
		}

		// getFirstVisiblePosition counts headers and expanded children together, so after a
		// rebuild the same number can land on a different row.
		mFirstVisibleItem = groupListView.getFirstVisiblePosition();
	}

	public final void restoreState() {

		final ExpandableListView groupListView = (ExpandableListView) getView().findViewById(R.id.groupListView);
		
		Sms_GroupDataSetAdapter dataSetAdapter = this.getDataSetAdapter();
		
		int groupCount = dataSetAdapter.getGroupCount();
		for(int pos = 0; pos < groupCount; pos++) {
			
			Sms_GroupBaseAdapter groupData = dataSetAdapter.getGroup(pos);
			if (groupData == null) {
				continue;
			}
			
			if (mCollapsedGroupsKey.contains(groupData.getKey())) {
				groupListView.collapseGroup(pos);
			} else {
				groupListView.expandGroup(pos);
			}
		}

		// The offset of 0 puts that row flush with the top, dropping any partial scroll within it.
		groupListView.setSelectionFromTop(mFirstVisibleItem, 0);	
	}
	
	/**
	 * Select click handle
	 */
	public interface OnSmsGroupListListener {
		/**
		 * Called from the child-click handler with the tapped message when it is not null.
		 */
		public void onListSmsSelected(SMSManager.SMSInfo smsInfo);
		public void onListChildCheck(View v);
		public void onListGroupCheck(View v);
	}
}
