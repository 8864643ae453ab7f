package com.solvatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

class CalibrationView extends CameraViewBase {

	static {
		// Runs when the class loads, before any Calibration call can reach the native method.
		System.loadLibrary("solvatro");
	}

	public CalibrationView(Context context) {
		super(context);
		// A one-element array shares storage with the native call. setAction writes here, so the
		// next frame passes the new action.
		action = new int[1];
		action[0] = ACTION_PREVIEW;
	}

	// C++ calibration function to call
	public native String Calibration(int width, int height, byte yuv[],
			int[] rgba, double[] K, int[] action);

	// private variables
	private String nativeLog;

	// output matrix
	private double[] K = new double[9];

	// current action, passed to native code as an array
	private int action[];

	// action values passed to native code
	// DON'T MODIFY
	public final int ACTION_PREVIEW = 0;
	public final int ACTION_CAPTURE = 1;
	public final int ACTION_DONE = 2;

	// do processing frame
	@Override
	protected Bitmap processFrame(byte[] data) {
		int frameSize = getFrameWidth() * getFrameHeight();
		// One int per pixel, allocated every frame. For example, 640x480 gives 307200 ints.
		int rgba[] = new int[frameSize];

		// native code fills rgba with the processed frame
		nativeLog = Calibration(getFrameWidth(), getFrameHeight(), data, rgba, K,
				action);
		Log.i("Solvatro", nativeLog);

		Bitmap bmp = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(),
				Bitmap.Config.ARGB_8888);
		// Stride equals width because rgba rows are packed with no padding.
		bmp.setPixels(rgba, 0 /* offset */, getFrameWidth() /* stride */, 0, 0,
				getFrameWidth(), getFrameHeight());

		return bmp;
	}

	/*
	 * return current action
	 */
	public int getAction() {
		return action[0];
	}

	/*
	 * set current action
	 */
	public void setAction(int newAction) {
		action[0] = newAction;
	}

	public double[] getK() {
		return K;
	}

}
