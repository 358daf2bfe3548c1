package com.lorravio.booleam.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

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

		setContentView(R.layout.activity_terms);

		// Actionbar adjust.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
		setTitle(getString(R.string.TermsOfUse));

		TextView text = (TextView) findViewById(R.id.textTermsBody);
		text.setText(getString(R.string.terms_text));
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
