/*
 * Help screen: it shows the help layout under the help menu title; the back button only finishes
 * the activity, and the website button asks any app that handles a view intent to open the address
 * held in the website string resource.
 */
package com.allerex.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the help text, with a button back and one that opens the web site.
 */
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_help);
		setContentView(R.layout.help);

		Button button = (Button) findViewById(R.id.back);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		button = (Button) findViewById(R.id.website);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
			}
		});
	}
}
