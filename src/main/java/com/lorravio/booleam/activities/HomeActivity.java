package com.lorravio.booleam.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.ViewPagerMainAdapter;
import com.lorravio.booleam.fragments.FragmentMenu;
import com.lorravio.booleam.fragments.FragmentMyPendings;
import com.lorravio.booleam.fragments.FragmentMyPolls;
import com.lorravio.booleam.fragments.FragmentMyResponses;
import com.lorravio.booleam.fragments.FragmentTrending;
import com.lorravio.booleam.interfaces.DeviceRegisterCallBack;
import com.lorravio.booleam.interfaces.UserGetPendingsCountCallBack;
import com.lorravio.booleam.tasks.DeviceRegisterAsyncTask;
import com.lorravio.booleam.tasks.UserGetPendingsCountAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

/**
 * Main screen after login: the five tabs of ViewPagerMainAdapter (trending, pendings, responses,
 * my polls, menu), with the action-bar tabs kept in step with the pager. Declared singleTop, so
 * the screens that come back here with CLEAR_TOP arrive through onNewIntent.
 */
public class HomeActivity extends SherlockFragmentActivity implements UserGetPendingsCountCallBack, DeviceRegisterCallBack {

	// Tab positions, in the order ViewPagerMainAdapter builds its pages
	public static final int TAB_TRENDING = 0;
	public static final int TAB_PENDINGS = 1;
	public static final int TAB_RESPONSES = 2;
	public static final int TAB_MYPOLLS = 3;
	public static final int TAB_MENU = 4;

	/**
	 * Action of the push broadcast; NotificationReceiver is registered for it in the manifest.
	 */
	public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private Activity mActivity;
	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private ViewPagerMainAdapter mAdapter;
	/**
	 * Last count from countUserPendings.php, shown on the pendings tab when above 0.
	 */
	private int pendingsCount = 0;

	/**
	 * Registered only while the screen is in front (onResume to onPause). A push that arrives then
	 * shows the "new pending" label on every tab and refreshes the count; NotificationReceiver
	 * still posts the notification as usual.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			newPending();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		final Bundle extras = getIntent().getExtras();

		// The stored locale (the language screen stores its choice before coming here) is
		// applied before setContentView.
		BooleamUtils.setLang(mActivity);

		setContentView(R.layout.activity_home);

		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ViewPagerMainAdapter(getSupportFragmentManager()) {
			// The pages just added are attached before the current one is made primary: a tab
			// starts its load there, and its task needs the fragment's activity.
			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				finishUpdate(container);
				super.setPrimaryItem(container, position, object);
			}
		};
		// All five pages stay alive, so the fragment hooks (NewPending, RefreshPending...) can be
		// called on any tab at any time.
		mViewPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
		mViewPager.setAdapter(mAdapter);

		ActionBar.TabListener tabListener = keepInStep(mActionBar, mViewPager);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mActionBar.addTab(mActionBar.newTab().setTabListener(tabListener));
		}
		setTabTexts();

		if (savedInstanceState == null) {
			// The pager builds its pages on the first layout, starting from the current one, and
			// FragmentMyPolls expects getFragments().get(1) to be the pendings tab. So the tab
			// asked for in the extras is selected only after that first layout, once the pages
			// were created in order 0..4.
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					handleExtras(extras, false);
				}
			});

			// Only a signed-in user has pendings and a device to register
			if (!BooleamUtils.getUser(mActivity).equals("empty")) {
				registerDevice();
				setNotifCount();
			}
		}
	}

	/**
	 * Keeps the action-bar tabs and the pager in step: a swipe selects the matching tab, and a tab
	 * selection (user or fragment calling setSelectedNavigationItem) moves the pager, with no
	 * smooth scroll so the page is in place at once. Returns the listener for the tabs.
	 */
	static ActionBar.TabListener keepInStep(final ActionBar actionBar, final ViewPager viewPager) {
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		return new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				viewPager.setCurrentItem(tab.getPosition(), false);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The language may have changed in the settings or the language screen meanwhile
		BooleamUtils.setLang(mActivity);
		setTabTexts();

		IntentFilter filter = new IntentFilter(PUSH_ACTION);
		filter.addCategory(getPackageName());
		registerReceiver(pushReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(pushReceiver);
	}

	/**
	 * Screens coming back with CLEAR_TOP (vote, results, language, notification) land here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleExtras(intent.getExtras(), true);
		setNotifCount();
	}

	/**
	 * Acts on the extras the screen is started or re-entered with (a new language is applied
	 * in onResume):
	 * tab "pendings": selects the pendings tab; with voted "1" and idPoll the voted poll is
	 * removed from the list, otherwise (report, notification) the list is reloaded;
	 * tab "trending": selects the trending tab; with voted "2" the list is reloaded.
	 * A fresh screen loads its lists when the tab shows, so only the tab is selected then.
	 */
	private void handleExtras(Bundle extras, boolean reentered) {
		if (extras == null)
			return;

		String tab = extras.getString("tab");
		String voted = extras.getString("voted");
		String idPoll = extras.getString("idPoll");

		if ("pendings".equals(tab)) {
			mActionBar.setSelectedNavigationItem(TAB_PENDINGS);
			FragmentMyPendings pendings = (FragmentMyPendings) getTabFragment(TAB_PENDINGS);
			if (reentered && pendings != null) {
				if ("1".equals(voted) && idPoll != null) {
					try {
						pendings.RefreshPending(idPoll);
					} catch (NullPointerException e) {
						// The list was never loaded; selecting the tab loads it.
						Log.i("HomeActivity", "Pendings not loaded yet");
					}
				} else {
					pendings.RefreshPending();
				}
			}
		} else if ("trending".equals(tab)) {
			// The trending tab reloads each time it becomes visible, so only an already visible
			// tab needs the refresh.
			boolean wasShown = mViewPager.getCurrentItem() == TAB_TRENDING;
			mActionBar.setSelectedNavigationItem(TAB_TRENDING);
			FragmentTrending trending = (FragmentTrending) getTabFragment(TAB_TRENDING);
			if (reentered && wasShown && "2".equals(voted) && trending != null) {
				trending.RefreshTrending(idPoll);
			}
		}
	}

	/**
	 * The fragment the pager keeps for that position, or null while it is not created yet.
	 * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
	 */
	private Fragment getTabFragment(int position) {
		return getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + position);
	}

	private boolean hasView(Fragment fragment) {
		return fragment != null && fragment.getView() != null;
	}

	/**
	 * A new pending poll arrived: every tab shows its floating label, and the count is asked
	 * again.
	 */
	public void newPending() {
		FragmentTrending trending = (FragmentTrending) getTabFragment(TAB_TRENDING);
		if (hasView(trending))
			trending.NewPending();
		FragmentMyPendings pendings = (FragmentMyPendings) getTabFragment(TAB_PENDINGS);
		if (hasView(pendings))
			pendings.NewPending();
		FragmentMyResponses responses = (FragmentMyResponses) getTabFragment(TAB_RESPONSES);
		if (hasView(responses))
			responses.NewPending();
		FragmentMyPolls myPolls = (FragmentMyPolls) getTabFragment(TAB_MYPOLLS);
		if (hasView(myPolls))
			myPolls.NewPending();
		FragmentMenu menu = (FragmentMenu) getTabFragment(TAB_MENU);
		if (hasView(menu))
			menu.NewPending();

		setNotifCount();
	}

	/**
	 * Asks countUserPendings.php for the number of pending polls; the answer goes to the
	 * pendings tab text. Called by FragmentMyPendings after a delete.
	 */
	public void setNotifCount() {
		UserGetPendingsCountAsyncTask task = new UserGetPendingsCountAsyncTask(mActivity, this);
		// The thread pool keeps this request from waiting behind the tabs' list loads
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@Override
	public void onUserGetPendingsTaskComplete(JSONObject response) {
		// A failed request leaves the tab as it is; the count is only a hint.
		if (response == null) {
			Log.e("HomeActivity", "countUserPendings: no response");
			return;
		}
		// {"result": "1", "count": "<n>"}
		String count = response.optString("count", "");
		try {
			pendingsCount = Integer.parseInt(count.trim());
		} catch (NumberFormatException e) {
			Log.e("HomeActivity", "countUserPendings: " + response.toString());
			return;
		}
		setTabTexts();
	}

	/**
	 * Sends the push registration id to saveDevice.php. mActivity is passed as an Activity: the
	 * task's Context constructor would leave it without one.
	 */
	private void registerDevice() {
		DeviceRegisterAsyncTask task = new DeviceRegisterAsyncTask(mActivity, this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@Override
	public void onDeviceRegisterTaskComplete(JSONObject response) {
		// Nothing to show; the result is only logged.
		if (response != null)
			Log.i("saveDevice", response.toString());
		else
			Log.e("saveDevice", "no response");
	}

	/**
	 * Tab texts from the current resources; the pendings tab shows the count when there is one.
	 */
	private void setTabTexts() {
		if (mActionBar == null || mActionBar.getTabCount() < TAB_MENU + 1)
			return;
		mActionBar.getTabAt(TAB_TRENDING).setText(getResources().getString(R.string.MostPopulars));
		String pendingsText = getResources().getString(R.string.PendingsPolls);
		if (pendingsCount > 0)
			pendingsText = pendingsText + " (" + pendingsCount + ")";
		mActionBar.getTabAt(TAB_PENDINGS).setText(pendingsText);
		mActionBar.getTabAt(TAB_RESPONSES).setText(getResources().getString(R.string.MyResponses));
		mActionBar.getTabAt(TAB_MYPOLLS).setText(getResources().getString(R.string.MyPolls));
		mActionBar.getTabAt(TAB_MENU).setText(getResources().getString(R.string.TabMenu));
	}
}
