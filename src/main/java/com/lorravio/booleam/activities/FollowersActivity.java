/*
 * Shows the contacts screen as a two-page ViewPager filled by ViewPagerContactsAdapter. Its two
 * action-bar tabs are tied to the pager through HomeActivity.keepInStep, so a swipe selects the
 * matching tab and a tab moves the pager. The stored locale is applied before the layout is
 * inflated, and analytics tracking follows the activity's start and stop.
 */
package com.lorravio.booleam.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.ViewPagerContactsAdapter;
import com.lorravio.booleam.util.BooleamUtils;

/**
 * Contacts screen: the two tabs of ViewPagerContactsAdapter, followers (FragmentContacts) and
 * groups (FragmentGroups), with the action-bar tabs kept in step with the pager.
 */
public class FollowersActivity extends SherlockFragmentActivity {

	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private ViewPagerContactsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored locale is applied before setContentView
		BooleamUtils.setLang(this);

		setContentView(R.layout.activity_followers);

		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ViewPagerContactsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		// keepInStep installs the pager's page-change listener itself, so it runs after
		// setAdapter. The tabs are added in the order Followers then Groups, and each tab's
		// position is used as the page index, so this order must match the adapter's page order.
		ActionBar.TabListener tabListener = HomeActivity.keepInStep(mActionBar, mViewPager);
		mActionBar.addTab(mActionBar.newTab().setText(getResources().getString(R.string.Followers)).setTabListener(tabListener));
		mActionBar.addTab(mActionBar.newTab().setText(getResources().getString(R.string.Groups)).setTabListener(tabListener));
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
