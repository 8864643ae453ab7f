/*
 * Ties an android.hardware.Camera to the view's surface lifecycle: surfaceCreated opens the
 * camera, surfaceChanged picks a preview size and starts preview, and surfaceDestroyed releases
 * the camera. Each frame then reaches onPreviewFrame, which passes it to the subclass's
 * processFrame and draws the result on the surface. frameWidth and frameHeight are set only in
 * surfaceChanged, so processFrame can rely on them only after that call.
 */
package com.solvatro;

import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Runs the camera for its surface: each preview frame (NV21) goes to processFrame, and the bitmap
 * that comes back is drawn centred on the view.
 */
public abstract class CameraViewBase extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private int frameWidth;
	private int frameHeight;

	public CameraViewBase(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Preview must be stopped before the preview size is changed.
		camera.stopPreview();
		// the supported preview size closest to the view's
		Camera.Parameters params = camera.getParameters();
		Camera.Size best = null;
		// Keeps the size with the smallest sum of width and height differences, and the strict
		// comparison keeps the earlier size on a tie; for a 640 x 480 view, 640 x 480 scores 0 and
		// beats 720 x 480 at 80.
		for (Camera.Size size : params.getSupportedPreviewSizes())
			if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(best.width - width) + Math.abs(best.height - height))
				best = size;
		frameWidth = best.width;
		frameHeight = best.height;
		params.setPreviewSize(frameWidth, frameHeight);
		camera.setParameters(params);
		// frames come only with a preview target; the view's own surface shows the processed bitmaps
		try {
			camera.setPreviewTexture(new SurfaceTexture(0));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is detached first so no frame arrives while the camera is being released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Bitmap bmp = processFrame(data);
		Canvas canvas = getHolder().lockCanvas();
		// lockCanvas returns null when the surface isn't ready, and then the frame is dropped.
		if (canvas != null) {
			// A 640 x 480 bitmap on an 800 x 600 canvas is drawn at (80, 60).
			canvas.drawBitmap(bmp, (canvas.getWidth() - bmp.getWidth()) / 2,
					(canvas.getHeight() - bmp.getHeight()) / 2, null);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	// turns a preview frame into the bitmap to show
	protected abstract Bitmap processFrame(byte[] data);
}
