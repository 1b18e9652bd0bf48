package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.exception.PushSendFailedException;
import com.calnerio.scadaalarm.exception.SaveException;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.CustomerContent;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.rcvr.GcmBroadcastReceiver;

import java.util.List;

/**
 * Main screen with a navigation drawer. Drawer items either swap a tagged list fragment into
 * content_frame or run an action: settings, feedback, test push or sign out. When detail_container
 * exists in the layout, details are shown beside the list.
 */
public class MainActivity extends MyActivityBase
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private static final String TAG = "MainActivity";
	public static final String PROPERTY_REG_ID = "registration_id";

	// Tags for fragments. These need to be unique so that a new
	// fragment does not replace the original.
	private static final String TAG_ALARM_LIST_FRAGMENT = "TAG_ALARM_LIST_FRAGMENT";
	private static final String TAG_LOG_EVENT_FRAGMENT = "TAG_LOG_EVENT_FRAGMENT";
	private static final String TAG_CURRENT_VALUES_FRAGMENT = "TAG_CURRENT_VALUES_FRAGMENT";
	private static final String TAG_FAV_FRAGMENT = "TAG_FAV_FRAGMENT";
	private static final String TAG_ALARM_DEF_FRAGMENT = "TAG_ALARM_DEF_FRAGMENT";
	private static final String TAG_USER_GROUPS_FRAGMENT = "TAG_USER_GROUPS_FRAGMENT";
	private static final String TAG_TAG_GROUP_FRAGMENT = "TAG_TAG_GROUP_FRAGMENT";
	private static final String TAG_SERVERS_FRAGMENT = "TAG_SERVERS_FRAGMENT";
	private static final String TAG_DATASOURCES_FRAGMENT = "TAG_DATASOURCES_FRAGMENT";
	private static final String TAG_USERS_FRAGMENT = "TAG_USERS_FRAGMENT";

	private static final String STATE_ACTION_BAR_TITLE		= "state_action_bar_title";
	private static final String STATE_ACTION_BAR_SUB_TITLE	= "state_action_bar_sub_title";
	private static final String STATE_ACTION_BAR_NAV_TITLE	= "state_action_bar_nav_title";

	/**
	 * References to the open confirmation dialogs so they can be
	 * dismissed in onPause().
	 */
	private AlertDialog			mConfirmLogoutDlg;
	private AlertDialog			mConfirmSendNotificationDlg;

	private Toolbar				mToolbar;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /** 
     * The title for the current navigation drawer item.
     */
	private String mCurrentNavTitle;

	/**
	 * Stores the title as mCurrentNavTitle so onCreateOptionsMenu can restore it once the drawer
	 * closes. Nothing is stored or shown when there is no action bar. Callers must pass a String,
	 * because the cast fails on any other CharSequence.
	 */
	@Override
	public void setTitle(CharSequence title) {
		Log.d(TAG, "setTitle = " + title);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			mCurrentNavTitle = (String) title;
			ab.setTitle(title);
		}
	}

	@Override
	public void setTitle(int resid) {
		String title = getResources().getString(resid);
		setTitle(title);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_main_navigation);

        setupActionBar();

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Restore the action bar titles, e.g. after an orientation change.
        if (savedInstanceState != null) {
			// Each key falls back to "" when the saved state lacks it.
			mCurrentNavTitle = savedInstanceState.getString(STATE_ACTION_BAR_NAV_TITLE, "");  
			String title = savedInstanceState.getString(STATE_ACTION_BAR_TITLE, "");
			String subTitle = savedInstanceState.getString(STATE_ACTION_BAR_SUB_TITLE, "");

			// The action bar exists here because setupActionBar() has already set the toolbar.
			// Its title is set directly, so the restored nav title stays for when the drawer closes.
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setSubtitle(subTitle);
        }

        // If the detail_container view is present, then the
        // activity should be in two-pane mode, else in single-pane mode.
        GlobalSettings.getInstance().setIsTwoPane(findViewById(R.id.detail_container) != null);

		// Runs only on first creation. After a recreation the fragment manager restores the
		// existing fragments, and repeating these replaces would discard them and send UPDATE_ALL
		// again.
		if (savedInstanceState == null) {
			Log.d(TAG, "User is logged in so we will send an intent to UPDATE_ALL.");
			Intent intent = new Intent();
			intent.setAction(GcmBroadcastReceiver.UPDATE_ALL);
			sendBroadcast(intent);
			// Show the first navigation drawer item.
			onNavigationDrawerItemSelected(0);
			if (GlobalSettings.getInstance().isTwoPane()) {
				// If there is a details container, we are in two-pane mode, so put an alarm
				// icon in the details area.
				Fragment fragment = EmptyFragment.newInstance(getString(R.string
								.select_an_alarm_to_see_details),
						R.drawable.ic_action_bell_bg);
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.detail_container, fragment)
						.commit();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// Both branches report the menu as shown. Nothing is inflated here.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			Log.d(TAG, "onCreateOptionsMenu setTitle");
			// If the drawer is not showing, restore the title of the
			// current screen. Otherwise, let the drawer decide what to
			// show in the action bar.
			setTitle(mCurrentNavTitle);
			result = true;
		}
		else {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		// The dialogs are dismissed here so they do not outlive the activity's window. Both fields
		// keep their references after dismissal, so dismiss() may run on dialogs that are already
		// closed.
		if (mConfirmLogoutDlg != null) {
			mConfirmLogoutDlg.dismiss();
		}
		if (mConfirmSendNotificationDlg != null) {
			mConfirmSendNotificationDlg.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		ActionBar bar = getSupportActionBar();
		// getTitle() may be null; a null title is saved and later read back as null rather than
		// the "" default.
		String title = (String) bar.getTitle();
		outState.putString(STATE_ACTION_BAR_TITLE, title);
		outState.putString(STATE_ACTION_BAR_NAV_TITLE, mCurrentNavTitle);
		outState.putString(STATE_ACTION_BAR_SUB_TITLE, (String) bar.getSubtitle());
	}

	/**
	 * Asks the user to confirm, then logs the user out and finishes the
	 * main activity.
	 */
	private void logoutAndFinish() {
		// The activity finishes only if both logout steps succeed. On SaveException the user stays
		// signed in on this screen and sees a toast.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.msg_logout_verify)
				.setTitle(R.string.app_name);

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							LogEventContent.userLoggedOut();
							ContentFactory.getUserContent().logout();
							finish();
						} catch (SaveException e) {
							e.printStackTrace();
							String msg = getResources().getString(R.string.failed_to_logout);
							Toast.makeText(MainActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);

		mConfirmLogoutDlg = builder.create();
		mConfirmLogoutDlg.show();
	}

	/**
	 * If a fragment with the tag of the selected item already exists
	 * it is reused, otherwise a new one is created.
	 * 
	 * @param position
	 *            The list position in the navigation drawer item list.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// position must be a valid index into nav_list. Items are matched by their display text,
		// so each nav_list entry must equal one of the nav_* strings exactly. An entry that
		// matches none of them does nothing.
		String[] nav_list = getResources().getStringArray(R.array.nav_list);
		String nav_selected = nav_list[position];

		Fragment fragment = null;
		String tag = "";

		/**
		 * Because some options take the user out of this activity or only
		 * show a dialog, we do not start a new fragment here for every possible
		 * selection. Mostly just swapping nav drawer fragments to populate
		 * the right hand screen.
		 */
		if (nav_selected.equals(getString(R.string.nav_all_alarms))) {
			tag = TAG_ALARM_LIST_FRAGMENT;
			fragment = getAlarmListFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_log_history))) {
			tag = TAG_LOG_EVENT_FRAGMENT;
			fragment = getLogEventsListFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_current_values))) {
			tag = TAG_CURRENT_VALUES_FRAGMENT;
			fragment = getCurrentValueListFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_favorites))) {
			tag = TAG_FAV_FRAGMENT;
			fragment = getFavoritesListFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_alarm_definitions))) {
			tag = TAG_ALARM_DEF_FRAGMENT;
			fragment = getAlarmDefinitionsFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_user_groups))) {
			tag = TAG_USER_GROUPS_FRAGMENT;
			fragment = getUserGroupsFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_tag_groups))) {
			tag = TAG_TAG_GROUP_FRAGMENT;
			fragment = getTagGroupFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_servers))) {
			tag = TAG_SERVERS_FRAGMENT;
			fragment = getServersFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_datasources))) {
			tag = TAG_DATASOURCES_FRAGMENT;
			fragment = getDatasourcesFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_users))) {
			tag = TAG_USERS_FRAGMENT;
			fragment = getUsersFragment();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_settings))) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_send_feedback))) {
			sendFeedback();
		}
		else if(nav_selected.equals(getResources().getString(R.string.nav_send_test_notification))){
			sendTestPushToEveryone();
		}
		else if (nav_selected.equals(getResources().getString(R.string.nav_sign_out))) {
			logoutAndFinish();
		}

		// Only items that produce a fragment change mCurrentNavTitle. Settings, feedback, test
		// notification and sign out leave the current screen and title unchanged.
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			// Replace the current content fragment, tagged so it can be
			// found again later.
			trans.replace(R.id.content_frame, fragment, tag);
			trans.commit();

			mCurrentNavTitle = nav_selected;
		}
	}

	/**
	 * Asks for confirmation, then sends a test alarm push whose text is the test_alarm_sent_by
	 * string followed directly by the current user's name. A PushSendFailedException only shows a
	 * toast. A current user is assumed to exist.
	 */
	private void sendTestPushToEveryone() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(R.string.send_test_nofification_to_all_users)
				.setTitle(R.string.app_name);

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						String msg = getString(R.string.test_alarm_sent_by) + ContentFactory.getUserContent().getCurrentUser().getUsername();
						try {
							ContentFactory.getTagnameContent().sendTestAlarmPush(msg);
							Toast.makeText(MainActivity.this, R.string.notification_sent_to_everyone, Toast.LENGTH_LONG).show();
						} catch (PushSendFailedException e) {
							e.printStackTrace();
							Toast.makeText(MainActivity.this, R.string.failed_to_send_test_notification, Toast.LENGTH_LONG).show();
						}


					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);

		mConfirmSendNotificationDlg = builder.create();
		mConfirmSendNotificationDlg.show();
	}

	/**
	 * Builds a plain-text email body: one line each for customer, user and client version, then
	 * one line per server in the form "<server>: host, v version". The issue_description_colon
	 * prompt comes last.
	 */
	private void sendFeedback() {
		String[] addresses = { getString(R.string.scadapush_email) };
		StringBuilder body = new StringBuilder();

		String un = ContentFactory.getUserContent().getCurrentUser().getUsername();
		body.append(getString(R.string.customer) + ": " + CustomerContent.getCustomer().getName() + "\n");
		body.append(getString(R.string.sent_by_user) + ": " + un + "\n");
		body.append(getString(R.string.client_version) + ": 3.0.3\n");

		List<Server> servers = ContentFactory.getServerContent().toList();
		for (Server s : servers) {
			body.append(getString(R.string.server) + ": " + s.getHostName() + ", v " + s.getServerCodeVersion() +"\n");
		}
		body.append(getString(R.string.issue_description_colon));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.scadapush_feedback));
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		// The chooser lets the user pick which app sends the message.
		startActivity(Intent.createChooser(intent, "Send Email"));
	}

	/**
	 * @return the retained fragment for the Users list (if it exists),
	 * 		   or a newly created fragment.
	 */
	@NonNull
	private Fragment getUsersFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USERS_FRAGMENT);
		if (fragment == null) {
			fragment = UserListFragment.newInstance(
					getString(R.string.nav_users), null, true);
		}
		return fragment;
	}

	/**
	 * @return  the retained fragment for the Datasources list (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getDatasourcesFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DATASOURCES_FRAGMENT);
		if (fragment == null) {
			fragment = DatasourceListFragment.newInstance(
					getString(R.string.nav_datasources));
		}
		return fragment;
	}

	/**
	 * @return  the retained fragment for the Server list (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getServersFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SERVERS_FRAGMENT);
		if (fragment == null) {
			fragment = ServerListFragment.newInstance(
					getString(R.string.nav_servers));
		}
		return fragment;
	}

	/**
	 * @return  the retained fragment for the Tag Group list (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getTagGroupFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_TAG_GROUP_FRAGMENT);
		if (fragment == null) {
			fragment = TagGroupListFragment.newInstance(
					getString(R.string.nav_tag_groups), null, true);
		}
		return fragment;
	}

	/**
	 * @return  the retained fragment for the AlarmDefinitions list (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getAlarmDefinitionsFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ALARM_DEF_FRAGMENT);
		if (fragment == null) {
			// Built with an arguments Bundle instead of a newInstance factory; only the action bar
			// title is passed.
			fragment = new AlarmDefinitionListFragment();
			Bundle args = new Bundle();
			args.putString(MyListFragment.ARG_TITLE,
					getString(R.string.nav_alarm_definitions));
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Return the retained fragment for the favorite values list (if it exists),
	 * or a newly created fragment.
	 *
	 * @return  the retained fragment for the Favorites list (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getFavoritesListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FAV_FRAGMENT);
		if (fragment == null) {
			// Favorites and current values share CurrentValueListFragment. The boolean argument
			// and the separate tags keep them as distinct instances.
			fragment = CurrentValueListFragment.newInstance(
					getString(R.string.nav_favorites), true, null);
		}
		return fragment;
	}

	/**
	 * Return the retained fragment for the list of current values (if it exists),
	 * or a newly created fragment.
	 *
	 * @return  the fragment for the list of current values (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getCurrentValueListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_VALUES_FRAGMENT);
		if (fragment == null) {
			fragment = CurrentValueListFragment.newInstance(
					getString(R.string.nav_current_values), false, null);
		}
		return fragment;
	}

	/**
	 * Return the retained fragment for the list of log events (if it exists),
	 * or a newly created fragment.
	 *
	 * @return  the fragment for the list of log events (if it exists),
	 * 			or a newly created fragment.
	 */
	@NonNull
	private Fragment getLogEventsListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LOG_EVENT_FRAGMENT);
		if (fragment == null) {
			// Passes its own tag so the fragment receives the same tag it is registered under.
			fragment = LogEventListFragment.newInstance(
					getString(R.string.nav_log_history), TAG_LOG_EVENT_FRAGMENT);
		}
		return fragment;
	}

	/**
	 * Return an existing alarm list fragment, if one is found by its tag.
	 * Otherwise create a new alarm list fragment.
	 *
	 * @return the fragment for the alarm list.
	 */
	@NonNull
	private Fragment getAlarmListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ALARM_LIST_FRAGMENT);
		if (fragment == null) {
			fragment = AlarmListFragment.newInstance(getString(R.string.nav_all_alarms));
		}
		return fragment;
	}

	/**
	 * Return an existing retained user group list fragment, if one exists. Otherwise create
	 * and return a new user group list fragment.
	 *
	 * @return the fragment for the user group list.
	 */
	@NonNull
	private Fragment getUserGroupsFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_GROUPS_FRAGMENT);
		if (fragment == null) {
			fragment = UserGroupListFragment.newInstance(getString(R.string.nav_user_groups));
		}
		return fragment;
	}

	/**
	 * Must run before any setTitle call, since setTitle ignores titles while no action bar is set.
	 */
	private void setupActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show a Home button in the toolbar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}
	
}
