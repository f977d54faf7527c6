/*
 * Exercises the call log viewer as reached from MainActivity, over three seeded calls. Two calls
 * fall on one day: Alice's, named from the contacts, and Bob's, named from the cached name. A
 * missed call from Alice falls on the day before. setUp starts MonitorService, builds the viewer
 * and creates its options menu once into mMenu. The helpers select menu items, pick context-menu
 * and quick-action entries, and read back the visible rows by laying out the list. Every action is
 * followed by idle(), so the monitor's delayed refresh and any posted work finish before the
 * screen is read.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.elvefen.calllogsmsbackup.activity.CallLogViewActivity;
import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.service.MonitorService;
import com.elvefen.calllogsmsbackup.view.CustomCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The call log viewer as a user reaches it: MainActivity's "view call log" on the device
 * stand-in's calls, with MonitorService running as after MainActivity's start.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogViewTest
{
	/**
	 * One day in milliseconds, used to put the missed call into the previous date group.
	 */
	static final long DAY = 24L * 3600 * 1000;
	static final long T0 = 1399982400000L; // 13 May 2014, noon UTC
	
	/**
	 * Created in setUp and shared by every helper, so each test acts on the same viewer and menu
	 * instance.
	 */
	CallLogViewActivity mView;
	Menu mMenu;
	
	@Before
	public void setUp()
	{
		// the delete task runs its background part at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install();
		// Only 5551111 gets a contact, which decides whether a row offers "View contact" or "Add
		// to contacts".
		Device.addContact("Alice", "5551111");
		Device.addCall("5551111", Calls.INCOMING_TYPE, T0, 60, null);
		Device.addCall("5552222", Calls.OUTGOING_TYPE, T0 - 1000, 30, "Bob");
		// A day before T0, so this call forms its own date group.
		Device.addCall("5551111", Calls.MISSED_TYPE, T0 - DAY, 0, null);
		
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// what the system does on MainActivity's startService
		Robolectric.buildService(MonitorService.class, shadowOf(main).getNextStartedService()).create();
		// The button is found by its exact English label.
		find(main.getWindow().getDecorView(), "View call log").performClick();
		mView = Robolectric.buildActivity(CallLogViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// the options menu, as the framework creates it
		mMenu = new PopupMenu(mView, null).getMenu();
		// The viewer inflates its items into mMenu; menu() and the checked-state asserts later use
		// these same MenuItem objects.
		mView.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, mMenu);
		idle();
	}
	
	static void idle()
	{
		// DbMonitor gathers changes for one second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
	
	void menu(int id)
	{
		// The item comes from mMenu, so the id must be one the viewer inflated in setUp.
		mView.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mMenu.findItem(id));
		idle();
	}
	
	ExpandableListView list()
	{
		return (ExpandableListView) mView.findViewById(R.id.groupListView);
	}
	
	/** the rows shown: a group as its title and count, a call as its name and number */
	List<String> rows()
	{
		// Idles first so that pending data changes reach the adapter before the list is laid out.
		idle();
		ExpandableListView list = list();
		// The list is not laid out by a window here, so an explicit 480x4000 measure and layout
		// creates a child view for each row that fits; the height leaves room for the few rows
		// these tests use.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// A row holding groupTitle is a group header; any other row is a call.
			boolean group = row.findViewById(R.id.groupTitle) != null;
			// For example, the header reads "MAY 13, 2014 (2)" and a call row reads "Alice
			// 5551111".
			rows.add(text(row.findViewById(group ? R.id.groupTitle : R.id.contactName)) + " " + text(row.findViewById(group ? R.id.groupCount : R.id.contactSubname)));
		}
		return rows;
	}
	
	View row(int i)
	{
		// Calls rows() so the list is refreshed and laid out, and index i then refers to the
		// current child, group headers included.
		rows();
		return list().getChildAt(i);
	}
	
	/** the texts shown in a view */
	static String text(View v)
	{
		// Views that are not visible contribute an empty string, so screen() reports only text a
		// user can see.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		// A ViewGroup joins its children's texts with spaces and trims the result; a view that is
		// neither a TextView nor a ViewGroup gives "".
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += " " + text(((ViewGroup) v).getChildAt(i));
		return s.trim();
	}
	
	static View find(View v, String text)
	{
		// Depth-first search that returns the first TextView whose whole text equals the given
		// text, or null if there is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
	
	static int storedCalls()
	{
		// Counts the rows kept by the provider, independent of what the list currently shows.
		Cursor c = Device.resolver().query(Calls.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
	
	String screen()
	{
		return text(mView.getWindow().getDecorView());
	}
	
	void contextMenu(int row, String title)
	{
		// The assert fails if the list did not show a context menu for that row.
		assertTrue(list().showContextMenuForChild(row(row)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString()))
				shadowOf(menu).clickOnItem(i);
		idle();
	}
	
	void quickAction(View image, String action)
	{
		image.performClick();
		// The quick-action popup is taken as the application's latest popup window.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(popup, action).getParent()).performClick();
		idle();
	}
	
	static boolean indeterminate(CustomCheckBox box)
	{
		// The custom indeterminate state is read from the box's drawable state; a group that is
		// only partly checked shows it.
		for (int state : box.getDrawableState())
			if (state == R.attr.state_indeterminate)
				return true;
		return false;
	}
	
	Intent started()
	{
		// Each call consumes one recorded start, so successive calls return successive intents.
		return shadowOf(mView).getNextStartedActivity();
	}
	
	@Test
	public void listsCallsGroupedByDateWithNames()
	{
		// Alice from the contacts, Bob from the cached name
		assertEquals(Arrays.asList("MAY 13, 2014 (2)", "Alice 5551111", "Bob 5552222", "MAY 12, 2014 (1)", "Alice 5551111"), rows());
		assertEquals("Call log", mView.getSupportActionBar().getTitle());
	}
	
	@Test
	public void popupMenuSwitchesGroupingAndTicksIt()
	{
		// Selecting the popup item refreshes the checked marks on the grouping items; date
		// grouping is the one ticked at the start.
		menu(R.id.menuitem_popupview);
		assertTrue(mMenu.findItem(R.id.menuitem_groupby_date).isChecked());
		
		menu(R.id.menuitem_groupby_contact);
		// By contact, Alice's group holds her two calls and Bob's group holds his one.
		assertEquals(Arrays.asList("Alice (2)", "Alice 5551111", "Alice 5551111", "Bob (1)", "Bob 5552222"), rows());
		menu(R.id.menuitem_popupview);
		assertTrue(mMenu.findItem(R.id.menuitem_groupby_contact).isChecked());
		assertFalse(mMenu.findItem(R.id.menuitem_groupby_date).isChecked());
		
		menu(R.id.menuitem_groupby_direction);
		// Direction groups follow the order incoming, outgoing, missed, with one call each.
		assertEquals(Arrays.asList("Incoming (1)", "Alice 5551111", "Outgoing (1)", "Bob 5552222", "Missed (1)", "Alice 5551111"), rows());
	}
	
	@Test
	public void searchFiltersByContactOrNumberAndCollapsingRestores()
	{
		MenuItem search = mMenu.findItem(R.id.menuitem_search);
		search.expandActionView();
		SearchView view = (SearchView) ((ViewGroup) search.getActionView()).getChildAt(0);
		// "ALI" must match Alice's name regardless of case, while "2222" matches part of Bob's
		// number.
		view.setQuery("ALI", false);
		assertEquals(Arrays.asList("MAY 13, 2014 (1)", "Alice 5551111", "MAY 12, 2014 (1)", "Alice 5551111"), rows());
		view.setQuery("2222", false);
		assertEquals(Arrays.asList("MAY 13, 2014 (1)", "Bob 5552222"), rows());
		search.collapseActionView();
		// Collapsing the search shows everything again: 2 headers plus 3 calls make 5 rows.
		assertEquals(5, rows().size());
	}
	
	@Test
	public void expandAndCollapseAll()
	{
		menu(R.id.menuitem_collapse);
		// With every group collapsed, only the two headers remain.
		assertEquals(Arrays.asList("MAY 13, 2014 (2)", "MAY 12, 2014 (1)"), rows());
		menu(R.id.menuitem_expand);
		assertEquals(5, rows().size());
	}
	
	@Test
	public void checkedEntriesAreDeletedThroughTheActionMode()
	{
		// Row 1 is the first call under the newest date group, Alice's call.
		row(1).findViewById(R.id.callCheck).performClick();
		idle();
		assertTrue(screen().contains("1 selected"));
		CustomCheckBox group = (CustomCheckBox) row(0).findViewById(R.id.groupCheck);
		// One of the group's two calls is checked, so the group box is indeterminate.
		assertTrue(indeterminate(group));
		
		// Clicking the group box checks both of its calls, so the count rises to 2.
		group.performClick();
		idle();
		assertTrue(screen().contains("2 selected"));
		// The row is looked up again after idle(), because the refresh may have replaced the view.
		group = (CustomCheckBox) row(0).findViewById(R.id.groupCheck);
		assertTrue(group.isChecked());
		assertFalse(indeterminate(group));
		
		// not all checked: no confirmation
		find(mView.getWindow().getDecorView(), "Delete").performClick();
		idle();
		// Both calls of the newest day are deleted, leaving the missed call as the only one of
		// three.
		assertEquals(1, storedCalls());
		assertEquals(Arrays.asList("MAY 12, 2014 (1)", "Alice 5551111"), rows());
		// The action mode ends after the delete, so its "selected" text is gone.
		assertFalse(screen().contains("selected"));
	}
	
	@Test
	public void selectAllAsksBeforeDeletingEverything()
	{
		// Select-all checks all three calls, so the delete below asks for confirmation first.
		menu(R.id.menuitem_selectall);
		assertTrue(screen().contains("3 selected"));
		find(mView.getWindow().getDecorView(), "Delete").performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("All entries are selected. Delete them all?", shadowOf(dialog).getMessage());
		// The negative button cancels, so all three calls stay stored.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, storedCalls());
		
		find(mView.getWindow().getDecorView(), "Delete").performClick();
		idle();
		// Confirming this time deletes every stored call, and the list ends up empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, storedCalls());
		assertEquals(0, rows().size());
	}
	
	@Test
	public void contextMenuStartsActionsAndDeletes()
	{
		// Row 1 is Alice's call in the newest group.
		contextMenu(1, "Call 5551111");
		assertEquals("tel:5551111", started().getDataString());
		contextMenu(1, "Edit number before call");
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		contextMenu(1, "Send message");
		assertEquals("sms:5551111", started().getDataString());
		contextMenu(1, "View contact");
		// Alice is the only contact added after install(), and the assert expects her contact at
		// id 1.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/1", started().getDataString());
		// Bob is no contact
		contextMenu(2, "Add to contacts");
		assertEquals("5552222", started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
		
		// Row 2 is Bob's call; once it is deleted, the newest group holds only Alice's call.
		contextMenu(2, "Delete this call");
		assertEquals(Arrays.asList("MAY 13, 2014 (1)", "Alice 5551111", "MAY 12, 2014 (1)", "Alice 5551111"), rows());
		// Both remaining calls are Alice's, so deleting all of her calls empties the store.
		contextMenu(1, "Delete all calls of this contact");
		assertEquals(0, storedCalls());
	}
	
	@Test
	public void quickActionStartsActionsAndDeletesAllOfContact()
	{
		quickAction(row(1).findViewById(R.id.contactImageBk), "Call 5551111");
		// The quick action's call starts ACTION_CALL, unlike the context menu's dial entry.
		assertEquals(Intent.ACTION_CALL, started().getAction());
		quickAction(row(2).findViewById(R.id.contactImageBk), "Message 5552222");
		assertEquals("sms:5552222", started().getDataString());
		
		// Grouped by contact, row 0 is Alice's group header; its quick action deletes both of her
		// calls and leaves only Bob's.
		menu(R.id.menuitem_groupby_contact);
		quickAction(row(0).findViewById(R.id.groupImageBk), "Delete all for this contact");
		assertEquals(1, storedCalls());
		assertEquals(Arrays.asList("Bob (1)", "Bob 5552222"), rows());
	}
	
	@Test
	public void callAddedWhileOpenShowsUp()
	{
		// At T0 + 1000 this is the newest call, so it heads the newest group; the list picks it up
		// through the running monitor, with no manual refresh.
		Device.addCall("5553333", Calls.INCOMING_TYPE, T0 + 1000, 10, "Carol");
		assertEquals(Arrays.asList("MAY 13, 2014 (3)", "Carol 5553333", "Alice 5551111", "Bob 5552222", "MAY 12, 2014 (1)", "Alice 5551111"), rows());
	}
}
