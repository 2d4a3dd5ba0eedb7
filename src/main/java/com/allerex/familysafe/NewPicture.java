/*
 * Replaces a family entry's picture with one chosen from a gallery or taken with the camera,
 * copies it into a FamilySafe folder on writable storage, and records the new path in the
 * database. onCreate loads the entry's name and current picture path by row id. onActivityResult
 * writes the new file under a name built from the entry name, deletes the previous file, updates
 * the row and calls setReminder. setReminder resets the entry's picture date, clears the reminder
 * notification and restarts PicAlerterService so its schedule is rebuilt. getStorageLocation picks
 * and caches the storage root that holds both the picture folder and the camera's temporary file.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class NewPicture extends Activity {
    private static final int ACTIVITY_IMAGE_FROM_GALLERY = 0;
    private static final int ACTIVITY_IMAGE_FROM_CAMERA = 1;
	private static final String TEMP_IMAGE = "FamilySafe.png";
	
	private Long mRowId;
	private String mName;
	/**
	 * This initializer runs during construction, before onCreate, so the storage probe happens
	 * then. The next field then sets the cache back to null, so later calls, such as the camera
	 * button's, probe again.
	 */
	private String mPicDirectory = getStorageLocation() + "/FamilySafe";
	private String mStorageLocation = null;
	private String mPicFilename;
	private FamilySafeDbHelper mDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = new FamilySafeDbHelper(this);
        mDbHelper.open();

        setTitle(R.string.picturesource);
        setContentView(R.layout.newpicture);

        File dir = new File(mPicDirectory);
        if (!dir.exists()) dir.mkdirs();
        
        ImageButton galleryButton = (ImageButton) findViewById(R.id.gallerybutton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getText(R.string.addpicture)), ACTIVITY_IMAGE_FROM_GALLERY);
            }
        });        
        
        ImageButton cameraButton = (ImageButton) findViewById(R.id.camerabutton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File dir = new File(getStorageLocation());
				// EXTRA_OUTPUT asks the camera app to write the full picture to this temporary
				// file, which the camera result branch then renames into the picture folder.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, TEMP_IMAGE)));
				startActivityForResult(intent, ACTIVITY_IMAGE_FROM_CAMERA);
            }
        });        

        // getLong yields 0 for a missing key, so 0 is treated like no id and the intent extras are
        // tried next.
        mRowId = (savedInstanceState == null) ? null
                : Long.valueOf(savedInstanceState.getLong("_id"));
		Bundle extras = null;
        if (mRowId == null || mRowId == 0) {
			extras = getIntent().getExtras();
        	mRowId = extras != null ? Long.valueOf(extras.getLong("_id"))
        							: null;
        }
        
        if (extras == null) extras = getIntent().getExtras();
        // Loads the name used to build new file names and the current picture path, which is
        // deleted once a replacement is written.
        if (mRowId != null && mRowId != 0) {
            Cursor family = mDbHelper.fetchFamilyEntry(mRowId);
            mName = family.getString(family.getColumnIndexOrThrow("name"));
            mPicFilename = family.getString(family.getColumnIndexOrThrow("picfile"));
            family.close();
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning here skips finish(), so the source-choice screen stays open for another try.
        if (resultCode == RESULT_CANCELED) return;	// The user backed out without picking or taking a picture
        int picnum;
        switch (requestCode) {
	        case ACTIVITY_IMAGE_FROM_GALLERY:
		        if (intent == null) return;
		        Uri uri = intent.getData();
        		picnum = 0;
		        try {
		        	// The previous picture file is removed once the new one is written.
		        	String oldPicFilename = mPicFilename;
		        	
		        	InputStream inStream = getContentResolver().openInputStream(uri);
		        	BitmapFactory.Options bo = new BitmapFactory.Options();
		        	// A bounds-only decode reads the header to learn outMimeType without building
		        	// the bitmap. That uses up the stream, so it is reopened below for the copy.
		        	bo.inJustDecodeBounds = true;
		        	BitmapFactory.decodeStream(inStream, null, bo);
		        	inStream.close();
		        	inStream = null;
	
		        	File newFile;
		        	// Picks the first free name. For an entry named Ann and a JPEG it tries
		        	// Ann.jpg, then Ann1.jpg, Ann2.jpg and so on, since picnum 0 adds no suffix.
		        	// Types other than the three listed take their extension from the MIME
		        	// subtype, so image/bmp gives .bmp.
		        	do {
		        		String pad = "";
		        		if (picnum != 0) pad = Integer.toString(picnum);
		        		if (bo.outMimeType.equals("image/png"))
		        			mPicFilename = mPicDirectory + "/" + mName + pad + ".png";
		        		else if (bo.outMimeType.equals("image/jpeg")) 
		        			mPicFilename = mPicDirectory + "/" + mName + pad + ".jpg";
		        		else if (bo.outMimeType.equals("image/gif"))
		        			mPicFilename = mPicDirectory + "/" + mName + pad + ".gif";
		        		else
		        			mPicFilename = mPicDirectory + "/" + mName + pad + bo.outMimeType.replace("image/", ".");
		        		newFile = new File(mPicFilename);
		        		picnum++;
		        	} while (newFile.exists());
	        
		        	inStream = getContentResolver().openInputStream(uri);
		        	newFile.createNewFile();
		        	FileOutputStream fos = new FileOutputStream(newFile);
	        
		        	// Copies the raw bytes in 64 KiB chunks, so the file keeps the source's
		        	// encoding unchanged. read returns -1 at the end of the stream, which ends the
		        	// loop.
		        	byte[] b = new byte[65536];
		        	while (true) {
		        		int bytesread = inStream.read(b, 0, 65536);
		        		if (bytesread < 1) break;
		        		fos.write(b, 0, bytesread);
		        	}
		        	inStream.close();
		        	fos.flush();
		        	fos.close();
		        	// The old file is removed only after the new one is fully written, so a copy
		        	// that throws leaves the previous picture in place.
		        	if (!oldPicFilename.equals("")) {
		        		File file = new File(oldPicFilename);
		        		if (file.exists()) file.delete();
		        	}

		        	mDbHelper.updateFamilyPic(mRowId, mPicFilename);
			        setReminder();
		        } catch (Exception ex) {
		          Log.d("FamilyEdit", ex.getMessage());
		        }
	        	break;
	        case ACTIVITY_IMAGE_FROM_CAMERA:
		        try {
		        	String oldPicFilename = mPicFilename;
		        	
	        		picnum = 0;
		        	File newFile;
		        	do {
		        		String pad = "";
		        		if (picnum != 0) pad = Integer.toString(picnum);
		        		// Camera pictures always get a .png name, found with the same free-name
		        		// search as in the gallery branch.
		        		mPicFilename = mPicDirectory + "/" + mName + pad + ".png";
		        		newFile = new File(mPicFilename);
		        		picnum++;
		        	} while (newFile.exists());

		        	// Since EXTRA_OUTPUT was given, the camera usually writes to the temp file and
		        	// returns no bitmap. Otherwise the returned bitmap is saved as PNG, where the
		        	// quality value has no effect.
		        	if (intent == null || intent.getExtras() == null || intent.getExtras().get("data") == null) {
						File dir = new File(getStorageLocation());
		        		File tmpFile = new File(dir, TEMP_IMAGE);	// The camera wrote the picture to this file
		        		// renameTo moves the file in one step. A false result, for example when
		        		// the camera left no file, becomes an IOException handled like any other
		        		// failure.
		        		if (!tmpFile.renameTo(newFile)) throw new IOException("No picture in " + tmpFile);
		        	} else {
			        	Bundle extras = intent.getExtras();
			        	Bitmap bmp = (Bitmap) extras.get("data");
			        	if (bmp != null) {
		        			newFile.createNewFile();
		        			FileOutputStream fos = new FileOutputStream(newFile);
		        			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				        	fos.flush();
							fos.close();
							bmp.recycle();
			        	}
		        	}
		        	if (!oldPicFilename.equals("")) {
		        		File file = new File(oldPicFilename);
		        		if (file.exists()) file.delete();
		        	}
		        	mDbHelper.updateFamilyPic(mRowId, mPicFilename);
			        setReminder();
		        } catch (Exception ex) {
		          Log.d("FamilyEdit", ex.getMessage());
		        }
	        	break;
        }
		finish();
	}
	
	private void setReminder() {
        // The helper is given Calendar.MONTH and 1 for this row's picture date. The service
        // restart below makes onStart reread every entry's date.
        mDbHelper.updateFamilyPicDate(mRowId, Calendar.MONTH, 1);
 
		// Restart the alerter service so it picks up the new picture date
		Intent service = new Intent(this, PicAlerterService.class);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the same id PicAlerterService posts its reminder under, so a pending reminder
        // disappears once a picture is stored.
        notificationManager.cancel(R.string.app_name);
		stopService(service);
		startService(service);
		// RESULT_OK is set only here, so the caller sees success only when a picture was stored.
		setResult(RESULT_OK);
	}
	
	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	/**
	 * Returns the cached root when known. Otherwise it probes /emmc, then the external storage
	 * directory, by creating and deleting a temporary file, and caches the first writable one. If
	 * neither passes, null is cached, which the null check treats as not yet known, so the next
	 * call probes again.
	 */
	private String getStorageLocation() {
		String lStorageLocation = null;
		
		if (mStorageLocation != null) return mStorageLocation;		
		// Prefer /emmc if it exists and is writable
        try {
                File dir = new File("/emmc");
                if (dir.exists()) {
                        File tempFile = File.createTempFile("tmp", "tmp", dir);
                        if (tempFile.exists()) {
                        	if (tempFile.canWrite()) {
                        		tempFile.delete();
                        		lStorageLocation = dir.getPath();
                        		mStorageLocation = lStorageLocation;
                        		return lStorageLocation;
                        	}	// Else if we can't write, just continue to the main SD card
                        	else tempFile.delete();
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        }
        
        try {
                File dir = Environment.getExternalStorageDirectory();
                if (dir.exists()) {
                        File tempFile = File.createTempFile("tmp", "tmp", dir);
                        if (tempFile.exists()) {
                        	if (tempFile.canWrite()) {
                        		tempFile.delete();
                        		lStorageLocation = dir.getPath();
                        		mStorageLocation = lStorageLocation;
                        		return lStorageLocation;
                        	} else {
                        		tempFile.delete();
                        		tempFile = null;
                        	}
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        }
        mStorageLocation = lStorageLocation;
        return lStorageLocation;
	}
}
