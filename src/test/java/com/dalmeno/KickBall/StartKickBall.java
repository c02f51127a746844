/*
 * Runs the game on Robolectric with native graphics, as a device would. The surface callbacks are
 * called by hand, sized to the decor view, so the activity opens its camera and picks a preview.
 * The looper is then idled for three seconds of game time, and the decor view is drawn into a
 * bitmap and saved as a PNG.
 */
package com.dalmeno.KickBall;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game on Robolectric as a device would: the activity, its preview surface and so the
 * camera; lets it run three seconds and saves the screen as target/kickball.png. Not part of the
 * test run: mvn test -Dtest=StartKickBall
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKickBall {
	@Test
	public void play() throws Exception {
		KickBallActivity activity = Robolectric.buildActivity(KickBallActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder never fires these callbacks on its own. Created then changed is the
		// order in which the camera is opened and then sized.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, screen.getWidth(), screen.getHeight());
		}
		// Three seconds is sixty of the activity's 50 ms ticks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target directory must already exist, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/kickball.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("KickBall ran 3 s with the camera open: " + activity.camera + "; screen saved as target/kickball.png");
	}
}
