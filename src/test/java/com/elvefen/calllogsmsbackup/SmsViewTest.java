/*
 * Drives the SMS viewer on a device with one named contact and three messages. Two messages use
 * the contact's number, sent a day apart, and one comes from an unknown number. Each test opens
 * the viewer from MainActivity, then works it through the options menu, row checkboxes, quick
 * actions, context menus and the contact screen. Results are read back from the adapter and from
 * the SMS provider. AsyncTask work runs inline, and the main looper is idled, for 2 seconds where
 * the app refreshes or deletes with a delay, before each check.
 */
package com.elvefen.calllogsmsbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvefen.calllogsmsbackup.activity.MainActivity;
import com.elvefen.calllogsmsbackup.activity.SmsContactActivity;
import com.elvefen.calllogsmsbackup.activity.SmsViewActivity;
import com.elvefen.calllogsmsbackup.adapter.Sms_ExpandableListAdapter;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsViewTest
{
	static final long DAY = 86400000L;
	/**
	 * Fixed when the test instance is created, so all message times in a test are offsets from one
	 * instant.
	 */
	long mNow = System.currentTimeMillis();
	
	@Before
	public void device()
	{
		// Set before the device is filled, so any AsyncTask started from then on runs its
		// background part inline.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install();
		Device.addContact("Anna", "5551234");
		// Times go back from mNow one day at a time: 2 days ago, 1 day ago and now, so the three
		// messages fall on three different days.
		Device.addSms("5551234", 1, mNow - 2 * DAY, "hello anna");
		Device.addSms("5551234", 2, mNow - DAY, "reply to anna");
		Device.addSms("5559999", 1, mNow, "from stranger");
	}
	
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static <T extends Activity> T next(Activity from, Class<T> cls)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Idles after setup, so any load the new screen posts has finished before it is returned.
		idle();
		return activity;
	}
	
	static View withText(Activity a, String text)
	{
		ArrayList<View> views = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Returns the first match only; get(0) throws if no view shows the text.
		return views.get(0);
	}
	
	SmsViewActivity open()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the service MainActivity starts, created as the system would
		Robolectric.buildService(MonitorService.class).create();
		// The view-SMS button is found by its visible text.
		withText(main, main.getString(R.string.main_view_sms)).performClick();
		return next(main, SmsViewActivity.class);
	}
	
	static ExpandableListView list(Activity a)
	{
		return (ExpandableListView) a.findViewById(R.id.groupListView);
	}
	
	static Sms_ExpandableListAdapter adapter(Activity a)
	{
		return (Sms_ExpandableListAdapter) list(a).getExpandableListAdapter();
	}
	
	/** the options menu as the window builds it */
	static Menu menu(Activity a)
	{
		// The PopupMenu serves only as a source of an empty Menu; onCreatePanelMenu fills it as
		// the window would.
		Menu menu = new PopupMenu(a, a.findViewById(android.R.id.content)).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}
	
	static void click(Activity a, Menu menu, int id)
	{
		// Clicks go through the activity's menu handler with the same Menu object, so the checked
		// states it sets can be read back from that menu.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}
	
	static int smsCount()
	{
		// Counts every row in the SMS provider, whatever its type or thread.
		android.database.Cursor c = Device.resolver().query(Device.SMS_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/** the row view of a group (child -1) or of a child */
	static View row(Activity a, int group, int child)
	{
		ExpandableListView list = list(a);
		// A group's flat position counts the rows of the groups above it, including their expanded
		// children, so packed positions are converted rather than the indexes used directly.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		int flat = list.getFlatListPosition(packed);
		// Child views exist only for visible rows, so the flat position is shifted by the first
		// visible one; a row off screen gives null.
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}
	
	@Test
	public void groupsSearchAndExpand()
	{
		SmsViewActivity a = open();
		Sms_ExpandableListAdapter adapter = adapter(a);
		// Grouped by contact, group 0 holds the unknown number, whose message is the newest, and
		// group 1 the named contact.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Anna", adapter.getGroup(1).getTitle());
		assertEquals("Anna", ((TextView) row(a, 1, 0).findViewById(R.id.contactName)).getText().toString());
		assertEquals("5559999", ((TextView) row(a, 0, 0).findViewById(R.id.contactSubname)).getText().toString());
		
		Menu menu = menu(a);
		click(a, menu, R.id.menuitem_popupview);
		assertTrue(menu.findItem(R.id.menuitem_groupby_contact).isChecked());
		click(a, menu, R.id.menuitem_groupby_date);
		// By date there are 3 groups, one per day, because the messages are a day apart.
		assertEquals(3, adapter(a).getGroupCount());
		click(a, menu, R.id.menuitem_popupview);
		assertTrue(menu.findItem(R.id.menuitem_groupby_date).isChecked());
		click(a, menu, R.id.menuitem_groupby_direction);
		// By direction, the 3 messages fall into 2 groups, with the inbox group first and
		// expanded.
		assertEquals(2, adapter(a).getGroupCount());
		assertTrue(list(a).isGroupExpanded(0));
		assertEquals(a.getString(R.string.smstype_inbox), adapter(a).getGroup(0).getTitle());
		
		View search = menu.findItem(R.id.menuitem_search).getActionView();
		((TextView) search.findViewById(com.actionbarsherlock.R.id.abs__search_src_text)).setText("ANNA");
		idle();
		assertEquals(2, adapter(a).getGroupCount());
		assertEquals(1, adapter(a).getChildrenCount(0));
		
		click(a, menu, R.id.menuitem_collapse);
		assertFalse(list(a).isGroupExpanded(0));
		click(a, menu, R.id.menuitem_expand);
		assertTrue(list(a).isGroupExpanded(1));
	}
	
	@Test
	public void selectAllDeletesAfterConfirmation()
	{
		SmsViewActivity a = open();
		Menu menu = menu(a);
		click(a, menu, R.id.menuitem_selectall);
		withText(a, a.getString(R.string.menuitem_delete_title)).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The confirmation dialog is up and nothing is deleted yet.
		assertEquals(3, smsCount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes within the 2 seconds later() runs, after which the provider and the
		// list are both empty.
		later();
		assertEquals(0, smsCount());
		assertEquals(0, adapter(a).getGroupCount());
	}
	
	@Test
	public void partlyCheckedGroupIsIndeterminateAndDeletesAtOnce()
	{
		SmsViewActivity a = open();
		// Checks one of the two messages in the contact's group, which leaves the group partly
		// checked.
		row(a, 1, 0).findViewById(R.id.smsCheck).performClick();
		idle();
		CustomCheckBox group = (CustomCheckBox) row(a, 1, -1).findViewById(R.id.groupCheck);
		boolean indeterminate = false;
		for (int state : group.getDrawableState())
			indeterminate |= state == R.attr.state_indeterminate;
		// A group with only some children checked shows the indeterminate state rather than
		// checked or unchecked.
		assertTrue(indeterminate);
		
		withText(a, a.getString(R.string.menuitem_delete_title)).performClick();
		// Deletion goes ahead without the confirmation dialog that select-all showed: 3 messages
		// minus the 1 checked leaves 2.
		later();
		assertEquals(2, smsCount());
		assertEquals(1, adapter(a).getChildrenCount(1));
	}
	
	@Test
	public void quickActionCalls()
	{
		SmsViewActivity a = open();
		row(a, 1, 0).findViewById(R.id.contactImageBk).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.actionCall).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call uses the row's number as a tel: URI.
		assertEquals("tel:5551234", call.getDataString());
	}
	
	/** long press on the row, then the context menu item */
	static void contextItem(Activity a, View row, int id)
	{
		// Robolectric shows the context menu as an AlertDialog; its list items are the MenuItems,
		// matched here by id.
		assertTrue(row.performLongClick());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id)
			{
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		// Reached only if no item in the context menu has the id.
		throw new AssertionError("no menu item " + id);
	}
	
	@Test
	public void contextMenuCopiesTextAndDeletesContact()
	{
		SmsViewActivity a = open();
		contextItem(a, row(a, 1, 0), R.id.menuitem_action_copysms);
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// Child 0 of the contact's group is the newer of its two messages, and that is the text
		// copied.
		assertEquals("reply to anna", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		contextItem(a, row(a, 1, 0), R.id.menuitem_action_deleteallsms);
		later();
		// Deleting all of the contact's messages removes 2 of the 3, leaving only the unknown
		// number's message and its group.
		assertEquals(1, smsCount());
		assertEquals(1, adapter(a).getGroupCount());
	}
	
	@Test
	public void contactScreenShowsThatNumber()
	{
		SmsViewActivity a = open();
		ExpandableListView list = list(a);
		View row = row(a, 1, 0);
		list.performItemClick(row, list.getPositionForView(row), 0);
		SmsContactActivity contact = next(a, SmsContactActivity.class);
		assertEquals("Anna", contact.getSupportActionBar().getTitle());
		ListView history = (ListView) contact.findViewById(R.id.listViewCallLog);
		assertEquals(2, history.getAdapter().getCount());
		// One of the contact's two messages has type 2, and the outgoing chart's drawn text reads
		// 1.
		assertEquals("1", ReflectionHelpers.getField(contact.findViewById(R.id.outgoing_doughnut_view), "mDrawText"));
	}
	
	@Test
	public void draftShowsThreadNumber()
	{
		// a draft has no address, only the thread of 5559999
		ContentValues values = new ContentValues();
		values.put("thread_id", 2);
		values.put("type", 3);
		// Dated after every other message, so the draft becomes row 0 of group 0.
		values.put("date", mNow + 1000);
		values.put("body", "draft text");
		Device.resolver().insert(Device.SMS_URI, values);
		SmsViewActivity a = open();
		assertEquals("draft text", ((TextView) row(a, 0, 0).findViewById(R.id.smsBody)).getText().toString());
		// The row shows the thread's number in place of a contact name.
		assertEquals("5559999", ((TextView) row(a, 0, 0).findViewById(R.id.contactName)).getText().toString());
	}
	
	static void later()
	{
		// Waits longer than idle(), so delayed refreshes and deletions have run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}
	
	@Test
	public void newSmsAndContactRefreshOpenScreens()
	{
		SmsViewActivity a = open();
		Device.addSms("5559999", 2, mNow + 1000, "answer");
		later();
		// The new message refreshes the open list: the unknown number's group now has 2 messages.
		assertEquals(2, adapter(a).getChildrenCount(0));
		View row = row(a, 0, 0);
		list(a).performItemClick(row, list(a).getPositionForView(row), 0);
		SmsContactActivity contact = next(a, SmsContactActivity.class);
		assertEquals("5559999", contact.getSupportActionBar().getTitle());
		Device.addContact("Bert", "5559999");
		later();
		// Adding a contact for the number renames both the group and the open contact screen's
		// title.
		assertEquals("Bert", adapter(a).getGroup(0).getTitle());
		assertEquals("Bert", contact.getSupportActionBar().getTitle());
		Device.addSms("5559999", 1, mNow + 2000, "again");
		later();
		// A further message from that number updates the contact screen's history from 2 entries
		// to 3.
		assertEquals(3, ((ListView) contact.findViewById(R.id.listViewCallLog)).getAdapter().getCount());
	}
}
