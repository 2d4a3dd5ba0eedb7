package com.allerex.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks which kind of family member is added, then opens the edit screen for that species. The
 * edit screen's result goes straight back to the list that started this screen.
 */
public class SpeciesChooser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.addfamilymember);
		setContentView(R.layout.species);

		findViewById(R.id.person).setOnClickListener(new SpeciesListener("person"));
		findViewById(R.id.cat).setOnClickListener(new SpeciesListener("cat"));
		findViewById(R.id.dog).setOnClickListener(new SpeciesListener("dog"));
		findViewById(R.id.other).setOnClickListener(new SpeciesListener("other"));
	}

	private class SpeciesListener implements View.OnClickListener {
		private final String mSpecies;

		SpeciesListener(String species) {
			mSpecies = species;
		}

		public void onClick(View view) {
			Intent i = new Intent(SpeciesChooser.this, FamilyEdit.class);
			i.putExtra("species", mSpecies);
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(i);
			finish();
		}
	}
}
