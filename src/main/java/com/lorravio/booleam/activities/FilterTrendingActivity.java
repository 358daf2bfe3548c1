/*
 * Lets the user pick a category and a country as a filter, then hands the choice back to the
 * calling activity. On creation the category label is filled from shared preferences, and a
 * server-fetched country list fills the country label. Tapping the category label fetches
 * categories again and shows them in a single-choice dialog, while tapping the country label
 * reuses the list fetched at start. Picks are held in fields until OK writes them to the
 * CommonPrefs preferences and returns them as intent extras with RESULT_OK; Cancel, or OK with
 * nothing picked, returns RESULT_CANCELED.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.Countries;
import com.lorravio.booleam.R;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.models.Country;
import com.lorravio.booleam.tasks.GetCategoriesAsyncTask;
import com.lorravio.booleam.tasks.GetCountriesAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public class FilterTrendingActivity extends SherlockActivity implements View.OnClickListener{

    private Button mCancel;
    private Button mOk;
    private TextView mTextCategory;
    private TextView mTextCountry;
    private Activity mActivity;

    /**
     * Name and id of the category picked in the dialog; the id stays null until a pick, and
     * okClicked uses that null to tell whether the category changed.
     */
    private String mCategory;
    private String mIdCategory = null;
    /**
     * Name and string id of the picked country, with the same null-until-picked rule as the
     * category pair above.
     */
    private String mCountry;
    private String mIdCountry = null;

    /**
     * Country names and the matching Country objects, filled in the same order by the fetch in
     * setDefaultValues so that a dialog index selects the right Country; both stay null until that
     * fetch succeeds.
     */
    CharSequence[] itemsCountries;
    List<Country> countries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BooleamUtils.setLang(this);

        setContentView(R.layout.activity_filter_trending);

        // Hides the stock action bar parts so the custom two-button view set below fills the bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View view = getLayoutInflater().inflate(R.layout.action_bar_two_buttons, null);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, lp);
        mActivity = this;

        // Cancel and OK live in the inflated action bar view, so they are looked up there, while
        // the two labels come from the activity layout.
        mCancel = (Button) view.findViewById(R.id.actionBarCancelButton);
        mOk = (Button) view.findViewById(R.id.actionBarOkButton);
        mTextCategory = (TextView) findViewById(R.id.EditTextFilterCategory);
        mTextCountry = (TextView) findViewById(R.id.EditTextFilterCountry);

        // This activity is the single listener for all four views; onClick tells them apart by
        // view id.
        mCancel.setOnClickListener(this);
        mOk.setOnClickListener(this);
        mTextCategory.setOnClickListener(this);
        mTextCountry.setOnClickListener(this);

        setDefaultValues();
    }

    /**
     * Shows the saved category name at once, then fetches countries asynchronously to fill the
     * country list and label; the country dialog relies on the fields this fetch sets.
     */
    private void setDefaultValues() {

        SharedPreferences sharedPref = getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE);

        mTextCategory.setText(sharedPref.getString("Category", "All"));
        new GetCountriesAsyncTask(this) {
            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null) {
                    try {
                        Gson gson=new Gson();
                        Countries objs = gson.fromJson(json.toString(), Countries.class);
                        countries= objs.getCountries();

                        itemsCountries = new CharSequence[countries.size()];

                        boolean[] states = new boolean[countries.size()];

                        ListIterator<Country> itc = countries.listIterator();
                        int i = 0;
                        // The stored value is a country id, or "All" when none was saved; the loop
                        // swaps it for the matching country's name, so a saved "7" with a country
                        // of id "7" named "Chile" shows "Chile", and with no match the raw stored
                        // value stays on the label.
                        String mDefaultCountry = sharedPref.getString("idCountry", "All");
                        while (itc.hasNext()) {
                            Country cn = itc.next();
                            itemsCountries[i] = cn.getName();
                            states[i] = false;
                            if(mDefaultCountry.equalsIgnoreCase(cn.getId()))
                                mDefaultCountry = cn.getName();
                            // The label is set on each pass, so it ends up showing whatever
                            // mDefaultCountry holds after the last country; an empty list leaves
                            // the label as it was.
                            mTextCountry.setText(mDefaultCountry);
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a reply without the country list leaves nothing to pick
                        Toast.makeText(mActivity, mActivity.getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null reply is treated as a network failure: the dialog's button finishes
                    // the activity and calls System.exit(0), which ends the whole process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(mActivity.getString(R.string.networkError));
                    builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FilterTrendingActivity.this.finish();
                            System.exit(0);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarCancelButton:
                cancelClicked();
                break;
            case R.id.actionBarOkButton:
                okClicked();
                break;
            case R.id.EditTextFilterCategory:
                // Categories are fetched again on every tap of the category label, unlike the
                // countries, which are loaded once at start.
                new GetCategoriesAsyncTask(this) {
                    @Override
                    protected void onPostExecute(JSONObject json) {
                        if (json != null) {
                            try {
                                Gson gson=new Gson();
                                Categories objs = gson.fromJson(json.toString(), Categories.class);
                                final List<Category> categories = objs.getCategories();
                                // A local "All" entry with id 999 is put first, so picking the top
                                // row sets mIdCategory to "999", and every server category moves
                                // down one index.
                                Category mAll = new Category(999,"All");
                                categories.add(0,mAll);
                                CharSequence[] items = new CharSequence[categories.size()];

                                boolean[] states = new boolean[categories.size()];

                                ListIterator<Category> itr = categories.listIterator();
                                int i = 0;

                                while (itr.hasNext()) {
                                    Category category = itr.next();
                                    items[i] = category.getName();
                                    states[i] = false;
                                    i++;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                builder.setTitle(getResources().getString(R.string.categories));
                                // Passing -1 opens the dialog with no row checked; the which index
                                // lines up with categories because items was built from that same
                                // list in order.
                                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mCategory = categories.get(which).getName();
                                        mTextCategory.setText(mCategory);
                                        // The numeric id is kept as a string so it can go directly
                                        // into the preferences and the result intent.
                                        mIdCategory = Integer.toString(categories.get(which).getId());
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();


                            } catch (Exception e) {
                                // A parse failure is only printed; no dialog appears and any
                                // earlier pick stays in place.
                                e.printStackTrace();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage(mActivity.getString(R.string.networkError));
                            builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FilterTrendingActivity.this.finish();
                                    System.exit(0);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }.execute();

                break;
            case R.id.EditTextFilterCountry:

                // Uses the names and list from the startup fetch; a pick here updates only the
                // fields and label until OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setTitle(getResources().getString(R.string.Countries));
                builder.setSingleChoiceItems(itemsCountries, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mCountry = countries.get(which).getName();
                        mTextCountry.setText(mCountry);
                        mIdCountry = countries.get(which).getId();
                        dialog.dismiss();
                    }
                });

                builder.create().show();


                break;
        }
    }

    /**
     * Saves each picked value to CommonPrefs and puts its id in the result; a value is written
     * only if its dialog was used since this activity opened, so an untouched filter keeps its
     * stored setting.
     */
    private void okClicked() {
        boolean changed = false;

        Intent i = new Intent();
        if (mIdCategory != null){
            i.putExtra("categoryId", mIdCategory);

            SharedPreferences sharedPref = mActivity.getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("idCategory", mIdCategory);
            editor.putString("Category", mCategory);
            // commit writes synchronously, so the new values are stored before the result is
            // delivered to the caller.
            editor.commit();
            changed = true;
        }
        if (mIdCountry != null){
            i.putExtra("countryId", mIdCountry);
            SharedPreferences sharedPref = mActivity.getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("idCountry", mIdCountry);
            editor.putString("Country", mCountry);
            editor.commit();
            changed = true;
        }
        // With neither pick made, the outcome is the same as pressing Cancel.
        if (changed){
            setResult(RESULT_OK, i);
            finish();
        }else{
            cancelClicked();
        }
    }

    /**
     * Returns RESULT_CANCELED with an empty intent and closes, leaving the stored preferences as
     * they were.
     */
    private void cancelClicked() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
    }

}
