/*
 * Lets the user type a new password twice, shows live whether the two entries match, and stores it
 * through the database helper only when they do. Each field's text watcher compares its own new
 * text with the other field's text, then sets the shared status text and icon. The save button
 * repeats that check before writing and returning RESULT_OK. Typed text survives recreation
 * through the instance-state bundle, with intent extras used on a fresh start. The helper is
 * opened in onCreate and closed in onDestroy, so it is open for the whole life of the screen.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class NewPassword extends Activity {
	private EditText mPasswordText;
	private EditText mRepeatPasswordText;
	private TextView mStatus;
	private ImageView mStatusIcon;
	private String mPassword;
	private String mRepeatPassword;
	private FamilySafeDbHelper mDbHelper;

	public void onCreate(Bundle savedInstanceState) {			
        super.onCreate(savedInstanceState);

        mDbHelper = new FamilySafeDbHelper(this);
        mDbHelper.open();		
		
		setTitle(R.string.newpassword);
        setContentView(R.layout.newpassword);

        mStatus = (TextView) findViewById(R.id.status);
        mStatusIcon = (ImageView) findViewById(R.id.statusicon);
        mPasswordText = (EditText) findViewById(R.id.password);
        // s holds the whole current text of this field, so it is compared with the other field's
        // full text. Two empty fields count as matching and show the check icon.
        mPasswordText.addTextChangedListener(new TextWatcher() {
        	@Override
			public void afterTextChanged(Editable s) { }

        	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
        		String password = s.toString();
        		String repeatPassword = mRepeatPasswordText.getText().toString();
        		if (password.equals(repeatPassword)) {
        			mStatus.setText(R.string.passwordsmatch);
        			mStatusIcon.setImageResource(R.drawable.green_check);
        		} else {
        			mStatus.setText(R.string.passwordsdiffer);
        			mStatusIcon.setImageResource(android.R.drawable.ic_delete);
        		}
        	}
        });
        
        mRepeatPasswordText = (EditText) findViewById(R.id.repeatpassword);
        // Mirror of the first watcher with the roles swapped, so the status reflects whichever
        // field changed last.
        mRepeatPasswordText.addTextChangedListener(new TextWatcher() {
        	@Override
			public void afterTextChanged(Editable s) { }

        	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        	@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
        		String repeatPassword = s.toString();
        		String password = mPasswordText.getText().toString();
        		if (password.equals(repeatPassword)) {
        			mStatus.setText(R.string.passwordsmatch);
        			mStatusIcon.setImageResource(R.drawable.green_check);
        		} else {
        			mStatus.setText(R.string.passwordsdiffer);
        			mStatusIcon.setImageResource(android.R.drawable.ic_delete);
        		}
        	}
        });
        
        Button saveButton = (Button) findViewById(R.id.savebutton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Passwords that differ are not saved, and the status already says so.
            	if (!mPasswordText.getText().toString().equals(mRepeatPasswordText.getText().toString())) return;
            	savePassword();
				setResult(RESULT_OK);
				finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				finish();
            }
        });

        // Saved state wins over intent extras. A restored bundle holds the key even for empty
        // text, saved as an empty string, so extras are read only on a fresh start or when the key
        // is missing.
        mPassword = (savedInstanceState == null) ? null : savedInstanceState.getString("password");
        mRepeatPassword = (savedInstanceState == null) ? null : savedInstanceState.getString("repeat");
		Bundle extras = null;
        if (mPassword == null) {
			extras = getIntent().getExtras();
        	mPassword = (extras == null) ? null : extras.getString("password");
        	mRepeatPassword = (extras == null) ? null : extras.getString("repeat");
        }

        // Setting the text fires both watchers, which is why both views and their listeners are
        // wired before this point. The status therefore starts out reflecting the restored or
        // passed values.
        mPasswordText.setText(mPassword);
        mRepeatPasswordText.setText(mRepeatPassword);
        
		if (extras == null) extras = getIntent().getExtras();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back when the activity is recreated.
        outState.putString("password", mPasswordText.getText().toString());
        outState.putString("repeat", mRepeatPasswordText.getText().toString());
    }
	
	private void savePassword() {
		mPassword = mPasswordText.getText().toString();
		mRepeatPassword = mRepeatPasswordText.getText().toString();
		// Only the first field's text is written. By the time this runs, the save handler has
		// already checked that both fields are equal.
		mDbHelper.updatePassword(mPassword);
	}
	
	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}
}
