/*
 * Shows a form for creating a poll, or for editing one whose values arrive as intent extras, and
 * sends it to the server to be published or saved. onCreate wires the expiry toggles and the
 * category and country pickers, then starts a silent country load that sets the default country
 * and the user type. When the extra "editing" is "1", updateFields fills the form first. Answer
 * fields past the two in the layout get view ids equal to their 1-based number, so AddAnswer,
 * removeAnswer, ValidateFields and Clear find them through answersCount. ValidateFields must run
 * before either upload task, because it builds the answer list and realAnswerCount that both tasks
 * send.
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.Countries;
import com.lorravio.booleam.R;
import com.lorravio.booleam.interfaces.CheckYoutubeVideoIdCallBack;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.models.Country;
import com.lorravio.booleam.tasks.BaseAsyncTaskJson;
import com.lorravio.booleam.tasks.CheckYoutubeVideoIdAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPollActivity extends SherlockActivity implements CheckYoutubeVideoIdCallBack{
	
	private EditText textPoll;
	private String category;
	private String country;
	private TextView textCategory;
	private TextView textCountry;
	private EditText textQuestion;
	private LinearLayout ll;
	private Button addAnswerButton;
	private Button deleteAnswerButton;
	/**
	 * Captured once, when the activity is created, and never advanced. It is the "today" that the
	 * date picker opens on and that onDateSet compares against, and both tasks format it into
	 * clientDate and clientTime.
	 */
	private Calendar c = Calendar.getInstance();
	private int cyear;
	private int cmonth;
	private int cday;
	private TextView expdate;
	private TextView expTime;
	/**
	 * Both ids stay "1" until the extras, the default-country load or one of the pickers replaces
	 * them.
	 */
	private String idCategory = "1";
	private String idCountry = "1";
	private ToggleButton toggleDate;
	private ScrollView scroll;
	private String clientDate;
	private String clientTime;
	private Bitmap bitmap;
	private CheckBox privateResults;
	/**
	 * Request codes that let onActivityResult tell a camera capture from a gallery pick.
	 */
	private static final int CAMERA_REQUEST = 0;
	private static final int SELECT_PICTURE = 1;
	/**
	 * File path of a newly attached image inside the media store. saveTask uploads from this path,
	 * and the delete icon clears it.
	 */
	private String selectedImagePath;
	/**
	 * URL of the image already attached to an edited poll. saveTask sends it as "url" so the
	 * server keeps it, and the delete icon clears it.
	 */
	private String imageUrl = null;
	private Uri selectedImageUri;
	private String urlPublished;
	/**
	 * Static, so every instance of this activity shares it. It holds the poll id from the extras
	 * or from the last server response, and the tasks send it as the poll id when editing.
	 */
	private static String id = null;
	private EditText youtubeUrlEditText;
	/**
	 * Count of non-blank answers found by ValidateFields, and so the number of entries of answer
	 * that the tasks send.
	 */
	private int realAnswerCount;
	/**
	 * Number of answer fields on screen, starting at the two in the layout. While extra fields
	 * exist, it is also the view id of the last one.
	 */
	private int answersCount = 2;
	private ArrayList<String> answer = new ArrayList<>();
	private String id_question;
	private String expiredText;
	private File sourceFile;
	/**
	 * Set by CountriesJson from the server reply. A value of "2" reveals the private-results
	 * checkbox and makes saveTask send its state.
	 */
	private String userType;
	private Country defaultCountry;
	private ToggleButton toggleTime;
	private Uri uriToDelete; //URI to selected image from the gallery to be deleted from android content provider if the image is uploaded successfully
	/**
	 * True only when the extras say "1". Both tasks then send the stored id instead of "0", and
	 * the start-up country load keeps the country from the extras.
	 */
	private boolean editing=false;
	private ProgressDialog checkVideoDialog;
	private String key;
	private String image,video;
	/**
	 * Locale used for every date and time format on this screen.
	 */
	private Locale myLocale;
	private Bundle b;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// setLang runs before setContentView, so the layout is inflated after the stored locale
		// has been applied to the resources.
		setLang();
		setContentView(R.layout.activity_new_poll);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				String langAux = preferencias.getString("locale", "");
				// setLang only sets myLocale when a locale is stored, so this branch fills the
				// empty case with English.
				if(langAux.equalsIgnoreCase("")){
					myLocale = new Locale("en");
				}else{
					myLocale = new Locale(langAux);
				}
			     
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		ll = (LinearLayout) findViewById(R.id.linearLayoutAnswers);
		addAnswerButton = (Button) findViewById(R.id.BtnAddAnswer);
		deleteAnswerButton = (Button) findViewById(R.id.BtnDelAnswer);
		expdate = (TextView) findViewById(R.id.editTextExpDate);
		expTime = (TextView) findViewById(R.id.editTextExpTime);
		textCategory = (TextView) findViewById(R.id.editTextCategory);
		
		textCountry = (TextView) findViewById(R.id.editTextCountry);
		toggleDate = (ToggleButton) findViewById(R.id.toggleButtonDate);
		youtubeUrlEditText = (EditText) findViewById(R.id.new_poll_video_url_edit_text);
		toggleTime = (ToggleButton) findViewById(R.id.toggleButtonTime);
		privateResults =(CheckBox) findViewById(R.id.newPollCheckResults);
		
		// Check whether an existing poll is being edited or a new one is created
		if(getIntent().hasExtra("editing")) {
		    b = getIntent().getExtras();
	    	String edit = b.getString("editing");
	    	Calendar cal = Calendar.getInstance();
	    	
	    	// Any value other than "1" pre-fills today's date and 23:59. The toggles stay
	    	// unchecked, so those values are sent only if the user turns the toggles on.
	    	if(edit.equals("1")){
	    		
	    		editing=true;
	    		// updateFields runs before the toggle listeners below are attached, so its
	    		// setChecked(true) calls do not open the date or time pickers.
	    		updateFields();
	    	
	    	}else{
	    		
	    		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", myLocale);
	    		String strDate = sdf.format(cal.getTime());
	    		expdate.setText(strDate);
	    		expTime.setText("23:59");
	    		
	    	}
		}
		// Turning the date toggle on opens the picker on c's date and resets the time to 23:59.
		// Turning it off leaves both fields empty, and the tasks then send expired "1".
		toggleDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					new DatePickerDialog(NewPollActivity.this, d, c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
					expTime.setText("23:59");
				} else {
					
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", myLocale);
					String strDate = sdf.format(c.getTime());
					expdate.setText(strDate);
					expdate.setText("");
					expTime.setText("");
					
				}
			}
		});

		// Turning the time toggle on opens a 24-hour picker on the current time. The chosen time
		// is written unpadded, so 9:05 becomes "9:5", which the tasks' HH:mm parse still reads as
		// 09:05. Turning it off leaves the field empty.
		toggleTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){ 
					Calendar mcurrentTime = Calendar.getInstance();
					int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					int minute = mcurrentTime.get(Calendar.MINUTE);
					TimePickerDialog mTimePicker;
					mTimePicker = new TimePickerDialog(NewPollActivity.this, new TimePickerDialog.OnTimeSetListener() {
				        @Override
				        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				         expTime.setText( selectedHour + ":" + selectedMinute);
				        }
			    	}, hour, minute, true);
			    	mTimePicker.setTitle(getResources().getString(R.string.SelectTime));
			    	mTimePicker.show();
			    	
			    	
			    	}
				else{
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", myLocale);
					Date date = new Date(-3);
					expTime.setText(sdf.format(date));
					expTime.setText("");
				}
				
			}
		});
		scroll = (ScrollView) findViewById(R.id.scrollNewPoll);
		// Tapping the date field reopens the picker only while the date toggle is on.
		expdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(toggleDate.isChecked()){
					new DatePickerDialog(NewPollActivity.this, d, c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
					}
				}
			});
		
		expTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While the time toggle is off, a tap on the time field just empties it.
				if(toggleTime.isChecked()){
					Calendar mcurrentTime = Calendar.getInstance();
				    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				    int minute = mcurrentTime.get(Calendar.MINUTE);
				    TimePickerDialog mTimePicker;
				    mTimePicker = new TimePickerDialog(NewPollActivity.this, new TimePickerDialog.OnTimeSetListener() {
				        @Override
				        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				         expTime.setText( selectedHour + ":" + selectedMinute);
				        }
			    	}, hour, minute, true);
				    mTimePicker.setTitle(getResources().getString(R.string.SelectTime));
				    mTimePicker.show();
				    }
				    else{
				    	expTime.setText("");
				    }
				}
			
			
		});
		
		textCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The category list is fetched again on every tap, and the selection dialog opens
				// when the fetch finishes.
				new CategoriesJson().execute();
				
			}
		});
		
		textCountry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// "list" mode shows a progress dialog and then a country selection dialog. Like
				// the start-up "default" load, it first resets the selection to the server's
				// default country.
				new CountriesJson("list").execute();
				
				
			}
		});
		
		// This runs after updateFields; an edited poll keeps the country taken from its extras.
		new CountriesJson("default").execute();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics activity tracking is started here and stopped in onStop, so each start has a
		// matching stop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the home/up button included, behaves like the back key.
		onBackPressed();
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings back an existing HomeActivity and removes the activities above it,
		// instead of just popping this screen.
		Intent i = new Intent(this, HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
		finish();
	}
	/**
	 * Image and video are mutually exclusive. This source dialog opens only while the video URL is
	 * empty, and attaching an image disables the URL field.
	 */
	public void startDialog(View v) {
		if(youtubeUrlEditText.getText().toString().length() <= 0) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getResources().getString(R.string.ChooseImage));
			myAlertDialog.setMessage(getResources().getString(R.string.From));
			// The positive button picks from the gallery and the negative button takes a photo.
			// Both results come back through onActivityResult with the matching request code.
			myAlertDialog.setPositiveButton(getResources().getString(R.string.Gallery), 
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) { 
				        	Intent i = new Intent(Intent.ACTION_PICK,
							           MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

						startActivityForResult(i, SELECT_PICTURE);
					} });

			myAlertDialog.setNegativeButton(getResources().getString(R.string.Camera), 
					new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface arg0, int arg1) { 
				            Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
				            startActivityForResult(i, CAMERA_REQUEST);
				        }
				    });

			myAlertDialog.show();
		}
		

	}
	
	public void updateFields() {
		// Reads the extras under the same keys that saveTask's onPostExecute writes, so a bundle
		// built there carries every field this method fills.
		Bundle b = getIntent().getExtras();
		String[] answers = b.getStringArray("answers");
		String namePoll = b.getString("namePoll");
		String question = b.getString("question");
		String checkedPrivate= b.getString("privateResults");
		image = b.getString("image");
		video = b.getString("video");
		id = b.getString("idPoll");
		String expired = b.getString("expired");
		idCategory=b.getString("categoryId");
		category=b.getString("categoryDesc");
		textCategory.setText(category);
		idCountry=b.getString("countryId");
		country=b.getString("countryDesc");
		textCountry.setText(country);
		textPoll = (EditText) findViewById(R.id.editTextNamePoll);
		textPoll.setText(namePoll);
		textQuestion = (EditText) findViewById(R.id.editTextQuestion);
		textQuestion.setText(question);
		// Private results are checked only for the exact string "1". Any other value, null
		// included, leaves the box as the layout sets it.
		if("1".equals(checkedPrivate)){
		privateResults.setChecked(true);

		}
		// expired "0" marks a poll with an expiry. Its stored "yyyy-MM-dd HH:mm:ss" value is split
		// into the form's formats, so 18:30:00 shows as 18:30 in the time field. A parse failure
		// is only logged and leaves the fields blank.
		if(expired.equals("0")){
			toggleDate.setChecked(true);
			toggleTime.setChecked(true);		
			try {
				String expired_date = b.getString("expired_date");
				Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale).parse(expired_date);
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", myLocale);
				String clientDate = df.format(parsedDate);
				expdate.setText(clientDate);
				SimpleDateFormat df1 = new SimpleDateFormat("HH:mm", myLocale);
				String clientTime = df1.format(parsedDate);
				expTime.setText(clientTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			
		}
			// The literal string "null" is treated the same as a missing value.
			if(video!=null && !video.equals("null")){
			youtubeUrlEditText.setText(video);
		}
		if(image!=null&& !image.equals("null")){
			
			// An image from an existing poll shows the delete icon and locks the video field.
			// Tapping the icon clears both the new-image and existing-image state, so saveTask
			// then sends no image.
			final ImageView deleteImage =(ImageView) findViewById(R.id.newPollDeleteIcon);
			deleteImage.setVisibility(View.VISIBLE);
			youtubeUrlEditText.setEnabled(false);
			deleteImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedImagePath=null;
					selectedImageUri =null;
					deleteImage.setVisibility(View.INVISIBLE);
					youtubeUrlEditText.setEnabled(true);
					Toast.makeText(NewPollActivity.this, getResources().getString(R.string.ImageDeleted), Toast.LENGTH_LONG).show();
					image=null;
					imageUrl =null;
				}
			});
			// Keeping the existing URL lets saveTask resend it as "url" when no new image is
			// attached.
			imageUrl=image;
		}
		EditText answer1 = (EditText) findViewById(R.id.editTextAns1);
		EditText answer2 = (EditText) findViewById(R.id.editTextAns2);
		// Every answer past the second gets a new field with view id i+1. Four answers, for
		// example, create fields 3 and 4 and leave answersCount at 4, matching the ids AddAnswer
		// would have given them.
		answersCount = answers.length;
		for(int i = 0; i <= answersCount -1; i++){
			switch(i){
			case 0:
				answer1.setText(answers[i]);
				break;
			case 1:
				answer2.setText(answers[i]);
				break;
			default:
				EditText et = new EditText(this);
				
				et.setId(i + 1);
				ll.addView(et);
				
				// setBackground exists only from Jelly Bean onward, so older devices use the
				// deprecated setter.
				int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    et.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edittext));
				} else {
				    et.setBackground(getResources().getDrawable(R.drawable.rounded_edittext));
				}
				
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setLayoutParams(answer1.getLayoutParams());
				et.setText(answers[i]);
				// Applies AddAnswer's thresholds to the final total: the delete button appears
				// when there are three answers, and the add button hides at ten.
				if (answersCount == 3)
					deleteAnswerButton.setVisibility(Button.VISIBLE);
				else if (answersCount == 10) {
					addAnswerButton.setVisibility(Button.INVISIBLE);
					Toast.makeText(this, getResources().getString(R.string.MaxAnswersAllowed), Toast.LENGTH_LONG).show();
				}
			}

		}
	}
	public void AddAnswer(View v) {
		
		// The count is raised first, so the new field's id and hint match its number. Going from 2
		// fields to 3 gives id 3 and the Answer3 hint.
		answersCount++;
		EditText et = new EditText(this);
		
		et.setId(answersCount);
		ll.addView(et);
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    et.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edittext));
		} else {
		    et.setBackground(getResources().getDrawable(R.drawable.rounded_edittext));
		}
		EditText answer2 = (EditText) findViewById(R.id.editTextAns2);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		// New fields copy the second answer's layout parameters, so they size and align like the
		// layout's own fields.
		et.setLayoutParams(answer2.getLayoutParams());
		switch(answersCount){
		case 3:
			et.setHint(getResources().getString(R.string.Answer3));
			break;
		case 4:
			et.setHint(getResources().getString(R.string.Answer4));
			break;
		case 5:
			et.setHint(getResources().getString(R.string.Answer5));
			break;
		case 6:
			et.setHint(getResources().getString(R.string.Answer6));
			break;
		case 7:
			et.setHint(getResources().getString(R.string.Answer7));
			break;
		case 8:
			et.setHint(getResources().getString(R.string.Answer8));
			break;
		case 9:
			et.setHint(getResources().getString(R.string.Answer9));
			break;
		case 10:
			et.setHint(getResources().getString(R.string.Answer10));
			break;
		// Only reached for counts outside 3 to 10. The add button turns invisible at 10, and an
		// invisible view takes no taps.
		default:
			Log.e("Oh no", "Something went wrong with the Answers");
		}
		
		if (answersCount == 3)
			deleteAnswerButton.setVisibility(Button.VISIBLE);
		else if (answersCount == 10) {
			addAnswerButton.setVisibility(Button.INVISIBLE);
			Toast.makeText(this, getResources().getString(R.string.MaxAnswersAllowed), Toast.LENGTH_LONG).show();
		}
		et.requestFocus();
	}	
		public void removeAnswer(View v) {
		
		// The field whose id equals answersCount is always the last one added, so answers are
		// removed from the end only.
		EditText editText = (EditText) findViewById(answersCount);
		ll.removeView(editText);
		answersCount--;
		
		// Falling back to the two layout fields hides the delete button. Any removal re-shows the
		// add button, since the count is now below ten.
		if(answersCount < 3)
			deleteAnswerButton.setVisibility(Button.INVISIBLE);
		
		if(addAnswerButton.getVisibility() == Button.INVISIBLE) {
			addAnswerButton.setVisibility(Button.VISIBLE);
		}
		
		// Focus moves to the new last extra field, or to the second layout field when no extra
		// fields are left.
		if(answersCount > 2) {
			EditText editText1 = (EditText) findViewById(answersCount);
			editText1.requestFocus();
		} else {
			EditText editText1 = (EditText) findViewById(R.id.editTextAns2);
			editText1.requestFocus();
		}
		
	}
	
	public void PublishPoll(View v) {
		// Validation has to come first, because it builds the answer list and realAnswerCount that
		// publishTask sends.
		if(ValidateFields())
			new publishTask().execute();
	}
	
	public void SavePoll(View v) {
		// With a video URL, the id taken from it is checked on the server first. Validation and
		// saving then continue in onCheckYoutubeVideoIdTaskCompleted. Without a URL, the form is
		// validated and saved at once.
		if(youtubeUrlEditText.getText().toString().length() > 0) {
	    	BaseAsyncTaskJson checkVideoTask = new CheckYoutubeVideoIdAsyncTask(this, this);
	    	checkVideoTask.execute(BooleamUtils.getYoutubeVideoIdFromUrl( 
	    			youtubeUrlEditText.getText().toString())
	    	);
		
		} else if(ValidateFields())
			new saveTask().execute();
	}
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK) {
				
				if(data!=null){
				// A gallery pick is decoded from its content stream. A non-image decodes to null,
				// the getImageUri call below then throws, and the catch shows the "not an image"
				// message.
				if (requestCode == SELECT_PICTURE) {
					BitmapFactory.Options opts; 
					opts = new BitmapFactory.Options();
				    InputStream input = getContentResolver().openInputStream(data.getData());
				    bitmap = BitmapFactory.decodeStream(input, null, opts);
				    input.close();
					
				} else if (requestCode == CAMERA_REQUEST) {
					// The camera result carries its bitmap in the "data" extra instead of a file.
					bitmap = (Bitmap) data.getExtras().get("data");
				}
				
				// Either way, the bitmap is written into the media store to get a file path that
				// saveTask can read and upload. saveTask deletes that entry after a successful
				// save.
				selectedImageUri = getImageUri(getApplicationContext(), bitmap);
				
				selectedImagePath = getRealPathFromURI(selectedImageUri);
				
				final ImageView deleteImage =(ImageView) findViewById(R.id.newPollDeleteIcon);
				youtubeUrlEditText.setEnabled(false);
				deleteImage.setVisibility(View.VISIBLE);
				// The delete icon drops both the new path and any existing image URL and
				// re-enables the video field, so the poll is then saved with no image.
				deleteImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedImagePath = null;
						selectedImageUri = null;
						deleteImage.setVisibility(View.INVISIBLE);
						Toast.makeText(NewPollActivity.this, getResources().getString(R.string.ImageDeleted), Toast.LENGTH_LONG).show();
						youtubeUrlEditText.setEnabled(true);
						image=null;
						imageUrl =null;
					}
				});
				Toast.makeText(this, getResources().getString(R.string.ImageAttached), Toast.LENGTH_LONG).show();
			}
			}
			} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,getResources().getString(R.string.FileNotImage), Toast.LENGTH_LONG).show(); 
			}
	}


	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// insertImage stores the bitmap in the media store and returns the new row's content Uri
		// as a string, which is parsed here.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	public String getRealPathFromURI(Uri uri) {
		// Reads the DATA column of the first row, which holds the file path of the image behind
		// the Uri.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null); 
		cursor.moveToFirst(); 
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
		String cursorAux = cursor.getString(idx); 
		cursor.close();
		return cursorAux;
	}
	/**
	 * Builds the MM/dd/yyyy text from the picked date. DatePicker months count from 0, hence the
	 * +1, and day and month are padded to two digits, so month index 2 and day 5 give "03/05/…".
	 */
	DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			cday = dayOfMonth;
			String cdayAux = Integer.toString(cday);
			if(cdayAux.length() < 2)
				cdayAux = "0" + cdayAux;
			cmonth = monthOfYear+ 1;
			String cmonthAux = Integer.toString(cmonth);
			if(cmonthAux.length() < 2)
				cmonthAux = "0" + cmonthAux;
			cyear = year;
			int myear = c.get(Calendar.YEAR);
			int mmonth = c.get(Calendar.MONTH) + 1;
			int mday = c.get(Calendar.DAY_OF_MONTH);
			expdate.setText(cmonthAux + "/" + cdayAux + "/" + cyear);
			// The three checks reject a date before c by comparing the year, then the month within
			// the same year, then the day within the same month. A rejected date is replaced with
			// c's date, unpadded, and a message is shown.
			if(cyear < myear) {
				expdate.setText(mmonth + "/" + mday + "/" + myear);
				Toast.makeText(NewPollActivity.this, getResources().getString(R.string.NoPreviousDates), Toast.LENGTH_LONG).show();
			}
			if(cmonth < mmonth && cyear == myear) {
				expdate.setText(mmonth + "/" + mday + "/" + myear);
				Toast.makeText(NewPollActivity.this, getResources().getString(R.string.NoPreviousDates), Toast.LENGTH_LONG).show();
			}
			if(cday < mday && cyear == myear && cmonth == mmonth) {
				expdate.setText(mmonth + "/" + mday + "/" + myear);
				Toast.makeText(NewPollActivity.this, getResources().getString(R.string.NoPreviousDates), Toast.LENGTH_LONG).show();
					
			}
		}
	};
	/**
	 * Checks run in order and the first failure shows its message and returns false: name,
	 * question, then date and time only while their toggles are on. The answer checks run last.
	 */
	public boolean ValidateFields() {
		EditText namePoll= (EditText) findViewById(R.id.editTextNamePoll);
		EditText question = (EditText) findViewById(R.id.editTextQuestion);
		TextView expDate = (TextView) findViewById(R.id.editTextExpDate);
		TextView expTime =(TextView) findViewById(R.id.editTextExpTime);
		String nameText = namePoll.getText().toString();
		String textQuestion = question.getText().toString();
		String expDateText = expDate.getText().toString();
		String expTimeText = expTime.getText().toString();
		if(nameText.trim().equals("")){
			Toast.makeText(this, getResources().getString(R.string.NameOfPollCanNotBeEmpty), Toast.LENGTH_LONG).show();
			return false;
		}else if(textQuestion.trim().equals("")){
			Toast.makeText(this, getResources().getString(R.string.QuestionOfPollCanNotBeEmpty), Toast.LENGTH_LONG).show();
			return false;
		}else if(toggleDate.isChecked() && expDateText.trim().equals("")){
			Toast.makeText(this, getResources().getString(R.string.EitherSelectDateOrDisableExpiredDate), Toast.LENGTH_LONG).show();
			return false;
		}else if(toggleTime.isChecked() && expTimeText.trim().equals("")){
			
			Toast.makeText(this, getResources().getString(R.string.EitherSelectTimeOrDisableExpiredTime), Toast.LENGTH_LONG).show();
			return false;
			
		}else{
		EditText answer1= (EditText) findViewById(R.id.editTextAns1);
		EditText answer2= (EditText) findViewById(R.id.editTextAns2);
		realAnswerCount = answersCount;
		// answer is rebuilt on every call. Blank answers (after trimming) are skipped, and kept
		// answers keep their untrimmed text. With four fields and the third blank, answer holds
		// three entries and realAnswerCount is 3.
		answer = new ArrayList<String>();
		//Poblar el Array List answer con los valores de los EditText
		for(int i = 0; i <= answersCount - 1; i++){
			switch(i){
				case 0:
					if(!answer1.getText().toString().trim().equals("")){
						answer.add(answer1.getText().toString());
					}else{
						--realAnswerCount;
					}
					break;
				case 1:
					if(!answer2.getText().toString().trim().equals("")){
						answer.add(answer2.getText().toString());
					}else{
						--realAnswerCount;
					}
					break;
				default:
					// Extra fields are looked up by id i+1, the ids that AddAnswer and
					// updateFields assigned.
					EditText t = (EditText)findViewById(i +1);
					if(!t.getText().toString().trim().equals("")){
						answer.add(t.getText().toString());
					}else{
						--realAnswerCount;
					}
					break;
			}
		}
	}
		// Fewer than two non-blank answers empties the list and fails the validation.
		if(realAnswerCount < 2){
			
			Toast.makeText(this, getResources().getString(R.string.ThereHasToBeAtLeastTwoAnswers), Toast.LENGTH_LONG).show();
			answer = new ArrayList<String>();
			return false;
			
		}
		return true;
		}
	/**
	 * Empties the name, question, date and every answer field. Unchecking the toggles also fires
	 * their listeners, which empty the date and time. Extra answer fields stay on screen, only
	 * emptied, and answersCount is unchanged.
	 */
	public void Clear(View v) {
		textPoll = (EditText) findViewById(R.id.editTextNamePoll);
		textQuestion = (EditText) findViewById(R.id.editTextQuestion);
		expdate.setText("");
		toggleDate.setChecked(false);
		toggleTime.setChecked(false);
		textPoll.setText("");
	textQuestion.setText("");
	EditText answer1= (EditText) findViewById(R.id.editTextAns1);
	EditText answer2= (EditText) findViewById(R.id.editTextAns2);
	answer1.setText("");
	answer2.setText("");
	if(answersCount > 2) {
		for(int i = 3; i <= answersCount; i++){
			EditText t = (EditText)findViewById(i);
			t.setText("");
		}
	}
	}

	/**
	 * Same reset as Clear(View), called by the tasks after they finish.
	 */
	public void Clear() {
		textPoll = (EditText) findViewById(R.id.editTextNamePoll);
		textQuestion = (EditText) findViewById(R.id.editTextQuestion);
		expdate.setText("");
		toggleDate.setChecked(false);
		toggleTime.setChecked(false);
		textPoll.setText("");
	textQuestion.setText("");
	EditText answer1= (EditText) findViewById(R.id.editTextAns1);
	EditText answer2= (EditText) findViewById(R.id.editTextAns2);
	answer1.setText("");
	answer2.setText("");
	if(answersCount > 2) {
		for(int i = 3; i <= answersCount; i++){
			EditText t = (EditText)findViewById(i);
			t.setText("");
		}
	}
	}
//Task to publish poll in server, called by the function PublishPoll
	class publishTask extends AsyncTask<Void, Void,String>{
		/**
		 * Progress dialog shown while the poll is being posted. onPostExecute dismisses it before
		 * handling the result.
		 */
		private ProgressDialog dialog = new ProgressDialog(NewPollActivity.this);
		TextView expdate1 = null;
		String date = null;
		String time = null;
		String namePoll = null;  
		String question = null; 
		String expired;
		TextView exptime1 = null;
		
		public publishTask(){
			
		}
		@Override
	    protected void onPreExecute() {
	        this.dialog.setMessage(getString(R.string.PostingPoll));
	        this.dialog.show();
	    }
		@Override
		protected String doInBackground(Void... params) {
			// When isConnected fails, the task returns null, and onPostExecute shows the network
			// error dialog, which ends the app.
			String url = BooleamUtils.domain + "publishPoll.php";
			
			 if(BooleamUtils.isConnected(NewPollActivity.this, url)){
				String result=null;
				JSONObject jObj = null;
				String json = "";
				InputStream is = null;	
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					
					URI uri = null;
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
					// The client date and time come from c, so they record when this screen was
					// opened, not when the poll was sent.
					clientDate = df.format(c.getTime());
					SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss", myLocale);
					clientTime = df1.format( c.getTime() );
					
					
					textPoll = (EditText) findViewById(R.id.editTextNamePoll);
					textQuestion = (EditText) findViewById(R.id.editTextQuestion);
					namePoll = textPoll.getText().toString();
					question = textQuestion.getText().toString();
					expdate1 =(TextView)findViewById(R.id.editTextExpDate);
					exptime1 =(TextView)findViewById(R.id.editTextExpTime);
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Date d = null;
					try {
						 // with the time toggle off the poll ends at 23:59, as sent below, whatever
						 // the time field holds
						 d = sdf.parse(expdate1.getText().toString() + " " + (toggleTime.isChecked() ? exptime1.getText().toString() : "23:59"));
					
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
					// a poll with no expiry has no date to format
					if(toggleDate.isChecked())
						date = sdf.format(d);
					// With the date toggle on, expired is "0" and the time is the typed one, or
					// "23:59" when the time toggle is off. With it off, expired is "1", date stays
					// null and time is whatever the field holds.
					time = exptime1.getText().toString();
					if(toggleDate.isChecked()){ 
						expired = "0"; 
						if(!toggleTime.isChecked())
						time = "23:59";
					}
					else
						expired = "1";
					
					
					
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			        String user = preferencias.getString("User", "empty");
					// The request key is built from the stored user name, which defaults to
					// "empty" when none is saved.
					key=BooleamUtils.createKey(user);
					try{
					uri =new URI(url);
					}catch(URISyntaxException e){
						e.printStackTrace();
					}
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					 // poll_id "0" asks for a new poll, and the stored id updates the edited one.
					 if(editing){
						nameValuePairs.add(new BasicNameValuePair("poll_id", id));

					}else{
						nameValuePairs.add(new BasicNameValuePair("poll_id", "0"));

					}
					nameValuePairs.add(new BasicNameValuePair("poll", namePoll));
					nameValuePairs.add(new BasicNameValuePair("question",question));	
					nameValuePairs.add(new BasicNameValuePair("id_category",idCategory));
					nameValuePairs.add(new BasicNameValuePair("expired",expired));
					nameValuePairs.add(new BasicNameValuePair("date",date));
					nameValuePairs.add(new BasicNameValuePair("time", time));
					nameValuePairs.add(new BasicNameValuePair("clientDate",clientDate));
					nameValuePairs.add(new BasicNameValuePair("clientTime",clientTime));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					
					
					
					
					// Answers go as repeated "answer[]" entries in on-screen order. After
					// ValidateFields, realAnswerCount equals answer.size(), so every kept answer
					// is sent.
					for(int i =1; i<=realAnswerCount; i++){
						nameValuePairs.add(new BasicNameValuePair("answer[]",answer.get(i-1)));
					}
					
					nameValuePairs.add(new BasicNameValuePair("key",key));
					// The form is sent as UTF-8, while the reply below is decoded as ISO-8859-1,
					// line by line, and joined with "\n".
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					
					HttpEntity entity = response.getEntity();
					
					
					
					is = entity.getContent();

				
					try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(
								is, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						json = sb.toString();
					}catch(Exception e){
						Log.e("Buffer Error", "Error converting result " + e.toString());
					}
					try{
						// A reply that is not JSON returns null, which leads to the network error
						// dialog.
						jObj = new JSONObject(json);
					}catch(JSONException e){
						Log.e("JSON Parser", "Error parsing data " + e.toString());
						return null;
					}
					try{
						// Only a "1" result carries url, id, id_question and expiredText. Any other
						// result string is returned as is and shown as a posting error. A missing
						// field leads to the null return below.
						if(jObj.getString("result").equals("1")){
							urlPublished = jObj.getString("url");
							id = jObj.getString("id");
							id_question = jObj.getString("id_question");
							expiredText = jObj.getString("expiredText");
						}
						return jObj.getString("result");
					}catch(JSONException e){
						// A response without the expected fields is treated as a network error
					}
				} catch (IOException e) {
					// An I/O failure leaves result null, which leads to the network error dialog
					// as well.
					e.printStackTrace();
				}
				return result;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(dialog.isShowing()){
        		dialog.dismiss();
        	}
			if(result!=null){
			if(result.equals("1")){
				Bundle b = new Bundle();
				String[] answerArray = new String[answer.size()];
				b.putStringArray("answers", answer.toArray(answerArray));
				b.putString("url", urlPublished);
				b.putString("idPoll", id);
				b.putString("idQuestion", id_question);
				b.putString("namePoll", namePoll);
				b.putString("question", question);
				b.putString("expired", expired);
				b.putString("expired_date", date);
				b.putString("expiredText", expiredText);
				b.putString("from", "newPoll");
				Intent i = new Intent(NewPollActivity.this, ShareActivity.class);
		        i.putExtras(b);
		        startActivity(i);
				NewPollActivity.this.finish();
			}else{
				Toast.makeText(NewPollActivity.this,getResources().getString(R.string.ErrorPosting), Toast.LENGTH_LONG).show();
			}
			}else{
        		// The network error dialog's only button finishes the activity and ends the whole
        		// process with System.exit.
        		AlertDialog.Builder builder= new AlertDialog.Builder(NewPollActivity.this);
    			builder.setMessage(getString(R.string.networkError));
    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					NewPollActivity.this.finish();
    					System.exit(0);
    					
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();

        	}
			Clear();
			
		
		}
	}
	//Task to save poll in server. To be called by the function SavePoll
	class saveTask extends AsyncTask<Void, Void,String>{
		/**
		 * Unlike publishTask, the text fields start as empty strings, so an unset date is sent as
		 * "" rather than null.
		 */
		private ProgressDialog dialog = new ProgressDialog(NewPollActivity.this);
		TextView expdate1 = null;
		String date = new String();
		String time = new String();
		String namePoll = new String();  
		String question = new String(); 
		String expired = new String();
		TextView exptime1 = null;
		
		
		public saveTask(){
			
		}
		@Override
	    protected void onPreExecute() {
	        this.dialog.setMessage(getString(R.string.SavingPoll));
	        this.dialog.show();
	    }
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(Void... params) {
			// Everything is posted to savePoll.php as one multipart request, which can carry the
			// image file next to the text fields.
			String upLoadServerUri ="";
			upLoadServerUri = BooleamUtils.domain + "savePoll.php";
			
			
			if(BooleamUtils.isConnected(NewPollActivity.this, upLoadServerUri)){
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(upLoadServerUri);
				MultipartEntity reqEntity = new MultipartEntity();
				InputStream is = null;
				Charset chars = Charset.forName("UTF-8");
				JSONObject jObj=null;
				
			try{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
				clientDate = df.format(c.getTime());
				SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss", myLocale);
				clientTime = df1.format( c.getTime() );
				
				
				textPoll = (EditText) findViewById(R.id.editTextNamePoll);
				textQuestion = (EditText) findViewById(R.id.editTextQuestion);
				namePoll = textPoll.getText().toString(); 
				question = textQuestion.getText().toString();
				expdate1 =(TextView)findViewById(R.id.editTextExpDate);
				exptime1 =(TextView)findViewById(R.id.editTextExpTime);
				time =exptime1.getText().toString();
				// The date is parsed and reformatted only while the date toggle is on. The expired
				// and time rules match publishTask.
				if(toggleDate.isChecked()){ 
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Date d = null;
					try {
						 // with the time toggle off the poll ends at 23:59, as sent below, whatever
						 // the time field holds
						 d = sdf.parse(expdate1.getText().toString() + " " + (toggleTime.isChecked() ? exptime1.getText().toString() : "23:59"));
					
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
					date = sdf.format(d);
					expired = "0"; 
					if(!toggleTime.isChecked())
					time = "23:59";
				}
				else
					expired = "1";
				SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		        String user = preferencias.getString("User", "empty");
				// The request key here is built from idCategory.
				key=BooleamUtils.createKey(idCategory);
				
				//If an image was selected, create a file for it in the cache directory
				String fileName="";
				fileName = selectedImagePath;
				
					// fileName is non-null only when an image was attached in this session. An
					// existing poll's image travels as imageUrl instead.
					if(fileName!=null){
					// The cache entry is named by the hash code of the image path. If it could not
					// be created, the isFile check below returns null, which leads to the network
					// error dialog.
					String filePath = getCacheDir().getAbsolutePath() + "/thumbnails/";
					File filePathFile = new File(filePath);
					filePathFile.mkdirs();
				    sourceFile = new File(filePathFile, "" + fileName.hashCode());
				    try {
						sourceFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					//Read the EXIF orientation of the selected image
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(fileName);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				
					// apply the Matrix to the Bitmap
					Matrix matrix = new Matrix();
					// The width and height are read before any rotation, and the scale factor
					// below is computed from them.
					int oldWidth = bitmap.getWidth();
					int oldHeight = bitmap.getHeight();
					double scaleFactor;
		
					
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					        ExifInterface.ORIENTATION_NORMAL);
					
					// Rotates the bitmap by 90, 180 or 270 degrees to match the EXIF orientation
					// tag. Any other tag value leaves it as decoded.
					switch(orientation) {
				    case ExifInterface.ORIENTATION_ROTATE_90:
				        matrix.postRotate(90);
				        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				        matrix.postRotate(180);
				        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_270:
				        matrix.postRotate(270);
				        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
				        break;
					}
					
					//Calculate the scale factor so the image doesn't become too big
					if(oldWidth > oldHeight)
						scaleFactor = (double)600 / (double)oldWidth;
					else
						scaleFactor = (double)600 / (double)oldHeight;
					
					// The longer original side is scaled to 600 px and the other side keeps the
					// ratio, so 1200×800 uses a factor of 0.5 and becomes 600×400.
					int newHeight = Math.round((float)(oldHeight * scaleFactor));
					int newWidth = Math.round((float)(oldWidth * scaleFactor));
					
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
					bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
					
					try {
						bos.flush();
						bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					// The first media-store entry is kept in uriToDelete, so that both it and the
					// rescaled copy inserted next can be removed after a successful save.
					uriToDelete = selectedImageUri;

					//Insert the processed image into the content provider; both entries are deleted after a successful save
					selectedImageUri = getImageUri(NewPollActivity.this, bitmap);
					selectedImagePath = getRealPathFromURI(selectedImageUri);

					
				    // When the cache file is missing, the upload stops and returns null.
				    if (!sourceFile.isFile()) {
						
						Log.i("uploadFile", "File Does not exist");
						
						return null;
					}
				}
					//Add the POST parameters to the multipart entity
							if(fileName!=null){
							// The uploaded file is the rescaled copy, read from the path that
							// getRealPathFromURI just returned.
							File file1 = new File(selectedImagePath);
							FileBody bin1 = new FileBody(file1);
							reqEntity.addPart("uploaded_file", bin1);
							}
							
							reqEntity.addPart("user", new StringBody(user, chars));
							// The video URL is sent only when one was entered. SavePoll has
							// already had it checked before this task started.
							if(youtubeUrlEditText.getText().toString().length() > 0) 
								reqEntity.addPart("url_youtube", new StringBody(youtubeUrlEditText.getText().toString(), chars));
							
							if(editing){
								reqEntity.addPart("id_poll", new StringBody(id, chars));


							}else{
								reqEntity.addPart("id_poll", new StringBody("0", chars));

							}
							reqEntity.addPart("poll", new StringBody(namePoll,chars));
							// Only a user of type "2" can ask for private results. Every other
							// user always sends "0".
							String checked;
							if(userType.equals("2")){
								if(privateResults.isChecked()){
							checked = "1";
								}else{
									checked = "0";
								}
								reqEntity.addPart("private_results", new StringBody(checked, chars));

							}else{
								reqEntity.addPart("private_results", new StringBody("0", chars));

							}
							reqEntity.addPart("question", new StringBody(question,chars));
							reqEntity.addPart("expired", new StringBody(expired,chars));
							
							reqEntity.addPart("id_category", new StringBody(idCategory,chars));
							reqEntity.addPart("code_country", new StringBody(idCountry,chars));
							reqEntity.addPart("date", new StringBody(date,chars));
							reqEntity.addPart("time", new StringBody(time,chars));
							reqEntity.addPart("clientDate", new StringBody(clientDate,chars));
							reqEntity.addPart("clientTime", new StringBody(clientTime,chars));
							
							// An existing image URL is resent and copied into image, so the next
							// screen gets it even when the reply's image field differs.
							if(imageUrl!=null){
								reqEntity.addPart("url", new StringBody(imageUrl,chars));
								image=imageUrl;
							}
							reqEntity.addPart("user", new StringBody(user,chars));
							//Add the answers
							for(int i =1; i<=realAnswerCount; i++){
								reqEntity.addPart("answer[]",new StringBody(answer.get(i-1),chars));
							}
							
							reqEntity.addPart("key",new StringBody(key,chars));
							post.setEntity(reqEntity);
							
							//Send the request and read the response
							HttpResponse response = client.execute(post);
							
							HttpEntity entity = response.getEntity();
							
							
							
							is = entity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(
									is, "iso-8859-1"), 8);
								StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							String json = sb.toString();
							jObj = new JSONObject(json);
							// The reply has to carry id, id_question, expiredText, image and
							// video. If any is missing, the task returns null and the network
							// error dialog follows. Otherwise the result string is returned.
							try{
								id = jObj.getString("id");
								id_question = jObj.getString("id_question");
								expiredText=jObj.getString("expiredText");
								image=jObj.getString("image");
								video=jObj.getString("video");
								return jObj.getString("result");
							}catch(JSONException e){
								return null;
							}
			}catch(Exception e){
				// Any other failure is reported as a failed save
				return "0";
			}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(dialog.isShowing()){
        		dialog.dismiss();
        	}
			if(result != null){
				if(result.equals("1")){
					if(selectedImageUri!=null){
						getContentResolver().delete(selectedImageUri, null, null);
						getContentResolver().delete(uriToDelete, null, null);
					}
					Bundle b = new Bundle();
					String[] answerArray = new String[answer.size()];
					b.putStringArray("answers", answer.toArray(answerArray));
					b.putString("url", urlPublished);
					b.putString("idPoll", id);
					b.putString("namePoll", namePoll);
					b.putString("question", question);
					b.putString("image", image);
					b.putString("video", video);
					b.putString("expired", expired);
					b.putString("expired_date", date);
					b.putString("idQuestion", id_question);
					b.putString("expiredText", expiredText);
					b.putString("categoryId",idCategory );
					b.putString("categoryDesc",category );
					b.putString("countryId",idCountry );
					b.putString("countryDesc",country );
					b.putString("privateResults", privateResults.isChecked() ? "1" : "0");
					 Intent i = new Intent(NewPollActivity.this, SaveActivity.class);
				        i.putExtras(b);
				        startActivity(i);
					NewPollActivity.this.finish();
					
			        	
		
				}else{
					Toast.makeText(NewPollActivity.this,getResources().getString(R.string.ErrorSaving), Toast.LENGTH_LONG).show();
				}
				Clear();
				}else{
	        		// A null result, from no connection or a reply with fields missing, shows a
	        		// dialog that ends the app.
	        		AlertDialog.Builder builder= new AlertDialog.Builder(NewPollActivity.this);
	    			builder.setMessage(getString(R.string.networkError));
	    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					NewPollActivity.this.finish();
	    					System.exit(0);
	    					
	    				}
	    			});
	    			AlertDialog alert = builder.create();
	    			alert.show();

	        	}
			}
		
	}
	@Override
	public void onCheckYoutubeVideoIdTaskProgress() {
		// A single progress dialog is created on the first check and reused for later ones.
		if(checkVideoDialog == null)
    		checkVideoDialog = new ProgressDialog(this);
    	checkVideoDialog.setMessage(getResources().getString(R.string.loading));
    	checkVideoDialog.show();

	}
	@Override
	public void onCheckYoutubeVideoIdTaskCompleted(JSONObject jObj) {
		// Relies on the progress callback having created the dialog before completion.
		checkVideoDialog.dismiss();

		try {
			// is_valid 1 continues with the normal validate-and-save path. Anything else keeps the
			// user on the form and focuses the URL field. A reply without is_valid is only logged.
			int isValid = jObj.getInt("is_valid");
			if(isValid == 1) {
				if(ValidateFields())
					new saveTask().execute();
			} else {
				Toast.makeText(this, getResources().getString(R.string.InvalidUrlTryAgain), Toast.LENGTH_LONG).show();
				youtubeUrlEditText.requestFocus();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Loads the categories and shows them in a selection dialog
class CategoriesJson extends AsyncTask<Void, Void, List<Category>>{
		
		/**
		 * Shown from onPreExecute until the list arrives or the load fails.
		 */
		private ProgressDialog dialog = new ProgressDialog(NewPollActivity.this);
		public CategoriesJson() {

		}

		/* Before Method */
		protected void onPreExecute() {
		
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
			
		}

		/* Process */
		@Override
		protected List<Category> doInBackground(Void... arg0) {
			Gson gson = null;
			String url = BooleamUtils.domain + "listCategories.php";
			if(BooleamUtils.isConnected(NewPollActivity.this, url)){
			try {
				gson = new Gson();
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI uri = new URI(url);
				HttpPost method = new HttpPost(uri);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				String lang = preferencias.getString("idLang", "");
				// The server returns category names in the language stored under "idLang", which
				// is sent as an empty value when none is stored.
				nameValuePairs.add(new BasicNameValuePair("lang",lang));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				HttpResponse response = httpClient.execute(method);
				InputStream data = response.getEntity().getContent();
				Reader r = new InputStreamReader(data);
				// Gson maps the reply stream straight onto Categories. Any failure, whether
				// network, parse or missing list, ends in the null return.
				Categories objs = gson.fromJson(r, Categories.class);
				 return objs.getCategories();
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
		           
		}

		/* After */
		@Override
		protected void onPostExecute(final List<Category> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(result!=null){
			try {
				
				// The names are copied in list order, so the index the dialog reports maps
				// straight back to result.get(which).
				CharSequence item[] = new CharSequence[result.size()];
			boolean[] selection = new boolean[result.size()];
			ListIterator<Category> it = result.listIterator();
			int i=0;
			Category c;
			while(it.hasNext()){
				c = it.next();
				item[i] = c.getName();
				selection[i] = false;
				i++;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NewPollActivity.this);
			builder.setTitle(getResources().getString(R.string.categories));
			// The list opens with nothing selected. A tap stores the name and the integer id as a
			// string, and closes the dialog.
			builder.setSingleChoiceItems(item,-1, new DialogInterface.OnClickListener() {
			    
			    public void onClick(DialogInterface dialog, int which) {
			      
			    	category = result.get(which).getName();
					textCategory.setText(category);
					idCategory=Integer.toString(result.get(which).getId());
			        dialog.dismiss();
			
			    }
			    });

			builder.create().show();
		
			
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			}else{
        		AlertDialog.Builder builder= new AlertDialog.Builder(NewPollActivity.this);
    			builder.setMessage(getString(R.string.networkError));
    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					NewPollActivity.this.finish();
    					System.exit(0);
    					
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();

        	}
			
		}

	
	}

class CountriesJson extends AsyncTask<Void, Void, List<Country>> {
	
	/**
	 * Created only outside "default" mode, so the start-up load runs without any visible dialog.
	 */
	private ProgressDialog dialog; 
	private String mode;
	
	
	public CountriesJson(String mode) {
		this.mode=mode;
		if(!mode.equals("default"))
			dialog = new ProgressDialog(NewPollActivity.this);
	
	}

	/* Before Method */
	protected void onPreExecute() {
	
		if(!mode.equals("default")){
			this.dialog.setMessage(getString(R.string.loading));
			this.dialog.show();
		}
		
	}

	/* Process */
	@Override
	protected List<Country> doInBackground(Void... arg0) {
		Gson gson = null;
		JSONObject jObj;
		String url = BooleamUtils.domain + "listCountries.php";
		if(BooleamUtils.isConnected(NewPollActivity.this, url)){
		try {
			gson = new Gson();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			URI uri = new URI(url);
			HttpPost method = new HttpPost(uri);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			String lang = preferencias.getString("idLang", "");
			String user = preferencias.getString("User", "empty");
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("user", user));
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			HttpResponse response = httpClient.execute(method);
			HttpEntity entity = response.getEntity();
			InputStream data = entity.getContent();

			// The reply is read into a string because it is parsed twice: by Gson for the country
			// list, and by JSONObject for the default country and the user type.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
			data, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
		sb.append(line + "\n");
		}
		String json = sb.toString();
		Log.i("El json es", json);
			
			 jObj = new JSONObject(json);
			Countries objs = gson.fromJson(json, Countries.class);
			//Getting the default country
			JSONObject countryJson = jObj.getJSONObject("country");
			// defaultCountry and userType are written on the background thread and read in
			// onPostExecute on the UI thread.
			defaultCountry = new Country();
			defaultCountry.setId(countryJson.getString("id"));
			defaultCountry.setName(countryJson.getString("name"));
			//now getting the user type
			userType = jObj.getString("userType");
			return objs.getCountries();
		} catch (Exception ex) {
			ex.printStackTrace();
		} }
		return null;
	}

	

	/* After */
	@Override
	protected void onPostExecute(final List<Country> result) {
		if(result !=null){
		try {
			// A successful load first resets the selection to the server's default country before
			// the list is offered, except at start-up when editing a poll.
			if(!(editing && mode.equals("default"))){
				idCountry=defaultCountry.getId();
				country=defaultCountry.getName();
				textCountry.setText(country);
			}
			// Type "2" reveals the private-results checkbox, and nothing here hides it again.
			if(userType.equals("2")){
				privateResults.setVisibility(View.VISIBLE);
			}
			
			// Only "list" mode goes on to offer the selection dialog. The "default" run stops once
			// the defaults are applied.
			if(!mode.equals("default")){
				CharSequence item[] = new CharSequence[result.size()];
				boolean[] selection = new boolean[result.size()];
				ListIterator<Country> it = result.listIterator();
				int i=0;
				Country c;
				while(it.hasNext()){
					c = it.next();
					item[i] = c.getName();
					selection[i] = false;
					i++;
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NewPollActivity.this);
				builder.setTitle(getResources().getString(R.string.Countries));
				// A pick overwrites the default country that was just applied, storing the
				// country's id string and its name.
				builder.setSingleChoiceItems(item,-1, new DialogInterface.OnClickListener() {
				    
				    public void onClick(DialogInterface dialog, int which) {
				        
				    	country = result.get(which).getName();
						textCountry.setText(country);
						idCountry=result.get(which).getId();
				        dialog.dismiss();
				
				    }
				    });
	
				builder.create().show();
			}
			
			
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
	}else{
		// A failed country load, even the silent start-up one, shows the dialog that ends the app.
		AlertDialog.Builder builder= new AlertDialog.Builder(NewPollActivity.this);
		builder.setMessage(getString(R.string.networkError));
		builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NewPollActivity.this.finish();
				System.exit(0);
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	}

protected void onProgressUpdate(Void... values) {
           
}

	
}
/**
 * Applies the stored locale to the JVM default and to the resources configuration. With nothing
 * stored, the system locale stays in place and myLocale is left for onCreate to set.
 */
public void setLang(){
	SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	 String langAux = preferencias.getString("locale", "");
	 if(!langAux.equalsIgnoreCase("")){
		 myLocale = new Locale(langAux);
		Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
   
	 }
	
}


}
