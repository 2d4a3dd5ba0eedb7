/*
 * Shows the list of family entries once the user has given the stored password, and opens the add,
 * view, help and password-change screens. onCreate takes the password from saved state or the
 * launch intent. If the database helper rejects it, EnterPassword is started for a result and the
 * list stays empty until onActivityResult receives a valid password and calls fillData.
 * mEnteredPassword is the shared state: it is saved across recreation and passed on to the detail
 * view. Each row's picture is a downsampled photo file when one exists, otherwise a species or
 * gender drawable.
 */
package com.allerex.familysafe;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class FamilySafe extends ListActivity {
   
    /**
     * Help and password menu items use consecutive ids starting at Menu.FIRST; the ACTIVITY_
     * request codes tell onActivityResult which child activity returned.
     */
    private static final int PASSWORD_ID = Menu.FIRST + 1;
    private static final int HELP_ID = Menu.FIRST;
    private static final int ACTIVITY_ADD = 0;
    private static final int ACTIVITY_ENTERPASSWORD = 1;
    private static final int ACTIVITY_NEWPASSWORD = 2;
    
    private FamilySafeDbHelper mDbHelper;
    /**
     * Password accepted so far; it stays null until one arrives from saved state, the launch
     * intent or EnterPassword.
     */
    private String mEnteredPassword = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowManager mgr = getWindowManager();
        Display display = mgr.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // Builds a text report of the display's density and pixel size and writes it to a file at
        // the root of external storage; any exception while creating or writing the file is
        // swallowed so startup continues.
        StringBuilder sb = new StringBuilder();
        sb.append("density = ");
        sb.append(metrics.density);
        sb.append("\nheightPixels = ");
        sb.append(metrics.heightPixels);
        sb.append("\nscaledDensity = ");
        sb.append(metrics.scaledDensity);
        sb.append("\nwidthPixels = ");
        sb.append(metrics.widthPixels);
        sb.append("\nxdpi = ");
        sb.append(metrics.xdpi);
        sb.append("\nydpi = ");
        sb.append(metrics.ydpi);
        
        byte[] bytes = sb.toString().getBytes();
        
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/FamilySafe.displaymetrics");
        try {
        	f.createNewFile();
        	FileOutputStream fos = new FileOutputStream(f);
        	fos.write(bytes);
        	fos.close();
        } catch (Exception e) {
        }
        
   		mEnteredPassword = (savedInstanceState == null) ? null : savedInstanceState.getString("password");
        Bundle extras = null;
        if (mEnteredPassword == null) {
            extras = getIntent().getExtras();            
            mEnteredPassword = extras != null ? extras.getString("password") : null;
        }
        if (extras == null) {
            extras = getIntent().getExtras();
        }

        mDbHelper = new FamilySafeDbHelper(this);
        mDbHelper.open();

        // The password screen is launched before the layout is set; the list is filled at the end
        // of onCreate only if the password already checks out, otherwise onActivityResult fills it
        // later.
        if (!mDbHelper.checkPassword(mEnteredPassword)) {
        	Intent i = new Intent(FamilySafe.this, EnterPassword.class);
        	startActivityForResult(i, ACTIVITY_ENTERPASSWORD);
        }
        
        setContentView(R.layout.family_list);
        Util.getAdMobAd(this);
        
        Button button = (Button) findViewById(R.id.addbutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createFamilyEntry();
            }
        });
 
        ImageButton ibutton = (ImageButton) findViewById(R.id.passwordbutton);
        ibutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent i = new Intent(view.getContext(), NewPassword.class);
        		startActivityForResult(i, ACTIVITY_NEWPASSWORD);
            }
        });
        if (mDbHelper.checkPassword(mEnteredPassword)) {
        	fillData();
        }
    }
    
    void fillData() {
		Cursor familyCursor = mDbHelper.fetchAllFamily();
		// Hands the cursor's lifecycle to the activity, which deactivates and requeries it along
		// with the activity's own lifecycle.
		startManagingCursor(familyCursor);

		String[] from = new String[] {"gender", "name"};
		int[] to = new int[] {R.id.picture, R.id.text1};
		SimpleCursorAdapter family = new SimpleCursorAdapter(this, R.layout.family_row, familyCursor, from, to);
		family.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Binds only views whose parent is a RelativeLayout; returning true for every
				// view, bound or not, suppresses the adapter's default binding.
				if (view.getParent() instanceof RelativeLayout) {
					int gender = cursor.getColumnIndex("gender");
					int pf = cursor.getColumnIndex("picfile");
					int name = cursor.getColumnIndex("name");
												
					if (columnIndex == gender) {
						ImageView iv =(ImageView) view;
						Bitmap bitmap = null;
						String picture_filename = cursor.getString(pf);
						if (picture_filename != null && !picture_filename.equals("")) {
							File f = new File(picture_filename);
							if (f.exists()) {
								BitmapFactory.Options optsDecode = new BitmapFactory.Options();
								// This first decode reads only the image bounds without allocating
								// pixels, so the sample size can be chosen before the real decode.
								optsDecode.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(picture_filename, optsDecode);
								
								int width = optsDecode.outWidth;
								int height = optsDecode.outHeight;
								int needed_dim = 32;
								int sampling = 1;
								
								// The sample size is the longer side divided by 32 using integer
								// division; for example a 200x100 image gives 200/32 = 6, so it
								// decodes at about 33x16, while images whose longer side is 32 or
								// less keep a sampling of 1.
								if (width > height) {
									if (width > needed_dim) 
										sampling = Math.round(width / needed_dim);
								} else if (height > needed_dim) 
									sampling = Math.round(height / needed_dim);
								
								BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
								optsDownSample.inSampleSize = sampling;
								bitmap = BitmapFactory.decodeFile(picture_filename, optsDownSample);
								iv.setImageBitmap(bitmap);
							}
						}
						
						// Without a decoded photo, species cat, dog or other selects an animal
						// icon; any other species falls back to the gender value, female or male,
						// and otherwise no image is set.
						if (bitmap ==null) {
							String species = cursor.getString(cursor.getColumnIndex("species"));
							String g = cursor.getString(columnIndex);
							if (species.equals("cat"))
								iv.setImageResource(R.drawable.cat);
							else if (species.equals("dog"))
								iv.setImageResource(R.drawable.dog);
							else if (species.equals("other"))
								iv.setImageResource(R.drawable.other);
							else if (g.equals("female")) {
								iv.setImageResource(R.drawable.adult_female);
							} else if (g.equals("male")) {
								iv.setImageResource(R.drawable.adult_male);
							}
						}
					} else if (columnIndex == name) {
						TextView tv = (TextView) view;
						tv.setText(cursor.getString(columnIndex));
					}
				}
				return true;
			}
		});
		setListAdapter(family);
    }

	void createFamilyEntry() {
        Intent i = new Intent(this, SpeciesChooser.class);
        startActivityForResult(i, ACTIVITY_ADD);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        menu.add(0, HELP_ID, 0, R.string.menu_help)
        	.setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, PASSWORD_ID, 0, R.string.menu_password)
        	.setIcon(android.R.drawable.ic_lock_lock);
        return true;
	}
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
			case HELP_ID:
	            Intent i = new Intent(this, Help.class);
	            startActivity(i);
	            return true;
			case PASSWORD_ID:
	            i = new Intent(this, NewPassword.class);
	            startActivityForResult(i, ACTIVITY_NEWPASSWORD);
	            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, FamilyView.class);
        // The clicked row id is looked up again so the detail screen receives the stored _id, with
        // the current password alongside it in the extras.
        Cursor c = mDbHelper.fetchFamilyEntry(id);
        i.putExtra("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
        i.putExtra("password", mEnteredPassword);
        c.close();
        startActivity(i);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled password prompt closes this activity. After a successful password change the
        // current password is checked again, and the prompt reappears if it no longer matches.
        switch (requestCode) {
        	case ACTIVITY_ENTERPASSWORD:
        		if (resultCode == RESULT_OK) {
        			Bundle extras = intent.getExtras();
        			mEnteredPassword = extras.getString("password");
        		} else if (resultCode == RESULT_CANCELED) {
        			finish();
        		}
        		break;
        	case ACTIVITY_NEWPASSWORD:
        		if (resultCode == RESULT_OK) {
        			if (!mDbHelper.checkPassword(mEnteredPassword)) {
                		Intent i = new Intent(FamilySafe.this, EnterPassword.class);
                		startActivityForResult(i, ACTIVITY_ENTERPASSWORD);
        			}
        		}
        		break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
		// Runs after every result, including a finished add, so the list is refilled when the
		// password matches and cleared otherwise.
		if (mDbHelper.checkPassword(mEnteredPassword)) {
			fillData();
		} else {
			setListAdapter(null);
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the accepted password so a recreated activity can skip the prompt.
        outState.putString("password", mEnteredPassword);
    }
    
    @Override
    protected void onDestroy() {
    	// Closes the helper opened in onCreate before the activity is torn down.
    	mDbHelper.close();
    	super.onDestroy();
    }
}
