/*
 * Supplies the five pages of the main pager: trending, pendings, responses, own polls and the
 * menu, in that position order, with null for any position outside 0 to 4.
 */
package com.lorravio.booleam.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorravio.booleam.fragments.FragmentMenu;
import com.lorravio.booleam.fragments.FragmentMyPendings;
import com.lorravio.booleam.fragments.FragmentMyPolls;
import com.lorravio.booleam.fragments.FragmentMyResponses;
import com.lorravio.booleam.fragments.FragmentTrending;

public class ViewPagerMainAdapter extends FragmentPagerAdapter {
	/**
	 * Keep this equal to the number of cases in getItem: the pager asks for every position below
	 * this count.
	 */
	final int PAGE_COUNT = 5;

	public ViewPagerMainAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {

		// These positions are the page indices used elsewhere, for example index 1 is the pendings
		// page.
		case 0:
			return new FragmentTrending();
		case 1:
			return new FragmentMyPendings();
		case 2:
			return new FragmentMyResponses();
		case 3:
			return new FragmentMyPolls();
		case 4:
			return new FragmentMenu();
		}
		return null;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

}
