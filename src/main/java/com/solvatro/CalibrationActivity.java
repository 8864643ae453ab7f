/*
 * Hosts a full-screen CalibrationView and drives it from the options menu. Capture and Done write
 * an action code that the view passes to its native routine on each frame. Save copies the view's
 * nine-element K array into the private "Calibration" preferences as K0 to K8, where MainActivity
 * and PreferencesActivity read it back.
 */
package com.solvatro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

public class CalibrationActivity extends Activity {

	private CalibrationView calibrationView;
	private MenuItem captureMenuItem;
	private MenuItem doneMenuItem;
	private MenuItem saveMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		calibrationView = new CalibrationView(this);
		 setContentView(calibrationView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added without ids, so onOptionsItemSelected recognises them by comparing
		// references with these fields.
		captureMenuItem = menu.add("Capture");
		doneMenuItem = menu.add("Done");
		saveMenuItem = menu.add("Save");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item == captureMenuItem) {
			calibrationView.setAction(calibrationView.ACTION_CAPTURE);
		} else if (item == doneMenuItem) {
			calibrationView.setAction(calibrationView.ACTION_DONE);
			Toast toast = Toast.makeText(getApplicationContext(),
					"After calculation - press \"Save\"", Toast.LENGTH_SHORT);
			toast.show();
		} else if (item == saveMenuItem) {
			double[] K = calibrationView.getK();

			SharedPreferences settings = getSharedPreferences("Calibration",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// Each double is narrowed to float, and Save stores whatever the array holds at that
			// moment, zeros if the native code has not written it.
			for (int i = 0; i < 9; i++)
				editor.putFloat("K" + i, (float) K[i]);
			editor.commit();

			// saved toast
			Toast toast = Toast.makeText(getApplicationContext(),
					"saved K matrix", Toast.LENGTH_SHORT);
			toast.show();
			return true;
		}
		return true;
	}

}
