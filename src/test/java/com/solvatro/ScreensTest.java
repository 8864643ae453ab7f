/*
 * Robolectric tests that drive the preferences, main and calibration screens. ShadowScreen
 * replaces every SurfaceView's holder so that each lockCanvas draws into a fresh 800 x 600 bitmap,
 * which the tests read pixel by pixel. start replays the system's surface callbacks on the
 * activity's camera view and returns its camera's shadow, whose invokePreviewCallback feeds
 * synthetic NV21 frames. K travels through the "Calibration" preferences as floats K0 to K8.
 */
package com.solvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.ShadowScreen.class)
public class ScreensTest {

	// a surface whose canvas draws into an 800 x 600 bitmap
	@Implements(SurfaceView.class)
	public static class ShadowScreen extends ShadowSurfaceView {
		/**
		 * Static so tests can read it without the shadow instance, and each lockCanvas replaces
		 * it, so it holds only the latest frame.
		 */
		static Bitmap screen;
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * The tests both seed and check K through this file.
	 */
	SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Calibration", 0);
	CameraViewBase view;

	@Test
	public void preferencesSaveLoadAndRefuseABadField() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// With nothing stored, field 8 shows 0.0.
		assertEquals("0.0", activity.editTextK[8].getText().toString());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Fields get 0.5, 1.5 up to 8.5, and menu item 0 is expected to store field i as K + i.
		for (int i = 0; i < 9; i++)
			activity.editTextK[i].setText(i + ".5");
		activity.onOptionsItemSelected(menu.getItem(0));
		for (int i = 0; i < 9; i++)
			assertEquals(i + 0.5f, settings.getFloat("K" + i, -1), 0);

		// one empty field: nothing is stored
		activity.editTextK[0].setText("7");
		activity.editTextK[4].setText("");
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("error in K matrix", ShadowToast.getTextOfLatestToast());
		// K0 still holds 0.5 rather than 7, so even the valid fields were not written.
		assertEquals(0.5f, settings.getFloat("K0", -1), 0);

		// load drops the edits
		activity.onOptionsItemSelected(menu.getItem(1));
		// Item 1 reloads the stored values, undoing both the 7 and the emptied field.
		assertEquals("0.5", activity.editTextK[0].getText().toString());
		assertEquals("4.5", activity.editTextK[4].getText().toString());
	}

	// starts the activity and its view's 640 x 480 camera as the system would
	ShadowCamera start(Class<? extends Activity> activityClass) {
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();
		view = (CameraViewBase) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		// camera is private in CameraViewBase, so it is read by reflection.
		return shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));
	}

	// the screen after a frame whose luminance is x / 4 at column x, with K stored
	Bitmap show(float cx, float cy) {
		// Row-major 3 x 3: fx at 0, cx at 2, fy at 4, cy at 5 and 1 at 8.
		float[] K = { 500, 0, cx, 0, 500, cy, 0, 0, 1 };
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < 9; i++)
			editor.putFloat("K" + i, K[i]);
		editor.commit();
		// One luminance byte per pixel plus half as many chroma bytes, which are left at zero
		// here.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 640 * 480; i++)
			frame[i] = (byte) (i % 640 / 4);
		start(MainActivity.class).invokePreviewCallback(frame);
		return ShadowScreen.screen;
	}

	@Test
	public void mainShowsTheFrameWithACrossOnThePrincipalPoint() {
		// the frame is centred, 80 and 60 pixels in
		Bitmap screen = show(300, 200);
		assertEquals(0xff191919, screen.getPixel(80 + 100, 60 + 50));
		assertEquals(Color.RED, screen.getPixel(80 + 300, 60 + 200));
		// Five pixels right of the centre still lies on the 10-pixel arm.
		assertEquals(Color.RED, screen.getPixel(80 + 305, 60 + 200));

		// With the cross moved to (100, 400), (300, 200) shows plain grey, so every frame uses the
		// K stored at that point.
		screen = show(100, 400);
		assertEquals(Color.RED, screen.getPixel(80 + 100, 60 + 400));
		assertEquals(0xff4b4b4b, screen.getPixel(80 + 300, 60 + 200));
	}

	// an NV21 frame of a 9 x 6 chessboard, 22 squares away, turned by ax about x and ay about y
	// and seen by fx = fy = 500, cx = 320, cy = 240
	static byte[] board(double ax, double ay) {
		// r1 and r2 are the board's axes in camera coordinates and n is its normal, and each axis
		// is perpendicular to n.
		double[] r1 = { Math.cos(ay), 0, -Math.sin(ay) };
		double[] r2 = { Math.sin(ax) * Math.sin(ay), Math.cos(ax), Math.sin(ax) * Math.cos(ay) };
		double[] n = { Math.cos(ax) * Math.sin(ay), -Math.sin(ax), Math.cos(ax) * Math.cos(ay) };
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 gives neutral chroma and the grey shown around the board.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int v = 0; v < 480; v++)
			for (int u = 0; u < 640; u++) {
				// where the pixel's ray meets the board, in squares from its corner
				double dx = (u - 320) / 500.0, dy = (v - 240) / 500.0;
				// Depth at which the ray (dx, dy, 1) meets the plane through (0, 0, 22) with
				// normal n; at ax = ay = 0 it is 22 for every pixel.
				double l = 22 * n[2] / (n[0] * dx + n[1] * dy + n[2]);
				double[] p = { l * dx, l * dy, l - 22 };
				// Projecting onto the axes and shifting by 5 and 3.5 puts the board centre in the
				// middle of the squares: the image centre (320, 240) gives x = 5 and y = 3.5.
				double x = r1[0] * p[0] + r1[1] * p[1] + r1[2] * p[2] + 5;
				double y = r2[0] * p[0] + r2[1] * p[1] + r2[2] * p[2] + 3.5;
				// 10 x 7 squares in a white margin of one square
				if (x >= -1 && x < 11 && y >= -1 && y < 8)
					frame[v * 640 + u] = (byte) (x < 0 || x >= 10 || y < 0 || y >= 7
							|| ((int) x + (int) y) % 2 == 1 ? 230 : 20);
			}
		return frame;
	}

	@Test
	public void calibrationCapturesViewsAndSavesK() {
		ShadowCamera camera = start(CalibrationActivity.class);
		CalibrationView calibration = (CalibrationView) view;
		Activity activity = (Activity) view.getContext();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Tilt pairs (ax, ay) in radians, one per captured view.
		double[][] poses = { { 0.6, 0.1 }, { -0.1, 0.6 }, { -0.5, -0.5 } };

		// a frame with no board leaves Capture waiting for the next frame; it shows in colour, black
		// with V and U at their highest giving red below blue and no green
		byte[] none = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(none, 640 * 480, none.length, (byte) 255);
		activity.onOptionsItemSelected(menu.getItem(0));
		camera.invokePreviewCallback(none);
		assertEquals(calibration.ACTION_CAPTURE, calibration.getAction());
		// (400, 300) lies inside the frame drawn at (80, 60).
		int color = ShadowScreen.screen.getPixel(400, 300);
		assertEquals(0, Color.green(color));
		assertTrue(Color.red(color) > 100 && Color.blue(color) > Color.red(color) + 30);
		for (int i = 0; i < 3; i++) {
			if (i > 0)
				activity.onOptionsItemSelected(menu.getItem(0));
			camera.invokePreviewCallback(board(poses[i][0], poses[i][1]));
			// A frame that shows the board ends the capture and returns to preview.
			assertEquals(calibration.ACTION_PREVIEW, calibration.getAction());
			if (i == 1) {
				// Done with two views, then Save: K stays zero
				activity.onOptionsItemSelected(menu.getItem(1));
				camera.invokePreviewCallback(board(0, 0));
				activity.onOptionsItemSelected(menu.getItem(2));
				// If nothing were written the default of -1 would appear, so a zero K was saved.
				assertEquals(0, settings.getFloat("K0", -1), 0);
			}
		}
		activity.onOptionsItemSelected(menu.getItem(1));
		// As after two views, a frame follows Done before Save.
		camera.invokePreviewCallback(board(0, 0));
		assertEquals(calibration.ACTION_PREVIEW, calibration.getAction());
		activity.onOptionsItemSelected(menu.getItem(2));

		// The results are checked against the fx = fy = 500, cx = 320 and cy = 240 used to draw
		// the boards, within 15 on the focal lengths and 4 pixels on the centre, and K8 must be
		// exactly 1.
		assertEquals(500, settings.getFloat("K0", 0), 15);
		assertEquals(320, settings.getFloat("K2", 0), 4);
		assertEquals(500, settings.getFloat("K4", 0), 15);
		assertEquals(240, settings.getFloat("K5", 0), 4);
		assertEquals(1, settings.getFloat("K8", 0), 0);
	}
}
