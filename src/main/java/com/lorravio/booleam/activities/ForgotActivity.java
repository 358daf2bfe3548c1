package com.lorravio.booleam.activities;

import com.lorravio.booleam.R;

/**
 * Forgot password help text, opened from LoginActivity.forgotPassword. No extras, no backend call;
 * a page of text like the terms of use.
 */
public class ForgotActivity extends TermsActivity {

	@Override
	protected int getLayout() {
		return R.layout.activity_forgot;
	}
}
