/*
 * Shows the settings preference screen backed by the "CommonPrefs" file and applies a language
 * change as soon as the locale preference is edited. The change listener sets the default Locale
 * and the resource configuration and stores the chosen code with its numeric idLang. It then calls
 * restartActivity so the screen redraws in the new language. onStart and onStop report the
 * activity to EasyTracker.
 */
package com.lorravio.booleam.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class UserSettingsActivity extends SherlockPreferenceActivity {
	
	ActionBar actionBar;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.action_settings);
		
		// Must come before addPreferencesFromResource so the screen reads and writes "CommonPrefs"
		// instead of the default preferences file.
		getPreferenceManager().setSharedPreferencesName("CommonPrefs");
        addPreferencesFromResource(R.xml.preferences);
        
        Preference localePref = findPreference("locale");
        localePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
            	
                String myLocaleAux = (String)newValue;
    			Locale myLocale = new Locale(myLocaleAux);
    			Locale.setDefault(myLocale);
    			Configuration config = new Configuration();
    			config.locale = myLocale;
    			// Updating the base context resources makes strings loaded after the restart use
    			// the chosen language.
    			getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    			
    			// Same file as the preference screen, so idLang is stored beside the locale it
    			// matches.
    			SharedPreferences sharedPreferences = getSharedPreferences("CommonPrefs",MODE_PRIVATE);
            	
    			// Codes map to idLang as en 1, es 2, fr 3, de 4, pt 5 and it 6; any other value
    			// still changes the Locale but stores neither key here.
    			if (myLocaleAux.equals("en")){
				    SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("locale", "en");
					editor.putString("idLang", "1");
				    editor.commit();
            	}else if(myLocaleAux.equals("es")){
            		 SharedPreferences.Editor editor = sharedPreferences.edit();
					 editor.putString("locale", "es");
					 editor.putString("idLang", "2");
					 editor.commit();
            	}else if(myLocaleAux.equals("fr")){
            		 SharedPreferences.Editor editor = sharedPreferences.edit();
					 editor.putString("locale", "fr");
					 editor.putString("idLang", "3");
					 editor.commit();
            	}else if(myLocaleAux.equals("de")){
            		 SharedPreferences.Editor editor = sharedPreferences.edit();
    				 editor.putString("locale", "de");
    				 editor.putString("idLang", "4");
    				 editor.commit();
            	}else if(myLocaleAux.equals("pt")){
            		 SharedPreferences.Editor editor = sharedPreferences.edit();
    				 editor.putString("locale", "pt");
    				 editor.putString("idLang", "5");
    				 editor.commit();
            	}else if(myLocaleAux.equals("it")){
            		 SharedPreferences.Editor editor = sharedPreferences.edit();
    				 editor.putString("locale", "it");
    				 editor.putString("idLang", "6");
    				 editor.commit();
            	}
    			
                restartActivity();

                // Returning true lets the preference framework also save the new value itself.
                return true;
            }
        });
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
	
	public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        // Every item, the home/up button included, triggers back before the default handling.
        return super.onOptionsItemSelected(item);
    }
	
	@SuppressLint("NewApi")
	private void restartActivity(){
		// From Honeycomb, recreate() rebuilds in place; older versions finish and start a fresh
		// copy, with transitions and animation turned off so the swap is not animated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   recreate();
		} else {
		   Intent intent = new Intent(this,UserSettingsActivity.class);
		   overridePendingTransition(0, 0);
		   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		   finish();
		   overridePendingTransition(0, 0);
		   startActivity(intent);
		}
	}

}
