/*
 * Reads the nine calibration values stored as K0 to K8 in the "Calibration" preferences into a
 * double array, hands it to the CameraView with setK, then shows that view full-screen.
 */
package com.solvatro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

public class MainActivity extends Activity {

	private CameraView cameraView;
	private double K[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// create camera view
		cameraView = new CameraView(this);

		SharedPreferences settings = getSharedPreferences("Calibration",
				Context.MODE_PRIVATE);

		K = new double[9];
		// A key that was never saved yields 0, so before any calibration the matrix is all zeros.
		for (int i = 0; i < 9; i++)
			K[i] = settings.getFloat("K" + i, 0);

		cameraView.setK(K);
		setContentView(cameraView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
}
