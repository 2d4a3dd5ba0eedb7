/*
 * Provides the edit screen for one family entry, which is a person, cat, dog or other animal,
 * stored through FamilySafeDbHelper. onCreate picks a layout by species, finds the widgets and
 * wires their listeners. onResume calls populateFields, which loads the row, builds the
 * species-specific spinner adapters and fills every widget. onPause calls saveState, which reads
 * the widgets back and either updates the row or inserts it; the first successful insert also
 * schedules a picture reminder. mRowId, mSpecies and mMeasSys are shared by all these steps, and
 * populateFields must run after onCreate's lookups and before any save that reads the spinners.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FamilyEdit extends Activity {

	/**
	 * Request code for the delete confirmation dialog; onActivityResult checks it to decide
	 * whether to delete.
	 */
	private static final int ACTIVITY_MODALDIALOG = 0;
	/**
	 * Request code for the picture activity; any non-cancelled result from it just leads to
	 * populateFields reloading the row, picture file included.
	 */
	private static final int ACTIVITY_IMAGE = 1;
	/**
	 * Item id of the only options-menu entry, which opens Help.
	 */
	private static final int HELP_ID = Menu.FIRST;

	/**
	 * Path read from the picfile column; while it is null or empty the gender listener may swap in
	 * a default person picture.
	 */
	private String mPictureFile = null;
	/**
	 * Database id of the entry; null or 0 both mean the entry has not been stored yet, and every
	 * branch below tests for both.
	 */
	private Long mRowId;
	private String mSpecies;
	private String mName;
	private Integer mDobMonth;
	private Integer mDobDay;
	private Integer mDobYear;
	private String mGender;
	private Integer mMeasSys;
	/**
	 * Height as one number: total inches when mMeasSys is English, total centimetres when metric,
	 * e.g. 67 or 170 for the same person.
	 */
	private Integer mHeight;
	private Integer mWeight;
	/**
	 * Holds ethnicity for a person, breed for a cat or dog, and the free-text animal type for
	 * species "other", all in the same column.
	 */
	private String mEthnicity;
	private String mHairColor;
	private String mEyeColor;
	private String mBirthmarks;
	private String mAllergies;
	private String mSpecialNeeds;
	private String mCarMake;
	private String mCarModel;
	private String mCarColor;
	private String mCarLicense;
	private TextView mNameLabelText;
	private EditText mNameText;
	private DatePicker mDobDatePicker;
	private Spinner mGenderSpinner;
	private ArrayAdapter<CharSequence> mGenderAdapter;
	/**
	 * Shows feet in English mode and metres in metric mode; the paired inches picker shows inches
	 * or centimetres.
	 */
	private NumberPicker mHeightFeetNumberPicker;
	private NumberPicker mHeightInchesNumberPicker;
	private RadioButton mMeasSysEnglish;
	private RadioButton mMeasSysMetric;
	private TextView mHeightFeetUnit;
	private TextView mHeightInchesUnit;
	private EditText mWeightText;
	private TextView mWeightUnit;
	private TextView mEthnicityLabelText;
	/**
	 * Only one of mEthnicitySpinner, mEthnicityAutoComplete and mAnimalTypeText is looked up,
	 * depending on species, so code touching them must branch the same way.
	 */
	private Spinner mEthnicitySpinner;
	private ArrayAdapter<CharSequence> mEthnicityAdapter;
	private AutoCompleteTextView mEthnicityAutoComplete;
	private TextView mHairColorLabelText;
	private Spinner mHairColorSpinner;
	private ArrayAdapter<CharSequence> mHairColorAdapter;
	private Spinner mEyeColorSpinner;
	private ArrayAdapter<CharSequence> mEyeColorAdapter;
	private EditText mBirthmarksText;
	private EditText mAllergiesText;
	private EditText mSpecialNeedsText;
	private Spinner mCarMakeSpinner;
	private ArrayAdapter<CharSequence> mCarMakeAdapter;
	private EditText mCarModelText;
	private Spinner mCarColorSpinner;
	private ArrayAdapter<CharSequence> mCarColorAdapter;
	private EditText mCarLicenseText;
	private ImageButton mCameraButton;
	private Button mSaveButton;
	private ImageView mPictureImage;
	private FamilySafeDbHelper mDbHelper;
	private EditText mAnimalTypeText;
	/**
	 * Screen width in pixels, used only to choose the subsampling factor when decoding the stored
	 * picture.
	 */
	private int mScreenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor family;
		Bundle extras = null;

		/* Get proportions of screen */
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		mScreenWidth = display.getWidth();

		/* Open database */
		mDbHelper = new FamilySafeDbHelper(this);
		mDbHelper.open();

		if (savedInstanceState != null) {
			// Bundle.getLong returns 0 for a missing key, so a bundle saved for an unstored entry
			// comes back as 0 and the check below then falls through to the launching intent.
			mRowId = savedInstanceState.getLong("_id");
			mName = savedInstanceState.getString("name");
			mSpecies = savedInstanceState.getString("species");
			// These values only matter for an unstored entry; for a stored one the bundle holds
			// just the id and populateFields overwrites all of them from the row.
			mDobMonth = savedInstanceState.getInt("dobmonth");
			mDobDay = savedInstanceState.getInt("dobday");
			mDobYear = savedInstanceState.getInt("dobyear");
			mGender = savedInstanceState.getString("gender");
			mMeasSys = savedInstanceState.getInt("meassys");
			mHeight = savedInstanceState.getInt("height");
			mWeight = savedInstanceState.getInt("weight");
			mEthnicity = savedInstanceState.getString("ethnicity");
			mHairColor = savedInstanceState.getString("haircolor");
			mEyeColor = savedInstanceState.getString("eyecolor");
			mBirthmarks = savedInstanceState.getString("birthmarks");
			mAllergies = savedInstanceState.getString("allergies");
			mSpecialNeeds = savedInstanceState.getString("specialneeds");
			mCarMake = savedInstanceState.getString("carmake");
			mCarModel = savedInstanceState.getString("carmodel");
			mCarColor = savedInstanceState.getString("carcolor");
			mCarLicense = savedInstanceState.getString("carlicense");
		} else {
			mRowId = null;
		}

		// A fresh start or an unsaved entry takes its id and species from the intent; with no
		// "_id" extra, getLong yields 0, which marks a new entry.
		if(mRowId == null || mRowId == 0) {
			/* Take row id and species from the launching intent */
			extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id")
					: null;
			mSpecies = extras != null ? extras.getString("species")
					: null;
		}
		if (extras == null) {
			extras = getIntent().getExtras();
		} 
		if(mSpecies == null || mSpecies.equals("")) {
			/* Species not given, get it from the stored entry */
			family = mDbHelper.fetchFamilyEntry(mRowId);
			// A missing row ends the activity before any layout is set, so none of the widget code
			// below runs for it; the cursor is closed first.
			if(family == null || family.getCount() == 0)
			{
				if(family != null) family.close();
				finish();
				return;
			}
			mSpecies = family.getString(
					family.getColumnIndexOrThrow("species"));
			family.close();
		}
		/* For each species, set up a different view */
		if (mSpecies.equals("person")) {
			// Any species other than "person" and "other", such as cat or dog, gets the pet
			// layout; the casts below assume R.id.ethnicity is a Spinner in the person layout and
			// an AutoCompleteTextView in the pet layout.
			setContentView(R.layout.family_edit);
		} else if (mSpecies.equals("other")) {
			setContentView(R.layout.other_edit);
		} else {
			setContentView(R.layout.pet_edit);
		}

		mNameLabelText = (TextView) findViewById(R.id.namelabel);

		mNameText = (EditText) findViewById(R.id.name);
		/* No name, grey out/disable save and camera buttons */
		mNameText.addTextChangedListener(new TextWatcher() {
			public void  afterTextChanged(Editable s) {
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {
				// Save and camera are enabled exactly when the name is non-empty; this also fires
				// when populateFields sets the stored name, which is how those buttons come alive
				// for existing entries, and mSaveButton is assigned later in onCreate, before any
				// text change can reach here.
				boolean enabled = !s.toString().equals("");
				mSaveButton.setEnabled(enabled);
				mCameraButton.setEnabled(enabled);
			}
		});
		mDobDatePicker = (DatePicker) findViewById(R.id.dob);
		mGenderSpinner = (Spinner) findViewById(R.id.gender);
		mGenderSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener () {
			@Override 
			public void  onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				/* If species is person, and there is no previously set picture,
				 * show the default picture for the selected gender */
				if ((mPictureFile == null || mPictureFile.equals("")) &&
						mSpecies.equals("person")) {
					// Only the item "male" shows the male picture; every other gender choice shows
					// the female one.
					if(mGenderSpinner.getSelectedItem().equals("male")){
						mPictureImage.setImageResource(R.drawable.adult_male);
					}
					else{
						mPictureImage.setImageResource(R.drawable.adult_female);
					}
				}
			}
			@Override 
			public void  onNothingSelected(android.widget.AdapterView<?> parent) {
				if ((mPictureFile == null || mPictureFile.equals("")) &&
						mSpecies.equals("person")) {
					mPictureImage.setImageResource(R.drawable.adult_female);
				}
			}
		});
		mHeightFeetNumberPicker = (NumberPicker) findViewById(R.id.height_feet);
		mHeightFeetUnit = (TextView) findViewById(R.id.height_feet_unit);
		mHeightInchesNumberPicker = (NumberPicker) findViewById(R.id.height_inches);
		mHeightInchesUnit = (TextView) findViewById(R.id.height_inches_unit);
		mWeightText = (EditText) findViewById(R.id.weight);
		mWeightUnit = (TextView) findViewById(R.id.weight_unit);
		mMeasSysEnglish = (RadioButton) findViewById(R.id.meassys_english);
		mMeasSysEnglish.setOnClickListener(new View.OnClickListener() {
			// Conversion happens only when the current system is metric, so tapping the
			// already-active English button changes nothing; afterwards mMeasSys is switched so
			// saveState rebuilds height as feet*12+inches.
			public void onClick(View v) {
				/* if english button clicked, convert metric units stored in
				 * height and weight to english units 
				 */
				if(mMeasSys == FamilySafeDbHelper.MEASSYS_METRIC) {
					/* get height in metric units */
					int m = mHeightFeetNumberPicker.getCurrent();
					int cm = mHeightInchesNumberPicker.getCurrent();
					// Example: 1 m 70 cm is 170 cm, 170/2.54 is 66.93, rounded to 67 inches, which
					// gives 5 feet 7 inches.
					int totalinches = (int) Math.round((cm + (m*100)) / 2.54 );
					int feet = totalinches / 12;
					int inches = totalinches % 12;
					/* convert to english and display */
					mHeightFeetNumberPicker.setRange(0, 7);
					mHeightFeetNumberPicker.setCurrent(feet);
					mHeightInchesNumberPicker.setRange(0, 11);
					mHeightInchesNumberPicker.setCurrent(inches);
					mHeightFeetUnit.setText("feet");
					mHeightInchesUnit.setText("inches");

					/* get weight in metric units */
					int kg = 0;
					try {
						// An empty or non-numeric weight leaves kg at 0, so the field becomes 0
						// pounds; 70 kg becomes round(154.32) = 154.
						kg = Integer.parseInt(mWeightText.getText().toString());
					} catch (NumberFormatException nfe) {}
					/* convert to english and display */
					int lbs = (int) Math.round( kg*2.20462262);
					mWeightText.setText(Integer.toString(lbs));
					mWeightUnit.setText("pounds");
					mMeasSys = FamilySafeDbHelper.MEASSYS_ENGLISH;
				}
			}
		});
		mMeasSysMetric = (RadioButton) findViewById(R.id.meassys_metric);
		mMeasSysMetric.setOnClickListener(new View.OnClickListener() {
			// Mirror of the English handler: it converts only when the current system is English
			// and then switches mMeasSys to metric.
			public void onClick(View v) {
				/* if metric button clicked, convert english units stored in
				 * height and weight to metric units 
				 */
				if(mMeasSys == FamilySafeDbHelper.MEASSYS_ENGLISH) {
					/* get height in english units */
					int feet = mHeightFeetNumberPicker.getCurrent();
					int inches = mHeightInchesNumberPicker.getCurrent();
					// Example: 5 feet 7 inches is 67 inches, 67*2.54 is 170.18, rounded to 170 cm,
					// split into 1 m and 70 cm, which fits the 0-2 and 0-99 ranges set next.
					int totalcm = (int) Math.round((inches + (feet*12)) * 2.54 );
					int m = totalcm / 100;
					int cm = totalcm % 100;
					/* convert to metric and display */
					mHeightFeetNumberPicker.setRange(0, 2);
					mHeightFeetNumberPicker.setCurrent(m);
					mHeightInchesNumberPicker.setRange(0, 99);
					mHeightInchesNumberPicker.setCurrent(cm);
					mHeightFeetUnit.setText("m");
					mHeightInchesUnit.setText("cm");

					/* get weight in english units */
					int lbs = 0;
					try {
						lbs = Integer.parseInt(mWeightText.getText().toString());
					} catch (NumberFormatException nfe) {}
					/* convert to metric and display */
					int kg = (int) Math.round( lbs*0.45359237);
					mWeightText.setText(Integer.toString(kg));
					mWeightUnit.setText("kg");
					mMeasSys = FamilySafeDbHelper.MEASSYS_METRIC;
				}
			}		
		});
		mEthnicityLabelText = (TextView) findViewById(R.id.ethnicitylabel);
		if (mSpecies.equals("other")) {
			// For "other" the ethnicity slot is a plain text field holding the animal type, so no
			// adapter is ever attached to it.
			mAnimalTypeText = (EditText) findViewById(R.id.animaltype);
		} else if (mSpecies.equals("person")) {
			mEthnicitySpinner = (Spinner) findViewById(R.id.ethnicity);
		} else {
			mEthnicityAutoComplete = (AutoCompleteTextView)
					findViewById(R.id.ethnicity);
			/* This hook allows auto-completion to proceed once a partial
			 * choice has been entered
			 */
			mEthnicityAutoComplete.setOnEditorActionListener( new
					TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// IME_NULL is the action id reported when Enter is pressed. This accepts the
					// first suggestion for the partial text.
					if (actionId == EditorInfo.IME_NULL) {
						AutoCompleteTextView auto = (AutoCompleteTextView) v;
						auto.setListSelection(0);
						auto.performCompletion();
					}
					// Returning false lets the view go on with its default handling of the action
					// after the completion is applied.
					return false;
				}
			});
		}
		mHairColorLabelText = (TextView) findViewById(R.id.haircolorlabel);
		mHairColorSpinner = (Spinner) findViewById(R.id.haircolor);
		/* Eye color spinner and adapter don't depend on the species */
		mEyeColorSpinner = (Spinner) findViewById(R.id.eyecolor);
		// Eye colours come from one resource array for every species, so this adapter can be built
		// here; the gender, ethnicity and hair adapters wait for populateFields because they
		// depend on the species.
		mEyeColorAdapter = ArrayAdapter.createFromResource(
				this, R.array.eyecolors, android.R.layout.simple_spinner_item);
		mEyeColorAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mEyeColorSpinner.setAdapter(mEyeColorAdapter);
		mBirthmarksText = (EditText) findViewById(R.id.birthmarks);
		mAllergiesText = (EditText) findViewById(R.id.allergies);
		mSpecialNeedsText = (EditText) findViewById(R.id.specialneeds);
		/* Car make, model, color and license fields only used if species is person */
		if (mSpecies.equals("person")) {
			// Car widgets exist only in the person layout; for other species these fields stay
			// null and saveState and onSaveInstanceState write empty strings instead.
			mCarMakeSpinner = (Spinner) findViewById(R.id.carmake);
			mCarMakeAdapter = ArrayAdapter.createFromResource(
					this, R.array.carmakes, android.R.layout.simple_spinner_item);
			mCarMakeAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			mCarMakeSpinner.setAdapter(mCarMakeAdapter);
			mCarModelText = (EditText) findViewById(R.id.carmodel);
			mCarColorSpinner = (Spinner) findViewById(R.id.carcolor);
			mCarColorAdapter = ArrayAdapter.createFromResource(
					this, R.array.carcolors, android.R.layout.simple_spinner_item);
			mCarColorAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			mCarColorSpinner.setAdapter(mCarColorAdapter);
			mCarLicenseText = (EditText) findViewById(R.id.carlicense);
		}

		mPictureImage = (ImageView) findViewById(R.id.picture);
		mCameraButton = (ImageButton) findViewById(R.id.camerabutton);
		// Disabled until the name watcher sees text, since the picture activity needs a saved row
		// id and a row is only created for a non-empty name.
		mCameraButton.setEnabled(false);
		/* Launch camera activity */
		mCameraButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {  
				if (mNameText.getText().toString().equals("")) {
					Toast.makeText(v.getContext(),
							"Please enter a name before adding a picture", 
							Toast.LENGTH_LONG).show();
				} else {
					/* Save data now, to save typed in name, etc */
					if(mRowId == null || mRowId == 0) {
						// A new entry is inserted now so that mRowId holds a real id to pass to
						// the picture activity; an existing entry is saved later by onPause.
						saveState();
					}
					Intent i = new Intent(v.getContext(), NewPicture.class);
					i.putExtra("_id", mRowId);
					startActivityForResult(i, ACTIVITY_IMAGE);
				}
			}
		});
		Button deleteButton = (Button) findViewById(R.id.deletebutton);
		/* Ask user for confirmation of deletion */
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				// An entry that was never stored has nothing to delete, so the screen just closes
				// without asking.
				if(mRowId == null || mRowId == 0) {
					finish();
				} else { 
					Intent i = new Intent(v.getContext(), ModalDialog.class);  
					i.putExtra("title", "Delete entry");  
					// mName is the name as last loaded by populateFields, not what is currently
					// typed in the field.
					i.putExtra("message", "Are you sure you want to delete " + mName + "?");  
					i.putExtra("button", "Yes");  	
					i.putExtra("button2", "No");  
					startActivityForResult(i, ACTIVITY_MODALDIALOG);       
				}
			}
		});
		mSaveButton = (Button) findViewById(R.id.savebutton);
		/* Close activity, state has been saved in onPause */
		mSaveButton.setEnabled(false);
		// Finishing runs onPause, which calls saveState, so closing the screen is what actually
		// writes the entry.
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View v) {
				finish();
			}
		});
	}

	private void populateFields() {
		Cursor family;
		Bitmap b = null;

		/* Set fields from database */
		if(mRowId != null && mRowId != 0) {
			// Reloading on every resume means changes made elsewhere, such as a new picture, show
			// up when the user comes back.
			family = mDbHelper.fetchFamilyEntry(mRowId);
			if (family != null) {
				mSpecies = family.getString(
						family.getColumnIndexOrThrow("species"));
				mName = family.getString(
						family.getColumnIndexOrThrow("name"));
				mDobMonth = family.getInt(
						family.getColumnIndexOrThrow("dobmonth"));
				mDobDay = family.getInt(
						family.getColumnIndexOrThrow("dobday"));
				mDobYear = family.getInt(
						family.getColumnIndexOrThrow("dobyear"));
				mGender = family.getString(
						family.getColumnIndexOrThrow("gender"));
				mMeasSys = family.getInt(
						family.getColumnIndexOrThrow("meassys"));
				mHeight = family.getInt(
						family.getColumnIndexOrThrow("height"));
				mWeight = family.getInt(
						family.getColumnIndexOrThrow("weight"));
				mEthnicity = family.getString(
						family.getColumnIndexOrThrow("ethnicity"));
				mHairColor = family.getString(
						family.getColumnIndexOrThrow("haircolor"));
				mEyeColor = family.getString(
						family.getColumnIndexOrThrow("eyecolor"));
				mBirthmarks = family.getString(
						family.getColumnIndexOrThrow("birthmarks"));
				mAllergies = family.getString(
						family.getColumnIndexOrThrow("allergies"));
				mSpecialNeeds = family.getString(
						family.getColumnIndexOrThrow("specialneeds"));
				// Car columns are read only for a person; for pets the car fields keep their
				// earlier values, which saveState ignores anyway.
				if(mSpecies.equals("person")) {
					mCarMake = family.getString(
							family.getColumnIndexOrThrow("carmake"));
					mCarModel = family.getString(
							family.getColumnIndexOrThrow("carmodel"));
					mCarColor = family.getString(
							family.getColumnIndexOrThrow("carcolor"));
					mCarLicense = family.getString(
							family.getColumnIndexOrThrow("carlicense"));
				}

				String pictureFile = family.getString(
						family.getColumnIndexOrThrow("picfile"));
				mPictureFile = pictureFile;

				if (!pictureFile.equals("")) {
					File f = new File(pictureFile);
					if (f.exists()) {

						/* Scale pictures to width of screen: read the
						 * dimensions first, then decode a subsampled image */
						BitmapFactory.Options opts = new
								BitmapFactory.Options();
						// The first decode only fills opts.outWidth and outHeight without
						// allocating pixels, so the size can be checked before loading the full
						// image.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(pictureFile, opts);
						int w = opts.outWidth;
						int scale = 1;
						if (w > mScreenWidth) {
							// Integer division comes first: a 2000-pixel-wide picture on a
							// 480-pixel screen gives 2000/480 = 4, so scale is 4; a picture no
							// wider than the screen keeps scale 1.
							scale = Math.round(w/mScreenWidth);
						}
						BitmapFactory.Options newopts = new
								BitmapFactory.Options();
						// inSampleSize 4 makes the decoder keep every fourth pixel in each
						// direction, giving about a quarter of the width.
						newopts.inSampleSize = scale;
						b = BitmapFactory.decodeFile(pictureFile, newopts);
						mPictureImage.setImageBitmap(b);
					}
				}
				family.close();
			}
		}

		// An empty species is treated as a person for choosing labels and adapters below.
		if (mSpecies.equals("")) {
			mSpecies = "person";
		}

		if (mSpecies.equals("cat")) {
			mNameLabelText.setText(getString(R.string.catname));
			mEthnicityLabelText.setText(getString(R.string.breed));
			mHairColorLabelText.setText(getString(R.string.furcolor));
			mGenderAdapter = ArrayAdapter.createFromResource(
					this, R.array.animal_genders, android.R.layout.simple_spinner_item);
			mEthnicityAdapter = ArrayAdapter.createFromResource(
					this, R.array.catbreeds, android.R.layout.simple_spinner_item);
			mHairColorAdapter = ArrayAdapter.createFromResource(
					this, R.array.catfurcolors, android.R.layout.simple_spinner_item);
		} else if (mSpecies.equals("dog")) {
			mNameLabelText.setText(getString(R.string.dogname));
			mEthnicityLabelText.setText(getString(R.string.breed));
			mHairColorLabelText.setText(getString(R.string.furcolor));
			mGenderAdapter = ArrayAdapter.createFromResource(
					this, R.array.animal_genders, android.R.layout.simple_spinner_item);
			mEthnicityAdapter = ArrayAdapter.createFromResource(
					this, R.array.dogbreeds, android.R.layout.simple_spinner_item);
			mHairColorAdapter = ArrayAdapter.createFromResource(
					this, R.array.dogfurcolors, android.R.layout.simple_spinner_item);
		} else if (mSpecies.equals("other")) {
			// "other" keeps its layout's name and ethnicity labels and gets no ethnicity adapter,
			// because its type is free text; it reuses the dog fur colour list.
			mHairColorLabelText.setText(getString(R.string.furcolor));
			mGenderAdapter = ArrayAdapter.createFromResource(
					this, R.array.animal_genders, android.R.layout.simple_spinner_item);
			mHairColorAdapter = ArrayAdapter.createFromResource(
					this, R.array.dogfurcolors, android.R.layout.simple_spinner_item);
		} else {
			// Default branch, reached for "person" and for any species not named above.
			mNameLabelText.setText(getString(R.string.name));
			mEthnicityLabelText.setText(getString(R.string.ethnicity));
			mHairColorLabelText.setText(getString(R.string.haircolor));
			mGenderAdapter = ArrayAdapter.createFromResource(
					this, R.array.genders, android.R.layout.simple_spinner_item);
			mEthnicityAdapter = ArrayAdapter.createFromResource(
					this, R.array.ethnicities, android.R.layout.simple_spinner_item);
			mHairColorAdapter = ArrayAdapter.createFromResource(
					this, R.array.haircolors, android.R.layout.simple_spinner_item);
		}

		mGenderAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mGenderSpinner.setAdapter(mGenderAdapter);
		// Skipping "other" matters because mEthnicityAdapter is only created for the other
		// species.
		if (!mSpecies.equals("other")) {
			mEthnicityAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			if(mSpecies.equals("person")) {
				mEthnicitySpinner.setAdapter(mEthnicityAdapter);
			} else {
				mEthnicityAutoComplete.setAdapter(mEthnicityAdapter);
			}
		}
		mHairColorAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mHairColorSpinner.setAdapter(mHairColorAdapter);

		// Setting the name triggers the TextWatcher, which enables Save and Camera when the name
		// is non-empty.
		mNameText.setText(mName);		

		DatePicker.OnDateChangedListener dateListen = new
				DatePicker.OnDateChangedListener() {
			public void  onDateChanged(DatePicker view, int year, int month,
					int day) {
				/* Not needed for anything at this point */
			}
		};
		// The fields are null only when neither the bundle nor the row supplied them;
		// Calendar.MONTH is zero-based, which matches the month DatePicker expects.
		if (mDobMonth == null || mDobDay == null || mDobYear == null) {
			/* Set date of birth to today's date if date isn't valid */	
			Calendar today = new GregorianCalendar();
			mDobMonth = today.get(Calendar.MONTH);
			mDobDay = today.get(Calendar.DAY_OF_MONTH);
			mDobYear = today.get(Calendar.YEAR);
		}
		else if (mDobDay == 0) {
			/* A stored day of 0 means no date was set, use today's date */
			Calendar today = new GregorianCalendar();
			// A day of 0 also arrives from a bundle without date keys, because getInt returns 0
			// when a key is absent.
			mDobMonth = today.get(Calendar.MONTH);
			mDobDay = today.get(Calendar.DAY_OF_MONTH);
			mDobYear = today.get(Calendar.YEAR);			
		}
		mDobDatePicker.init(mDobYear, mDobMonth, mDobDay, dateListen);
		/* Set gender to female if unspecified */
		if (mGender == null) {
			mGender = "female";
		}
		// Selection is found by comparing the stored string with each adapter item; if none
		// matches, the spinner keeps its first item, and passing false sets it without animation.
		for(int i=0; i < mGenderSpinner.getCount(); i++) { 
			if (mGender.equals(
					mGenderAdapter.getItem(i))) {
				mGenderSpinner.setSelection(i, false);
				break;
			}
		}
		/* Set measurement system to English units if unspecified */
		if(mMeasSys == null) {
			mMeasSys = FamilySafeDbHelper.MEASSYS_ENGLISH;
		}
		/* Set height in English units if hasn't been set */
		if(mHeight == null) {
			mHeight = 0;
		}
		/* Set weight in pounds if hasn't been set */
		if(mWeight == null) {
			mWeight = 0;
		}
		// The weight is shown as stored, in pounds or kilograms according to mMeasSys; a never-set
		// weight shows 0.
		mWeightText.setText(Integer.toString(mWeight));
		if(mMeasSys == FamilySafeDbHelper.MEASSYS_ENGLISH) {
			mMeasSysEnglish.setChecked(true);
			mMeasSysMetric.setChecked(false);
			mHeightFeetNumberPicker.setRange(0, 7, null);
			// Splits the stored total back into two pickers, e.g. 67 inches gives 67/12 = 5 feet
			// and 67%12 = 7 inches.
			mHeightFeetNumberPicker.setCurrent(mHeight / 12);
			mHeightFeetUnit.setText("feet");
			mHeightInchesNumberPicker.setRange(0, 11, null);
			mHeightInchesNumberPicker.setCurrent(mHeight % 12);
			mHeightInchesUnit.setText("inches");
			mWeightUnit.setText("pounds");
		} else {
			mMeasSysEnglish.setChecked(false);
			mMeasSysMetric.setChecked(true);
			mHeightFeetNumberPicker.setRange(0, 2, null);
			// Metric split, e.g. 170 cm gives 170/100 = 1 m and 170%100 = 70 cm.
			mHeightFeetNumberPicker.setCurrent(mHeight / 100);
			mHeightFeetUnit.setText("m");
			mHeightInchesNumberPicker.setRange(0, 99, null);
			mHeightInchesNumberPicker.setCurrent(mHeight % 100);
			mHeightInchesUnit.setText("cm");
			mWeightUnit.setText("kg");
		}

		if (mSpecies.equals("other")) {
			// For "other" the ethnicity column holds the typed animal type, so it goes straight
			// into the text field.
			mAnimalTypeText.setText(mEthnicity);
		} else {
			if ( mEthnicity != null) {
				if(mSpecies.equals("person")) {
					for(int i=0; i < mEthnicitySpinner.getCount(); i++) { 
						if (mEthnicity.equals(
								mEthnicityAdapter.getItem(i))) {
							mEthnicitySpinner.setSelection(i, false);
							break;
						}
					}
				} else {
					// Cats and dogs use free text with suggestions, so a breed missing from the
					// list is shown as stored.
					mEthnicityAutoComplete.setText(mEthnicity);
				}
			}
		}
		if (mHairColor != null) {
			for(int i=0; i < mHairColorSpinner.getCount(); i++) { 
				if (mHairColor.equals(mHairColorAdapter.getItem(i))) {
					mHairColorSpinner.setSelection(i, false);
					break;
				}
			}
		}
		if (mEyeColor != null)	{
			for(int i=0; i < mEyeColorSpinner.getCount(); i++) { 
				// Same string match as for gender; an unmatched stored colour leaves the first
				// item selected.
				if (mEyeColor.equals(mEyeColorAdapter.getItem(i))) {
					mEyeColorSpinner.setSelection(i, false);
					break;
				}
			}
		}
		mBirthmarksText.setText(mBirthmarks);
		mAllergiesText.setText(mAllergies);
		mSpecialNeedsText.setText(mSpecialNeeds);
		if(mSpecies.equals("person")) {
			if(mCarMake != null) {
				for(int i=0; i < mCarMakeSpinner.getCount(); i++ ) { 
					if(mCarMake.equals(mCarMakeAdapter.getItem(i))) {
						mCarMakeSpinner.setSelection(i, false);
						break;
					}
				}
			}
			mCarModelText.setText(mCarModel);
			if(mCarColor != null) {
				for(int i=0; i < mCarColorSpinner.getCount(); i++ ) { 
					if(mCarColor.equals(mCarColorAdapter.getItem(i))) {
						mCarColorSpinner.setSelection(i, false);
						break;
					}
				}
			}
			mCarLicenseText.setText(mCarLicense);
		}
		// b stays null when no picture path is stored, when the file is missing, or when the entry
		// is new; a gender other than female or male leaves the image unchanged.
		if(b == null) {
			/* Set up default images */
			if (mSpecies.equals("cat")) {
				mPictureImage.setImageResource(R.drawable.cat);
			} else if (mSpecies.equals("dog")) {
				mPictureImage.setImageResource(R.drawable.dog);
			} else if (mSpecies.equals("other")) {
				mPictureImage.setImageResource(R.drawable.other);
			} else if (mGender.equals("female")) {
				mPictureImage.setImageResource(R.drawable.adult_female);
			} else if (mGender.equals("male")) {
				mPictureImage.setImageResource(R.drawable.adult_male);
			}
		} 

		// Runs at the end of every populateFields call, so on each resume and after each activity
		// result.
		Util.getAdMobAd(this);

	}	

	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
		super.onCreateOptionsMenu(menu);  
		// Adds the single Help item, using the platform help icon.
		menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);   		
		return true;  
	}

	@Override  
	public boolean onMenuItemSelected(int featureId, MenuItem item) {  
		switch(item.getItemId()) { 
		case HELP_ID:
			Intent i = new Intent(this, Help.class);
			startActivity(i);  
			return true;  			
		}  
		return super.onMenuItemSelected(featureId, item);  
	}  

	@Override
	protected void onPause() {
		super.onPause();
		// Every time the screen is left, including finish from the save or delete buttons, the
		// widgets are written back here.
		saveState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fields are filled on resume rather than in onCreate, so they reflect the row's current
		// contents each time the screen returns.
		populateFields();
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/* Save UI state changes to the database */
		saveState();

		// saveState has just inserted the row if the name was non-empty, so for a stored entry the
		// id is enough for populateFields to reload everything; the values below are kept only
		// when nothing could be stored.
		if(mRowId != null && mRowId != 0) {
			outState.putLong("_id", mRowId);			
		} else {
			/* Entry not stored yet, keep the entered values in the bundle */
			outState.putString("name",
					mNameText.getText().toString());
			outState.putString("species", mSpecies);
			outState.putInt("dobmonth",
					mDobDatePicker.getMonth());
			outState.putInt("dobday",
					mDobDatePicker.getDayOfMonth());
			outState.putInt("dobyear",
					mDobDatePicker.getYear());
			outState.putString("gender", (String)
					mGenderSpinner.getSelectedItem());
			outState.putInt("meassys", mMeasSys);
			Integer height;
			// Height is rebuilt the same way as in saveState, so the restored number follows the
			// mMeasSys saved next to it.
			if (mMeasSys == FamilySafeDbHelper.MEASSYS_ENGLISH) {
				height = mHeightFeetNumberPicker.getCurrent()*12 + 
						mHeightInchesNumberPicker.getCurrent();
			} else {
				height = mHeightFeetNumberPicker.getCurrent()*100 + 
						mHeightInchesNumberPicker.getCurrent();
			}
			outState.putInt("height", height);
			Integer weight = 0;
			try {
				// An empty or non-numeric weight is stored as 0.
				weight = Integer.parseInt(mWeightText.getText().toString());
			} catch (NumberFormatException nfe) {}
			outState.putInt("weight", weight);
			if (mSpecies.equals("other")) {
				outState.putString("ethnicity",
						mAnimalTypeText.getText().toString());
			} else if (mSpecies.equals("person")) {
				outState.putString("ethnicity", (String)
						mEthnicitySpinner.getSelectedItem());
			} else {
				outState.putString("ethnicity",
						mEthnicityAutoComplete.getText().toString());
			}
			outState.putString("haircolor", (String)
					mHairColorSpinner.getSelectedItem());
			outState.putString("eyecolor", (String)
					mEyeColorSpinner.getSelectedItem());
			outState.putString("birthmarks",
					mBirthmarksText.getText().toString());
			outState.putString("allergies",
					mAllergiesText.getText().toString());
			outState.putString("specialneeds",
					mSpecialNeedsText.getText().toString());
			if(mSpecies.equals("person")) {
				outState.putString("carmake", (String)
						mCarMakeSpinner.getSelectedItem());
				outState.putString("carmodel",
						mCarModelText.getText().toString());
				outState.putString("carcolor", (String)
						mCarColorSpinner.getSelectedItem());
				outState.putString("carlicense",
						mCarLicenseText.getText().toString());
			} else {
				// Non-person species store empty car values so the keys are always present in the
				// bundle.
				outState.putString("carmake", "");
				outState.putString("carmodel", "");
				outState.putString("carcolor", "");
				outState.putString("carlicense", "");
			}
		} 
	}

	/* Save UI changes to the DB */
	private void saveState() {
		// Every widget is read even if nothing is written, because the write only happens when the
		// name is non-empty.
		String name = mNameText.getText().toString();
		Integer dobmonth = mDobDatePicker.getMonth();
		Integer dobday = mDobDatePicker.getDayOfMonth();
		Integer dobyear = mDobDatePicker.getYear();
		String gender = (String) mGenderSpinner.getSelectedItem();
		Integer height;
		// Example: English 5 ft 7 in gives 5*12+7 = 67; metric 1 m 70 cm gives 1*100+70 = 170, and
		// mMeasSys is stored alongside so the number can be split back.
		if (mMeasSys == FamilySafeDbHelper.MEASSYS_ENGLISH) {
			height = mHeightFeetNumberPicker.getCurrent()*12 + 
					mHeightInchesNumberPicker.getCurrent();
		} else {
			height = mHeightFeetNumberPicker.getCurrent()*100 + 
					mHeightInchesNumberPicker.getCurrent();
		}
		Integer weight = 0;
		try {
			weight = Integer.parseInt(mWeightText.getText().toString());
		} catch (NumberFormatException nfe) {}
		String ethnicity = null;
		// Which widget supplies the ethnicity column depends on species, matching the lookups done
		// in onCreate.
		if (mSpecies.equals("other")) {
			ethnicity = mAnimalTypeText.getText().toString();
		} else if (mSpecies.equals("person")) {
			ethnicity = (String) mEthnicitySpinner.getSelectedItem();
		} else {
			ethnicity = mEthnicityAutoComplete.getText().toString();
		}
		String haircolor = (String) mHairColorSpinner.getSelectedItem();
		String eyecolor = (String) mEyeColorSpinner.getSelectedItem();
		String birthmarks = mBirthmarksText.getText().toString();
		String allergies = mAllergiesText.getText().toString();
		String specialneeds = mSpecialNeedsText.getText().toString();

		// Defaults used for pets, whose layouts have no car widgets.
		String carmake = "";
		String carmodel = "";
		String carcolor = "";
		String carlicense = "";
		if(mSpecies.equals("person")) {
			carmake = (String) mCarMakeSpinner.getSelectedItem();
			carmodel = mCarModelText.getText().toString();
			carcolor = (String) mCarColorSpinner.getSelectedItem();
			carlicense = mCarLicenseText.getText().toString();
		}
		// An empty name writes nothing, which is how a cleared form avoids creating a row.
		if(name != null && !name.equals("")) {
			if(mRowId != null && mRowId != 0) {
				// The update call passes no species, so a row keeps the species it was created
				// with.
				mDbHelper.updateFamilyEntry(mRowId, name, dobmonth, 
						dobday, dobyear, gender, mMeasSys, height, weight, 
						ethnicity, haircolor, eyecolor, birthmarks, allergies,
						specialneeds, carmake, carmodel, carcolor, 
						carlicense);
			} else {
				long id = mDbHelper.createFamilyEntry(name, mSpecies,
						dobmonth, dobday, dobyear, gender, mMeasSys,
						height, weight, ethnicity, haircolor, eyecolor,
						birthmarks, allergies, specialneeds, carmake, carmodel,
						carcolor, carlicense);
				// Only a positive id counts as a successful insert; on failure mRowId stays unset
				// and the next save tries to insert again.
				if (id > 0) {
					mRowId = id;
					/* 
					 * Allow new entry mode to also set reminder without having
					 * to exit back to list view
					 */
					setReminderForToday();
				}
			}
		}
	}

	/* Set reminder to take picture, to occur today */
	private void setReminderForToday() {

		// Passes Calendar.MINUTE and 0 to the helper for this row so the entry is due for a
		// picture reminder today.
		mDbHelper.updateFamilyPicDate(mRowId, Calendar.MINUTE, 0);

		/* Restart the reminder service */
		Intent i = new Intent(this, PicAlerterService.class);
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels any reminder notification posted under the id R.string.app_name before the
		// service is started again.
		notificationManager.cancel(R.string.app_name);
		// Stopping before starting makes startService begin a new run of the service instead of
		// leaving an earlier one going.
		stopService(i);
		startService(i);
		// Signals the launching activity that a new entry was created.
		setResult(RESULT_OK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == ACTIVITY_MODALDIALOG) {
				// BUTTON_PRESSED is the confirmation from the dialog's first button. Any other result
				// keeps the entry.
				if (resultCode == ModalDialog.BUTTON_PRESSED) {
					/* Deletion confirmed; the photo file is deleted with the row */
					if(mRowId != null && mRowId != 0) {
						// Deletion happens only for a stored row; clearing mRowId afterwards marks
						// the entry as unstored.
						mDbHelper.deleteFamilyEntry(mRowId);
						mRowId = null;
						mName = null;
					}
					// Clearing the name makes the saveState run by onPause during finish write
					// nothing, so the deleted entry is not inserted again.
					mNameText.setText("");
					finish();
				}
			}
			// Runs after any non-cancelled result, for example after the picture activity, so a
			// newly stored picture file is loaded and shown.
			populateFields();
		}
	}

	@Override
	protected void onDestroy() {
		// The helper opened in onCreate is closed here; onPause has already run its final
		// saveState by this point.
		mDbHelper.close();
		super.onDestroy();
	}
}
