package com.lorravio.booleam.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.ViewPagerContactsAdapter;

import java.util.Locale;

/**
 * Contacts screen: the two tabs of ViewPagerContactsAdapter, followers (FragmentContacts) and
 * groups (FragmentGroups), with the action-bar tabs kept in step with the pager.
 */
public class FollowersActivity extends SherlockFragmentActivity {

	// Tab positions, in the order ViewPagerContactsAdapter builds its pages
	public static final int TAB_FOLLOWERS = 0;
	public static final int TAB_GROUPS = 1;

	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private ViewPagerContactsAdapter mAdapter;
	private Locale myLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored locale is applied before setContentView
		setLang();

		setContentView(R.layout.activity_followers);

		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ViewPagerContactsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		// A swipe selects the matching tab
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mActionBar.setSelectedNavigationItem(position);
			}
		});

		// A tab selection moves the pager, without smooth scroll
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition(), false);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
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

	/**
	 * A new group comes back here (FragmentGroups starts NewGroupActivity for result). Fragments
	 * that started the request get it from super (the support library keeps the fragment index in
	 * the upper 16 bits of the request code); a request started by the activity itself is handed
	 * to both tabs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode >> 16) == 0) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + mViewPager.getId() + ":" + i);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Applies the stored locale; with none stored the device language is kept.
	 */
	public void setLang() {
		SharedPreferences languagePref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
		String lang = languagePref.getString("locale", "");
		if (!lang.equalsIgnoreCase("")) {
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
