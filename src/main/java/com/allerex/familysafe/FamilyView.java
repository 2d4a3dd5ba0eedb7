/*
 * Shows one stored family entry (a person, cat, dog or other) read by row id through
 * FamilySafeDbHelper, and lets the user open the editor or send the details by email. onCreate
 * finds the row id, first from saved state and then from the launching intent. It reads only the
 * species, to choose a layout, bind the views and wire the two buttons. onResume then calls
 * populateFields, which re-reads the whole row and fills the labels, values and picture, so the
 * screen is refreshed on every return to this activity. populateFields also sets mSpecies and
 * mPicFilename, which the email button reads later; the helper is opened in onCreate and closed in
 * onDestroy.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FamilyView extends Activity
{
	/**
	 * Request code for launching FamilyEdit; the screen is refreshed on return by onResume calling
	 * populateFields.
	 */
	private static final int ACTIVITY_EDIT= 0;

	/**
	 * Id of the only options-menu item, matched in onMenuItemSelected.
	 */
	private static final int HELP_ID= Menu.FIRST;

	private FamilySafeDbHelper mDbHelper;
	private TextView mNameLabelText, mNameText, mDobText, mGenderText, mHeightText, mWeightText;
	private TextView mEthnicityLabelText, mEthnicityText, mHairColorLabelText, mHairColorText;
	private TextView mEyeColorText, mBirthmarksText, mAllergiesText, mSpecialNeedsText, mCarColorText;
	private TextView mCarMakeAndModelText, mCarLicenseText;
	private ImageView mPictureImage;
	/**
	 * mPicFilename is the stored picture path, with an empty string meaning no picture; mSpecies
	 * is "person", "cat", "dog" or "other", and an empty stored species is treated as "person".
	 */
	private String mPicFilename, mSpecies;
	/**
	 * Boxed so that null can mean no id yet; both null and 0 are treated as missing.
	 */
	private Long mRowId;
	/**
	 * Screen width in pixels, used in populateFields to pick a downsampling factor for the
	 * picture.
	 */
	private int mScreenWidth;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WindowManager w= getWindowManager();
		Display d= w.getDefaultDisplay();
		mScreenWidth= d.getWidth();

		mDbHelper= new FamilySafeDbHelper(this);
		mDbHelper.open();

		// Saved state is tried first so a recreated activity shows the same row; Bundle.getLong
		// gives 0 for an absent key, and onSaveInstanceState never stores 0, so 0 falls through to
		// the intent.
		mRowId= (savedInstanceState != null ? savedInstanceState.getLong("_id") : null);

		Bundle extras= null;
		// On a fresh launch savedInstanceState is null, so mRowId is null and the id comes from
		// the intent's "_id" extra.
		if (mRowId == null || mRowId == 0)
		{
			extras= getIntent().getExtras();
			mRowId= (extras != null ? extras.getLong("_id") : null);
		}

		if (extras == null)
		{
			extras= getIntent().getExtras();
		}
		
		Cursor familyCursor= mDbHelper.fetchFamilyEntry(mRowId);

		// only do the setup if the row was actually found
		if (familyCursor == null || familyCursor.getCount() == 0)
		{
			if (familyCursor != null) familyCursor.close();
			// With no matching row the activity closes before any view is bound.
			finish();
		}
		else
		{
			mSpecies= familyCursor.getString(familyCursor.getColumnIndexOrThrow("species"));
			familyCursor.close();
			
			// The same empty-to-"person" rule is applied again in populateFields, so layout and
			// labels agree.
			if (mSpecies.equals(""))
			{
				mSpecies= "person";
			}
			
			// Only the person layout has car fields, so the three car views are bound only here
			// and stay null for other species; every later use of them is guarded by a "person"
			// check.
			if (mSpecies.equals("person"))
			{
				setContentView(R.layout.family_view);
				mCarMakeAndModelText= (TextView) findViewById(R.id.carmakeandmodel);
				mCarColorText= (TextView) findViewById(R.id.carcolor);
				mCarLicenseText= (TextView) findViewById(R.id.carlicense);
			}
			else
			{
				if (mSpecies.equals("other"))
				{
					setContentView(R.layout.other_view);
				}
				else
				{
					// Any species that is neither person nor other, including cat and dog, uses
					// the pet layout.
					setContentView(R.layout.pet_view);
				}
			}
			
			// These ids are looked up in whichever layout was set above, so all three layouts are
			// expected to define them.
			mNameLabelText= (TextView) findViewById(R.id.namelabel);
			mNameText= (TextView) findViewById(R.id.name);
			mDobText= (TextView) findViewById(R.id.dob);
			mGenderText= (TextView) findViewById(R.id.gender);
			mHeightText= (TextView) findViewById(R.id.height);
			mWeightText= (TextView) findViewById(R.id.weight);
			mEthnicityLabelText= (TextView) findViewById(R.id.ethnicitylabel);
			mEthnicityText= (TextView) findViewById(R.id.ethnicity);
			mHairColorLabelText= (TextView) findViewById(R.id.haircolorlabel);
			mHairColorText= (TextView) findViewById(R.id.haircolor);
			mEyeColorText= (TextView) findViewById(R.id.eyecolor);
			mBirthmarksText= (TextView) findViewById(R.id.birthmarks);
			mAllergiesText= (TextView) findViewById(R.id.allergies);
			mSpecialNeedsText= (TextView) findViewById(R.id.specialneeds);
			mPictureImage= (ImageView) findViewById(R.id.picture);

			Button button= (Button) findViewById(R.id.editbutton);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Intent i= new Intent(view.getContext(), FamilyEdit.class);
					// The row is fetched again and its own "_id" column is what FamilyEdit
					// receives.
					Cursor c= mDbHelper.fetchFamilyEntry(mRowId);
					i.putExtra("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
					c.close();
					startActivityForResult(i, ACTIVITY_EDIT);
				}
			});
			
			button= (Button) findViewById(R.id.emailbutton);
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The body is built from the text the views show now, so it carries the units
					// and date format chosen in populateFields.
					Intent i= new Intent(android.content.Intent.ACTION_SEND);
					i.setType("plain/text");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, mNameText.getText().toString() + " " + "FamilySafe information");
					String emailBody= "";
					emailBody+= getString(R.string.name) + ": " + mNameText.getText().toString() + "\n";
					// For "other" the ethnicity view holds the animal type, so it is sent near the
					// top under that label; cats and dogs send the same view later as breed.
					if (mSpecies.equals("other"))
					{
						emailBody+= getString(R.string.animaltype) + ": " + mEthnicityText.getText().toString() + "\n"; 
					}
					emailBody+= getString(R.string.dob) + ": " + mDobText.getText().toString() + "\n";
					emailBody+= getString(R.string.gender) + ": " + mGenderText.getText().toString() + "\n";
					emailBody+= getString(R.string.height) + ": " + mHeightText.getText().toString() + "\n";
					emailBody+= getString(R.string.weight) + ": " + mWeightText.getText().toString() + "\n";
					if (mSpecies.equals("person"))
					{
						emailBody+= getString(R.string.ethnicity) + ": " + mEthnicityText.getText().toString() + "\n";
						emailBody+= getString(R.string.haircolor) + ": " + mHairColorText.getText().toString() + "\n";
					}
					else
					{
						// A species outside the four known ones adds neither the ethnicity nor the
						// hair colour line.
						if (mSpecies.equals("cat") || mSpecies.equals("dog"))
						{
							emailBody+= getString(R.string.breed) + ": " + mEthnicityText.getText().toString() + "\n";
							emailBody+= getString(R.string.furcolor) + ": " + mHairColorText.getText().toString() + "\n";
						}
						else
						{
							if (mSpecies.equals("other"))
							{
								emailBody+= getString(R.string.furcolor) + ": " + mHairColorText.getText().toString() + "\n";
							}
						}
					}
					emailBody+= getString(R.string.eyecolor) + ": " + mEyeColorText.getText().toString() + "\n";
					emailBody+= getString(R.string.birthmarks) + ": " + mBirthmarksText.getText().toString() + "\n";
					emailBody+= getString(R.string.allergies) + ": " + mAllergiesText.getText().toString() + "\n";
					emailBody+= getString(R.string.specialneeds) + ": " + mSpecialNeedsText.getText().toString() + "\n";
					if (mSpecies.equals("person"))
					{
						emailBody+= getString(R.string.carmakeandmodel) + ": " + mCarMakeAndModelText.getText().toString() + "\n";
						emailBody+= getString(R.string.carcolor) + ": " + mCarColorText.getText().toString() + "\n";
						emailBody+= getString(R.string.carlicense) + ": " + mCarLicenseText.getText().toString() + "\n";
					}
					i.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
					// The picture is attached as a file URI only when a path is stored;
					// mPicFilename is set in onResume before the button can be pressed.
					if (!mPicFilename.equals(""))
					{
						i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPicFilename));
					}
					view.getContext().startActivity(Intent.createChooser(i, "Send email"));
				}
			});
		}
	}
	
	/**
	 * This function gets the person information and puts it into the controls
	 */
	void populateFields()
	{
		// Runs on every resume and reads every field again, species included, while the layout
		// chosen in onCreate stays as it is.
		Cursor familyCursor= mDbHelper.fetchFamilyEntry(mRowId);

		// only do the setup if the row was actually found
		if (familyCursor == null || familyCursor.getCount() == 0)
		{
			if (familyCursor != null) familyCursor.close();
			finish();
		}
		else
		{
			mSpecies= familyCursor.getString(familyCursor.getColumnIndexOrThrow("species"));
			if (mSpecies.equals(""))
			{
				mSpecies= "person";
			}
			
			// Any species other than cat, dog or other gets the person labels.
			if (mSpecies.equals("cat"))
			{
				mNameLabelText.setText(getString(R.string.catname));
				mEthnicityLabelText.setText(getString(R.string.breed));
				mHairColorLabelText.setText(getString(R.string.furcolor));
			}
			else
			{
				if (mSpecies.equals("dog"))
				{
					mNameLabelText.setText(getString(R.string.dogname));
					mEthnicityLabelText.setText(getString(R.string.breed));
					mHairColorLabelText.setText(getString(R.string.furcolor));
				}
				else
				{
					if (mSpecies.equals("other"))
					{
						mNameLabelText.setText(getString(R.string.name));
						mEthnicityLabelText.setText(getString(R.string.animaltype));
						mHairColorLabelText.setText(getString(R.string.furcolor));
					}
					else
					{
						mNameLabelText.setText(getString(R.string.name));
						mEthnicityLabelText.setText(getString(R.string.ethnicity));
						mHairColorLabelText.setText(getString(R.string.haircolor));
					}
				}
			}
			
			mNameText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("name")));
			// dobmonth is a zero-based index, so 0 shows January and 11 December; a value outside
			// 0 to 11 throws when indexing the array.
			String[] months= new String[] {"January", "February", "March", "April",
					"May", "June", "July", "August", "September", "October", "November", "December"};
			mDobText.setText(months[familyCursor.getInt(familyCursor.getColumnIndexOrThrow("dobmonth"))] + " " +
					familyCursor.getInt(familyCursor.getColumnIndexOrThrow("dobday")) + ", " +
					familyCursor.getInt(familyCursor.getColumnIndexOrThrow("dobyear")));
			mGenderText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("gender")));
			int measSys= familyCursor.getInt(familyCursor.getColumnIndexOrThrow("meassys"));
			// 0 means feet/inches and pounds, anything else is metric
			if (measSys == FamilySafeDbHelper.MEASSYS_ENGLISH)
			{
				// Example: a height of 70 gives 5 feet and 10 inches; only exactly 1 takes the
				// singular, so 0 prints as "0 inches".
				int feet= familyCursor.getInt(familyCursor.getColumnIndexOrThrow("height")) / 12;
				int inches= familyCursor.getInt(familyCursor.getColumnIndexOrThrow("height")) % 12;
				String s= Integer.toString(feet);
				if (feet == 1)
				{
					s+= " foot, ";
				}
				else
				{
					s+= " feet, ";
				}
				if (inches == 1)
				{
					s+= Integer.toString(inches) + " inch";
				}
				else
				{
					s+= Integer.toString(inches) + " inches";
				}
				mHeightText.setText(s);
			}
			else
			{
				// Example: 175 gives 1.75f and shows "1.75 meters"; 180 shows "1.8 meters".
				float meters= familyCursor.getInt(familyCursor.getColumnIndexOrThrow("height")) / 100.0f;
				String s= Float.toString(meters) + " meters";
				mHeightText.setText(s);
			}
			// The same number is labelled pounds or kilograms, with "s" added unless it is exactly
			// 1: 1 shows "1 pound", 0 shows "0 pounds" and 150 metric shows "150 kilograms".
			Integer weight= familyCursor.getInt(familyCursor.getColumnIndexOrThrow("weight"));
			String s= Integer.toString(weight);
			if (measSys == FamilySafeDbHelper.MEASSYS_ENGLISH)
			{
				s+= " pound";
			}
			else
			{
				s+= " kilogram";
			}
			if (weight != 1)
			{
				s+= "s";
			}
			mWeightText.setText(s);
			mEthnicityText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("ethnicity")));
			mHairColorText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("haircolor")));
			mEyeColorText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("eyecolor")));
			mBirthmarksText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("birthmarks")));
			mAllergiesText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("allergies")));
			mSpecialNeedsText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("specialneeds")));
			if (mSpecies.equals("person"))
			{
				mCarMakeAndModelText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("carmake")) + " " +
						familyCursor.getString(familyCursor.getColumnIndexOrThrow("carmodel")));
				mCarColorText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("carcolor")));
				mCarLicenseText.setText(familyCursor.getString(familyCursor.getColumnIndexOrThrow("carlicense")));
			}
			mPicFilename= familyCursor.getString(familyCursor.getColumnIndexOrThrow("picfile"));
			Bitmap b= null;
			if (!mPicFilename.equals(""))
			{
				File f= new File(mPicFilename);
				if (f.exists())
				{
					// read only the bitmap dimensions
					BitmapFactory.Options options= new BitmapFactory.Options();
					options.inJustDecodeBounds= true;
					// With inJustDecodeBounds set, the decode only fills outWidth and outHeight
					// and allocates no pixels.
					BitmapFactory.decodeFile(mPicFilename, options);

					// find the sample size needed
					int nSampleSize= 1;
					// The quotient is an integer division, so a 2000-pixel-wide picture on a
					// 480-pixel screen gives 2000/480 = 4 and loads at about a quarter width; a
					// picture no wider than the screen keeps a sample size of 1.
					if (options.outWidth > mScreenWidth)
					{
						nSampleSize= Math.round(options.outWidth / mScreenWidth);
					}
					
					// load the bitmap now with the sample size
					BitmapFactory.Options o2= new BitmapFactory.Options();
					o2.inSampleSize= nSampleSize;
					// decodeFile returns null when the file can't be decoded, which leaves b null
					// and selects a placeholder below.
					b= BitmapFactory.decodeFile(mPicFilename, o2);
					mPictureImage.setImageBitmap(b);
				}
			}
			// A placeholder is used when no path is stored, the file is missing or decoding
			// failed; a person whose gender text is neither "female" nor "male" keeps whatever
			// image the view already has.
			if (b == null)
			{
				if (mSpecies.equals("cat"))
				{
					mPictureImage.setImageResource(R.drawable.cat);
				}
				else
				{
					if (mSpecies.equals("dog"))
					{
						mPictureImage.setImageResource(R.drawable.dog);
					}
					else
					{
						if (mSpecies.equals("other"))
						{
							mPictureImage.setImageResource(R.drawable.other);
						}
						else
						{
							if (mGenderText.getText().toString().equals("female"))
							{
								mPictureImage.setImageResource(R.drawable.adult_female);
							}
							else
							{
								if (mGenderText.getText().toString().equals("male"))
								{
									mPictureImage.setImageResource(R.drawable.adult_male);
								}
							}
						}
					}
				}
			}

			// Closed only after every column has been read, since reads are spread through the
			// method.
			familyCursor.close();
			
			// add some ads
			Util.getAdMobAd(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The help item is added under HELP_ID so onMenuItemSelected can recognise it.
		menu.add(0, HELP_ID, 0, R.string.menu_help)
				.setIcon(android.R.drawable.ic_menu_help);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case HELP_ID:
			Intent i= new Intent(this, Help.class);
			startActivity(i);
			return true;
		}

		// Items other than help fall through to the default handling.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing here rather than in onCreate means returning from FamilyEdit shows the edited
		// values.
		populateFields();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a real id is saved; otherwise a recreated activity falls back to the intent's
		// "_id".
		if (mRowId != null && mRowId != 0)
		{
			outState.putLong("_id", mRowId);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Closes the helper opened in onCreate, before the base class tears the activity down.
		mDbHelper.close();
		super.onDestroy();
	}
}
