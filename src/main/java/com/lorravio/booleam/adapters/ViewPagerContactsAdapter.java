/*
 * Supplies the two pages of the contacts pager: position 0 gets a new FragmentContacts, position 1
 * a new FragmentGroups, and any other position gets null.
 */
package com.lorravio.booleam.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorravio.booleam.fragments.FragmentContacts;
import com.lorravio.booleam.fragments.FragmentGroups;

public class ViewPagerContactsAdapter extends FragmentPagerAdapter {
	final int PAGE_COUNT = 2;

	public ViewPagerContactsAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter first looks for a page's fragment already held by the
		// FragmentManager, so a new instance is built here only when none exists yet.
		switch (position) {

		case 0:
			return new FragmentContacts();
		case 1:
			return new FragmentGroups();
		
		}
		return null;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
