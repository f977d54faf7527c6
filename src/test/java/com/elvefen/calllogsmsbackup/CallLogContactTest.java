/*
 * Drives the per-number contact screen end to end under Robolectric. The setup seeds the call log
 * with four calls of one number and two calls of another. open() goes from MainActivity through
 * the call log viewer to that number's entry and returns the contact screen it starts. Each test
 * then checks part of that screen: the title and photo, the filtered history and its context menu,
 * the per-direction statistics, and a live refresh when a call is added while the screen is open.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.activity.CallLogContactActivity;
import com.elvefen.calllogsmsbackup.activity.CallLogViewActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.adapter.CallLog_ExpandableListAdapter;
import com.elvefen.calllogsmsbackup.core.LogManager;
import com.elvefen.calllogsmsbackup.service.MonitorService;
import com.elvefen.calllogsmsbackup.util.DateTimeUtil;
import com.elvefen.calllogsmsbackup.util.GUIWrapperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The call log contact screen, opened from the call log viewer as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogContactTest
{
	/**
	 * The number whose four calls the contact screen must list; open() looks for a child row
	 * carrying exactly this string.
	 */
	static final String NUMBER = "5551234";
	/**
	 * One day in milliseconds; the seeded calls sit whole days apart going back from mNow.
	 */
	static final long DAY = 86400000L;
	/**
	 * Read once per test instance, so the date given to addCall and the date later compared in the
	 * longest-incoming check are the same value.
	 */
	final long mNow = System.currentTimeMillis();
	
	@Before
	public void phone()
	{
		// Must run before addCall, because calls are inserted through the providers that install()
		// registers.
		Device.install();
		// NUMBER's incoming durations are 120 and 30, giving 150 s; outgoing is 45 and missed is
		// 0, so the total talk time is 195 s.
		Device.addCall(NUMBER, Calls.INCOMING_TYPE, mNow - 4 * DAY, 120, "Anna");
		Device.addCall(NUMBER, Calls.INCOMING_TYPE, mNow - 3 * DAY, 30, "Anna");
		Device.addCall(NUMBER, Calls.OUTGOING_TYPE, mNow - 2 * DAY, 45, "Anna");
		Device.addCall(NUMBER, Calls.MISSED_TYPE, mNow - DAY, 0, "Anna");
		// These two calls make the whole log hold 3 incoming and 2 outgoing calls, which the
		// doughnuts use as totals against NUMBER's share.
		Device.addCall("5559999", Calls.INCOMING_TYPE, mNow, 10, null);
		Device.addCall("5559999", Calls.OUTGOING_TYPE, mNow, 5, null);
	}
	
	/** MainActivity, view call log, tap the entry of NUMBER */
	private CallLogContactActivity open()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ArrayList<View> button = new ArrayList<View>();
		// Finds the main screen's button by its label string; the first match is clicked.
		main.getWindow().getDecorView().findViewsWithText(button, main.getString(R.string.main_view_calllog), View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		// The viewer is built from the intent MainActivity recorded, as the system would start it.
		CallLogViewActivity view = Robolectric.buildActivity(CallLogViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Runs posted main-thread work so the expandable adapter is filled before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = (ExpandableListView) view.findViewById(R.id.groupListView);
		CallLog_ExpandableListAdapter adapter = (CallLog_ExpandableListAdapter) list.getExpandableListAdapter();
		// Scans every group and child, so the entry is found whichever grouping the viewer uses;
		// the first child with NUMBER wins.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (NUMBER.equals(adapter.getChild(g, c).mNumber))
				{
					// performItemClick takes a flat list position, so the group/child pair is
					// packed and then mapped to its flat index.
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					// The viewer records the contact-screen intent instead of starting it, and
					// that intent is used to build the screen.
					Intent intent = shadowOf(view).getNextStartedActivity();
					CallLogContactActivity contact = Robolectric.buildActivity(CallLogContactActivity.class, intent).setup().get();
					shadowOf(Looper.getMainLooper()).idle();
					return contact;
				}
		// Reached only when no child in any group carries NUMBER.
		throw new AssertionError("no entry for " + NUMBER);
	}
	
	private static String text(CallLogContactActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	/**
	 * Reads an int field by name from the view with the given id, through reflection; the value
	 * comes back boxed and is unboxed by the cast.
	 */
	private static int doughnut(CallLogContactActivity activity, int id, String field)
	{
		return (Integer) ReflectionHelpers.getField(activity.findViewById(id), field);
	}
	
	@Test
	public void infoShowsPhotoAndDoughnuts()
	{
		// The returned id is the raw contact id, which the photo row below links to.
		long contact = Device.addContact("Anna Berg", NUMBER);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An odd 7x7 size lets the width check identify the bitmap shown as this very photo.
		Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
		photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		Device.resolver().insert(ContactsContract.Data.CONTENT_URI, photo);
		
		CallLogContactActivity activity = open();
		
		// With a contact stored, the title is its display name; compare
		// historyListsOnlyThatNumberWithContextMenu, where it falls back to the cached name.
		assertEquals("Anna Berg", activity.getSupportActionBar().getTitle());
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.contactImage)).getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		// incoming: 2 of the log's 3, outgoing: 1 of 2
		assertEquals(3, doughnut(activity, R.id.incoming_doughnut_view, "mTotalNumber"));
		assertEquals(2, doughnut(activity, R.id.incoming_doughnut_view, "mDrawNumber"));
		assertEquals(2, doughnut(activity, R.id.outgoing_doughnut_view, "mTotalNumber"));
		assertEquals(1, doughnut(activity, R.id.outgoing_doughnut_view, "mDrawNumber"));
	}
	
	@Test
	public void historyListsOnlyThatNumberWithContextMenu()
	{
		CallLogContactActivity activity = open();
		
		// No contact exists in this test, so the title is the call log's cached name.
		assertEquals("Anna", activity.getSupportActionBar().getTitle());
		ListView list = (ListView) activity.findViewById(R.id.listViewCallLog);
		// Only NUMBER's four calls appear; the two calls of 5559999 are left out.
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++)
			assertEquals(NUMBER, ((LogManager.CallLogInfo) list.getAdapter().getItem(i)).mNumber);
		
		// The test reads the latest dialog as the context menu, whose list items are MenuItems.
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Items are matched by id rather than position, so their order in the menu does not
		// matter.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == R.id.menuitem_action_dial)
				shadowOf(menu).clickOnItem(i);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + NUMBER, dial.getDataString());
	}
	
	@Test
	public void statisticsPerDirectionAndLongestCalls()
	{
		CallLogContactActivity activity = open();
		
		// Two incoming calls lasting 120 s and 30 s, so 150 s in total.
		assertEquals(GUIWrapperUtil.getCallsNumber(2), text(activity, R.id.stat_phone_incoming_number));
		assertEquals(DateTimeUtil.getDuration(150), text(activity, R.id.stat_phone_incoming_time));
		assertEquals(GUIWrapperUtil.getCallsNumber(1), text(activity, R.id.stat_phone_outgoing_number));
		assertEquals(DateTimeUtil.getDuration(45), text(activity, R.id.stat_phone_outgoing_time));
		assertEquals(GUIWrapperUtil.getCallsNumber(1), text(activity, R.id.stat_phone_missed_number));
		// The total count includes the missed call (2 + 1 + 1 = 4), while the missed call adds 0 s
		// to the 195 s total time.
		assertEquals(GUIWrapperUtil.getCallsNumber(4), text(activity, R.id.stat_phone_total_number));
		assertEquals(DateTimeUtil.getDuration(195), text(activity, R.id.stat_phone_total_time));
		// The longest incoming call is the 120 s call from four days back, hence the date mNow - 4
		// * DAY.
		assertEquals(DateTimeUtil.getDuration(120), text(activity, R.id.stat_phone_longerincoming_time));
		assertEquals(DateTimeUtil.getDateTimeFormat(mNow - 4 * DAY), text(activity, R.id.stat_phone_longerincoming_date));
		assertEquals(DateTimeUtil.getDuration(45), text(activity, R.id.stat_phone_longeroutgoing_time));
		// None of the seeded calls is rejected, so the rejected row must be hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.stat_phone_rejected_row).getVisibility());
	}
	
	@Test
	public void callAddedWhileOpenRefreshesTheScreen()
	{
		// the service MainActivity starts, as the system runs it
		Robolectric.buildService(MonitorService.class).create();
		CallLogContactActivity activity = open();
		
		// A 300 s outgoing call raises NUMBER's outgoing count to 2 and becomes its longest
		// outgoing call.
		Device.addCall(NUMBER, Calls.OUTGOING_TYPE, mNow, 300, "Anna");
		// Two seconds of looper time let the monitor's delayed refresh reach the open screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		
		// Four seeded calls plus the new one give five rows.
		assertEquals(5, ((ListView) activity.findViewById(R.id.listViewCallLog)).getAdapter().getCount());
		assertEquals(GUIWrapperUtil.getCallsNumber(2), text(activity, R.id.stat_phone_outgoing_number));
		assertEquals(DateTimeUtil.getDuration(300), text(activity, R.id.stat_phone_longeroutgoing_time));
		// The outgoing doughnut now draws both of NUMBER's outgoing calls.
		assertEquals(2, doughnut(activity, R.id.outgoing_doughnut_view, "mDrawNumber"));
	}
}
