/*
 * Collects a password from the user and hands it back to the activity that started this one. The
 * keyboard's Enter action and the OK button both ask the database helper whether the typed text
 * matches. On a match the text goes back in the "password" extra with RESULT_OK and the screen
 * finishes. A wrong entry clears the field and shows a toast, and Exit returns RESULT_CANCELED.
 * The helper is opened in onCreate and closed in onDestroy, so it must not be used after
 * destruction.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EnterPassword extends Activity {

	private FamilySafeDbHelper mDbHelper;
	private EditText mPasswordText;
	private String mPassword;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = new FamilySafeDbHelper(this);
        mDbHelper.open();
        setContentView(R.layout.password);
 
        mPasswordText = (EditText) findViewById(R.id.password);
        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_NULL, the action reported for the Enter key, is handled here; returning
				// true consumes it, and returning false lets other editor actions take their
				// default handling.
				if (actionId == EditorInfo.IME_NULL) {
					String enteredPassword = mPasswordText.getText().toString();
					if (mDbHelper.checkPassword(enteredPassword)) {
						Intent i = new Intent();
						i.putExtra("password", enteredPassword);
						setResult(RESULT_OK, i);
						finish();
					}
					else {
						mPasswordText.setText("");
						Toast.makeText(v.getContext(), "Password incorrect", 10).show();
					}
					return true;
				}
				
				return false;
			}
		});
        
        Button button = (Button) findViewById(R.id.okbutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				String enteredPassword = mPasswordText.getText().toString();
				if (mDbHelper.checkPassword(enteredPassword)) {
					Intent i = new Intent();
					i.putExtra("password", enteredPassword);
					setResult(RESULT_OK, i);
					finish();
				}
				else {
					mPasswordText.setText("");
					Toast.makeText(view.getContext(), "Password incorrect", 10).show();
				}
            }
        });
 
        button = (Button) findViewById(R.id.exitbutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // The field is prefilled from saved state first and, failing that, from the launching
        // intent's "password" extra, so recreation keeps what the user had typed.
        mPassword = (savedInstanceState == null) ? null : savedInstanceState.getString("password");
        Bundle extras = null;
        if (mPassword == null) {
            extras = getIntent().getExtras();            
            mPassword = extras != null ? extras.getString("password") : null;
        }
        mPasswordText.setText(mPassword);
        if (extras == null) {
            extras = getIntent().getExtras();
        }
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
        // Saves the field's current text rather than mPassword, so partial input survives
        // recreation.
        outState.putString("password", mPasswordText.getText().toString());
    }
    
    @Override
    protected void onDestroy() {
    	mDbHelper.close();
    	super.onDestroy();
    }
    
}
