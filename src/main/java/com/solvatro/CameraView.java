/*
 * Turns each NV21 preview frame into a grey bitmap from its luminance plane and paints a red cross
 * on the point (K[2], K[5]), so setK must be called before the first frame arrives.
 */
package com.solvatro;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Shows the camera's luminance in grey with a cross on the principal point (K[2], K[5]).
 */
class CameraView extends CameraViewBase {

	/**
	 * Only indices 2 and 5 are read, as the cross's column and row.
	 */
	private double[] K;

	public CameraView(Context context) {
		super(context);
	}

	public void setK(double[] K) {
		this.K = K;
	}

	@Override
	protected Bitmap processFrame(byte[] data) {
		int width = getFrameWidth();
		int height = getFrameHeight();
		// the first width * height bytes of NV21 are the luminance
		int rgba[] = new int[width * height];
		// Multiplying the byte by 0x010101 copies it into red, green and blue; for example 0x19
		// becomes 0xff191919.
		for (int i = 0; i < rgba.length; i++)
			rgba[i] = 0xff000000 | (data[i] & 0xff) * 0x010101;

		// red cross, 10 pixels each side, clipped to the frame
		int cx = (int) Math.round(K[2]);
		int cy = (int) Math.round(K[5]);
		for (int d = -10; d <= 10; d++) {
			if (cx + d >= 0 && cx + d < width && cy >= 0 && cy < height)
				rgba[cy * width + cx + d] = 0xffff0000;
			if (cy + d >= 0 && cy + d < height && cx >= 0 && cx < width)
				rgba[(cy + d) * width + cx] = 0xffff0000;
		}
		return Bitmap.createBitmap(rgba, width, height, Bitmap.Config.ARGB_8888);
	}
}
