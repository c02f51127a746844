/*
 * Checks that taking a picture with the camera replaces the ball with a round crop of that
 * picture. The test opens menu item 8 and takes the dialog's positive button, which starts an
 * image capture. It then writes a PNG to the file the activity named in its private cameraFile
 * field and hands back a result. Last, it reads the private bitmapSoccer field through reflection.
 * The "media" provider is registered before the activity is built, so it is already in place when
 * the capture starts.
 */
package com.dalmeno.KickBall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8 from the camera, and the round crop; native graphics keep the decoded pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeBallFromCameraTest {
	/** The system media provider, which Android asks to scan a file:// capture target. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every call gets an empty Bundle and every query gets null. Insert, delete and update
		 * change nothing, so the provider exists but never holds a row.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void aCapturedPictureBecomesARoundBall() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		KickBallActivity activity = Robolectric.buildActivity(KickBallActivity.class).setup().get();
		activity.openOptionsMenu();
		// In this dialog the positive button chooses the camera; the gallery test takes the
		// negative one.
		shadowOf(activity).clickMenuItem(8);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the work queued by the click start the capture before the test
		// reads the intent.
		shadowOf(getMainLooper()).idle();

		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// setAccessible is not called, so this read works only if cameraFile can be reached from
		// this package. Its value is a name inside the external storage directory.
		Field cameraFile = KickBallActivity.class.getDeclaredField("cameraFile");
		File output = new File(Environment.getExternalStorageDirectory(), (String) cameraFile.get(activity));
		// The camera app writes a 400x300 picture, red in the middle and blue at the far ends.
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF0000FF);
		// Columns 60 to 339 are red: a band 280 wide with 60 blue columns on each side of the 400.
		for (int x = 60; x < 340; x++) {
			for (int y = 0; y < 300; y++) {
				picture.setPixel(x, y, 0xFFFF0000);
			}
		}
		try (OutputStream out = new FileOutputStream(output)) {
			// PNG is lossless, so the exact ARGB values survive for the pixel checks below.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// -1 is Activity.RESULT_OK. The data is null because the picture is in the file, not in
		// the result.
		shadowOf(activity).receiveResult(capture, -1, null);

		Field field = KickBallActivity.class.getDeclaredField("bitmapSoccer");
		field.setAccessible(true);
		Bitmap ball = (Bitmap) field.get(activity);
		// Radius 40 on a 320-wide screen: the centre 80x80 of the picture scaled to 107x80.
		assertEquals(80, ball.getWidth());
		assertEquals(80, ball.getHeight());
		assertEquals(0xFFFF0000, ball.getPixel(40, 40));
		assertEquals(0xFFFF0000, ball.getPixel(40, 2));
		// The corners lie outside the circle: (3, 3) is about 52 from the centre (40, 40), and
		// (76, 76) is about 51, both past radius 40, so they stay fully transparent.
		assertEquals(0, ball.getPixel(3, 3));
		assertEquals(0, ball.getPixel(76, 76));
	}
}
