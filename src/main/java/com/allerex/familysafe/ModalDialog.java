/*
 * Shows an AlertDialog built from the launching intent's extras, which give the title, message and
 * up to three button labels. It reports the pressed button to the caller as a result code from 1
 * to 3. Every other extra is copied into the result intent, so the caller gets its own context
 * values back. The button listeners reach this activity through the dialog's owner activity, and
 * dismissing the dialog finishes the activity, which delivers any result a button set.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class ModalDialog extends Activity
{
	public static final String TITLE= "title";
	public static final String MESSAGE= "message";
	public static final String BUTTON= "button";
	public static final String BUTTON2= "button2";
	public static final String BUTTON3= "button3";

	/**
	 * A dismissal without a button press sets no result, leaving the default RESULT_CANCELED.
	 */
	public static final int BUTTON_PRESSED= 1;
	public static final int BUTTON2_PRESSED= 2;
	public static final int BUTTON3_PRESSED= 3;
	
	/**
	 * Built from the leftover extras in onCreate and returned with whichever button result is set.
	 */
	private Intent mResultIntent= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AlertDialog box= new AlertDialog.Builder(this).create();
		// Lets each listener get this activity back through getOwnerActivity.
		box.setOwnerActivity(this);
		
		// Get the intent that launched here
		Bundle extras= getIntent().getExtras();

		if (extras != null)
		{
			// add a title
			box.setTitle(extras.getString(TITLE));
			// Each consumed key is removed so the copy loop below doesn't return it in the result.
			extras.remove(TITLE);

			// add a message
			box.setMessage(extras.getString(MESSAGE));
			extras.remove(MESSAGE);

			// add a button
			box.setButton(extras.getString(BUTTON), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog instanceof AlertDialog)
					{
						AlertDialog box= (AlertDialog)dialog;
						ModalDialog owner= (ModalDialog)box.getOwnerActivity();
						owner.setResult(BUTTON_PRESSED, owner.mResultIntent);
					}
				}
			});
			extras.remove(BUTTON);
			
			// add a second button
			box.setButton2(extras.getString(BUTTON2), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog instanceof AlertDialog)
					{
						AlertDialog box= (AlertDialog)dialog;
						ModalDialog owner= (ModalDialog)box.getOwnerActivity();
						owner.setResult(BUTTON2_PRESSED, owner.mResultIntent);
					}
				}
			});
			extras.remove(BUTTON2);
			
			// add a third button
			box.setButton3(extras.getString(BUTTON3), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog instanceof AlertDialog)
					{
						AlertDialog box= (AlertDialog)dialog;
						ModalDialog owner= (ModalDialog)box.getOwnerActivity();
						owner.setResult(BUTTON3_PRESSED, owner.mResultIntent);
					}
				}
			});
			extras.remove(BUTTON3);
			
			// setup the returned intent with whatever is left in the intent we started with
			mResultIntent= new Intent();
			// Example: leftover extras "_id" = 7 and "kind" = "pet" come back as a long 7 and the
			// string "pet"; a key starting with "_" that holds no long comes back as 0.
			Set<String> s= extras.keySet();
			Iterator<String> it= s.iterator();
			while (it.hasNext())
			{
				String key= it.next();
				if (key.startsWith("_"))
				{
					mResultIntent.putExtra(key, extras.getLong(key));
				}
				else
				{
					mResultIntent.putExtra(key, extras.getString(key));
				}
			}
			
			// After a button is pressed, the dialog's dismissal finishes the activity, and the
			// finish delivers the result that listener set.
			box.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					if (dialog instanceof AlertDialog)
					{
						AlertDialog box= (AlertDialog)dialog;
						ModalDialog owner= (ModalDialog)box.getOwnerActivity();
						owner.finish();
					}
				}
			});
		}

		// show the dialog box
		box.show();
	}
}
