package com.lorravio.booleam.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorravio.booleam.R;
import com.lorravio.booleam.util.BooleamUtils;

/**
 * Terms of use, opened from RegisterActivity.callTerms. No extras.
 */
public class TermsActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Select the language.
		BooleamUtils.setLang(this);

		setContentView(getLayout());

		// Actionbar adjust.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
	}

	/**
	 * The page of text this screen shows; its title is the manifest's label.
	 */
	protected int getLayout() {
		return R.layout.activity_terms;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
