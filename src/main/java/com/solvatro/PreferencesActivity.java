/*
 * Lets the user view and edit the nine stored calibration values in nine text fields. loadK fills
 * the fields from the "Calibration" preferences, both on creation and from the load menu item.
 * saveK parses every field and writes the values back under the same K0 to K8 keys used by
 * CalibrationActivity and MainActivity.
 */
package com.solvatro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class PreferencesActivity extends Activity {

	EditText editTextK[] = new EditText[9];
	MenuItem loadMenuItem;
	MenuItem saveMenuItem;
	float K[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferences);

		// initialise essential objects
		editTextK[0] = findViewById(R.id.editTextK0);
		editTextK[1] = findViewById(R.id.editTextK1);
		editTextK[2] = findViewById(R.id.editTextK2);
		editTextK[3] = findViewById(R.id.editTextK3);
		editTextK[4] = findViewById(R.id.editTextK4);
		editTextK[5] = findViewById(R.id.editTextK5);
		editTextK[6] = findViewById(R.id.editTextK6);
		editTextK[7] = findViewById(R.id.editTextK7);
		editTextK[8] = findViewById(R.id.editTextK8);
		// Fields start out showing the stored values; a missing key shows as 0.0, because the
		// float is turned into text by string concatenation.
		loadK();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		saveMenuItem = menu.add("save K matrix");
		loadMenuItem = menu.add("load K matrix");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == loadMenuItem) {
			loadK();
		} else if (item == saveMenuItem) {
			saveK();
		}
		return true;
	}

	private void loadK() {
		// load matrix from SharedPreferences
		SharedPreferences settings = getSharedPreferences("Calibration",
				Context.MODE_PRIVATE);

		// show the 9 matrix elements
		for (int i = 0; i < 9; i++)
			editTextK[i].setText("" + settings.getFloat("K" + i, 0));
	}

	private void saveK() {
		// save matrix to SharedPreferences
		SharedPreferences settings = getSharedPreferences("Calibration",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// All nine fields are parsed before commit. One bad entry, such as "abc" in the fifth
		// field, throws at i = 4, so commit is never reached and every stored value stays
		// unchanged.
		try {
			// copy the 9 matrix elements
			for (int i = 0; i < 9; i++)
				editor.putFloat("K" + i,
						Float.parseFloat(editTextK[i].getText().toString()));
			editor.commit();
		} catch (NumberFormatException e) {
			// error toast
			Toast toast = Toast.makeText(getApplicationContext(),
					"error in K matrix", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

}
