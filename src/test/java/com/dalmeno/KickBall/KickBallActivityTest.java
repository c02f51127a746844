/*
 * Tests KickBallActivity on Robolectric, mostly by reaching its private fields and methods through
 * reflection. Each test sets the game state directly and then advances the main looper in 50 ms
 * steps, so the activity's own timer moves the ball, the goal and the clock. Settings are written
 * to the "DALMENO_KICKBALL" preferences before start(), because the activity reads them during
 * setup. Menus are clicked through the shadow activity and dialogs are answered through the latest
 * AlertDialog. The camera preview is driven by calling the fake surface holder's callbacks by hand
 * and feeding the activity hand-built YUV frames.
 */
package com.dalmeno.KickBall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KickBallActivityTest {
	/**
	 * The constants are used as a 320x470 screen. H - AD - R2 is used as the lowest ball centre
	 * and R2 as the ball radius, since the ball bitmap is 2 * R2 = 80 wide.
	 */
	static final int W = 320, H = 470, AD = 50, R2 = 40;

	ActivityController<KickBallActivity> controller;
	KickBallActivity activity;

	@Before
	public void sounds() {
		// Every sound source gets a 100 ms duration and no preparation delay, so each MediaPlayer
		// the activity builds has media info and can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	static SharedPreferences prefs() {
		// Mode 0 is private. The file name must match the one the activity reads and writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("DALMENO_KICKBALL", 0);
	}

	KickBallActivity start() {
		// setup() takes the activity through create, start and resume. The controller is kept so
		// that tests can later pause or destroy it.
		controller = Robolectric.buildActivity(KickBallActivity.class).setup();
		return activity = controller.get();
	}

	static Field field(String name) throws Exception {
		Field f = KickBallActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(activity);
	}

	float num(String name) throws Exception {
		return ((Number) get(name)).floatValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(activity, value);
	}

	/**
	 * Methods are matched by name only and the first match is invoked, so overloads are not told
	 * apart. The arguments must fit that method's parameter types after unboxing.
	 */
	Object call(String name, Object... args) throws Exception {
		for (Method m : KickBallActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(activity, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void tick(int n) {
		// Each tick is 50 ms of main-looper time, one step of the game timer.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50L * n));
	}

	void menu(int id) {
		activity.openOptionsMenu();
		shadowOf(activity).clickMenuItem(id);
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs whatever the button's handler queued before the test goes on.
		shadowOf(getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	int playedSound() throws Exception {
		return shadowOf((MediaPlayer) get("mpSound")).getSourceResId();
	}

	long vibrated() {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow reports the length of the last vibrate call, or 0 if there was none.
		return shadowOf(vibrator).getMilliseconds();
	}

	/** Arms the hit check in mid-field, then sends the ball up into the top edge at x. */
	void hitTop(float x) throws Exception {
		set("ballX", x);
		set("ballY", H / 2F);
		set("ballVX", 0F);
		set("ballVY", 0F);
		tick(1);
		set("ballY", R2 + 1F);
		set("ballVY", -5F);
		// From y = 41 with speed -5 the ball reaches y = 36, which is past the top edge at the
		// radius of 40.
		tick(1);
	}

	ShadowSurfaceView.FakeSurfaceHolder preview() {
		// The first child of the preview layout is the SurfaceView the activity added.
		return shadowOf((SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0))
				.getFakeSurfaceHolder();
	}

	void openPreview() {
		for (SurfaceHolder.Callback callback : preview().getCallbacks()) {
			// The fake surface never calls its callbacks on its own. Calling surfaceCreated here
			// is what makes the activity open a camera, as the camera-id checks show.
			callback.surfaceCreated(preview());
		}
	}

	/** The camera offers these preview sizes (width, height pairs), then the surface changes. */
	void changePreview(Camera camera, int... sizes) {
		ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
		// This resets the list of supported sizes, so only the sizes passed in are offered.
		parameters.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2) {
			parameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		for (SurfaceHolder.Callback callback : preview().getCallbacks()) {
			// Every callback is told the surface is 320x470. The activity then picks a preview
			// size from the offered list.
			callback.surfaceChanged(preview(), 0, W, H);
		}
	}

	// Job 1
	@Test
	public void startLaysOutTheViewsReadsSettingsAndRunsOneTimer() throws Exception {
		// The values are stored as strings, the form the activity reads at start.
		prefs().edit().putString("KICKBALL_GRAVITY", "false").putString("KICKBALL_BESTSCORE1", "42").commit();
		start();
		// The view is an inner class of the activity, so the test compares simple names.
		assertEquals("DemoView", ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildAt(0).getClass()
				.getSimpleName());
		assertTrue(((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0) instanceof SurfaceView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(false, get("bGravity"));
		assertEquals(42, ((int[]) get("bestScore"))[0]);

		// One tick chain: the ball moves by its speed once in 50 ms, the clock a second in 21 ticks.
		set("ballVX", 3F);
		float x = num("ballX");
		tick(1);
		assertEquals(x + 3F, num("ballX"), 0.001F);
		set("time", 10);
		set("timeCounter", 0);
		set("bMode", false);
		tick(21);
		// bMode false makes the clock count up, 10 to 11.
		assertEquals(11, get("time"));
	}

	// Job 2 and sec2min
	@Test
	public void goalModeCountsDownThenRunsSixtySeconds() throws Exception {
		start();
		assertEquals(true, get("bMode"));
		// Negative times are the countdown and end labels, with the level in front. Positive times
		// print as minutes:seconds, so 3600 gives 60:00 rather than hours.
		assertEquals("Lv1:(3)", call("sec2min", -5));
		assertEquals("Lv1:(1)", call("sec2min", -3));
		assertEquals("Lv1:GO!", call("sec2min", -2));
		assertEquals("Lv1:OVER", call("sec2min", -1));
		assertEquals("01:05", call("sec2min", 65));
		assertEquals("60:00", call("sec2min", 3600));
		// Counted in seconds, time goes from -5 through -4, -3 and -2 ("GO!") and then to 60.
		tick(4 * 21);
		assertEquals(60, get("time"));
	}

	@Test
	public void goalScoresTwoWhollyInsideOneHalfInsideNoneOutside() throws Exception {
		start();
		set("time", 30);
		// With radius 40, the ball at x 160 spans 120 to 200 and scores 2 with a 100 ms buzz. At x
		// 90 it spans 50 to 130 and scores 1. At x 40 it spans 0 to 80, scores nothing and plays
		// click2 instead.
		hitTop(W / 2F);
		assertEquals(2, get("score"));
		assertEquals(R.raw.hitwallcut, playedSound());
		assertEquals(100L, vibrated());
		hitTop(W / 4F + 10F);
		assertEquals(3, get("score"));
		hitTop(R2);
		assertEquals(3, get("score"));
		assertEquals(R.raw.click2, playedSound());
		// The countdown scores nothing.
		set("time", -3);
		hitTop(W / 2F);
		assertEquals(3, get("score"));
	}

	@Test
	public void clockAtZeroMovesToTheNextLevelOrEndsTheGame() throws Exception {
		start();
		set("time", 0);
		set("timeCounter", 20);
		set("score", 15);
		// timeCounter 20 means the next tick ends the second. Time 0 with 15 points moves to level
		// 2, which restarts the countdown at -5 with a goal speed of 2.
		tick(1);
		assertEquals(2, get("level"));
		assertEquals(-5, get("time"));
		assertEquals(2F, num("goalVX"), 0F);

		set("time", 0);
		set("timeCounter", 20);
		set("score", 29);
		tick(1);
		assertEquals(-1, get("time"));
		// At level 2, 29 points ends the game. Time goes to -1 and the best-score dialog ranks 29
		// first.
		assertEquals("1 - 29(Your score)\n2 - 0\n3 - 0\n", dialogMessage());
	}

	// Job 3 and issue 4
	@Test
	public void freeModeCountsEachEdgeOnceAHitAndFlashes() throws Exception {
		prefs().edit().putString("KICKBALL_MODE", "false").commit();
		start();
		hitTop(W / 2F);
		assertEquals(1, get("topScore"));
		assertEquals(true, get("bHitTop"));
		// Drawing the view clears the top-edge flash, so the flag lasts until the next draw.
		activity.findViewById(R.id.DrawLayout).draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
		assertEquals(false, get("bHitTop"));

		// One fall onto the bottom edge counts once, however it bounces as it settles.
		set("ballY", H / 2F);
		tick(1);
		set("ballY", H - AD - R2 - 10F);
		set("ballVY", 4F);
		// Starting at y = 370 and moving down 4, the ball meets the bottom limit of 380 and
		// bounces for five seconds, yet bottomScore rises only once.
		tick(100);
		assertEquals(1, get("bottomScore"));
		set("ballY", H / 2F);
		set("ballVY", 0F);
		// A tick in mid-field re-arms the bottom edge, so the next fall counts again.
		tick(1);
		set("ballY", H - AD - R2 - 10F);
		set("ballVY", 4F);
		tick(10);
		assertEquals(2, get("bottomScore"));
		assertEquals(1, get("topScore"));

		set("time", 10);
		set("timeCounter", 0);
		tick(21);
		assertEquals(11, get("time"));
	}

	// Job 4
	@Test
	public void ballFallsBouncesSpinsAndTheGoalMoves() throws Exception {
		start();
		set("ballX", W - R2 - 1F);
		set("ballVX", 10F);
		set("ballVY", 0F);
		float angle = num("ballAngle");
		tick(1);
		// x = 279 + 10 = 289 passes 280 (W - R2). The ball is put back at 280 and its speed is
		// reversed and halved to -5, while gravity adds 0.07 to the vertical speed.
		assertEquals(-5F, num("ballVX"), 0.001F);
		assertEquals(W - R2, num("ballX"), 0.001F);
		assertEquals(0.07F, num("ballVY"), 0.001F);
		assertEquals(angle + 10.07F, num("ballAngle"), 0.001F);

		set("bGravity", false);
		tick(1);
		// With gravity off, the vertical speed stays at 0.07.
		assertEquals(0.07F, num("ballVY"), 0.001F);

		set("level", 2);
		call("setGoal");
		set("goalX", W - W / 4F - 1F);
		tick(1);
		// Speed 2 takes the goal from 239 to 241, past W - W / 4 = 240. The speed flips to -2, but
		// the goal is left at 241 rather than pulled back.
		assertEquals(-2F, num("goalVX"), 0F);
		assertEquals(W - W / 4F + 1F, num("goalX"), 0F);
	}

	// Job 5: kick by motion
	byte[] frame(int width, int height, boolean checkered) {
		// The buffer holds width * height luma bytes followed by half as many chroma bytes. The
		// chroma is set to the neutral 128 and the luma stays 0 outside the block.
		byte[] data = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
		for (int y = 0; y < height && checkered; y++) {
			for (int x = 0; x < width; x++) {
				// Preview rows 144-175 are grid columns 14-17, left of the ball at grid (18, 22).
				if (y >= 144 && y < 176 && x >= 144 && x < 216 && (x / 8 + y / 8) % 2 == 0) {
					data[y * width + x] = 100;
				}
			}
		}
		return data;
	}

	@Test
	public void movingEdgesKickTheBallAwayOnlyWhileThePhoneIsStill() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must exist before start() so that the activity finds it and registers a
		// listener.
		shadowOf(sensors).addSensor(accelerometer);
		start();
		openPreview();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera camera = activity.camera;
		changePreview(camera, 640, 480, 352, 288, 176, 144);
		// Of 640x480, 352x288 and 176x144 offered for a 320x470 surface, the activity takes
		// 352x288.
		assertEquals(352, camera.getParameters().getPreviewSize().width);
		assertTrue(shadowOf(camera).isPreviewing());

		tick(1);
		set("ballX", W / 2F);
		set("ballY", H / 2F);
		set("ballVX", 0F);
		shadowOf(camera).invokePreviewCallback(frame(352, 288, false));
		// The blank frame comes first, so the checkered frame differs from it. The ball is then
		// pushed to the right with a buzz and the kick sound.
		shadowOf(camera).invokePreviewCallback(frame(352, 288, true));
		assertTrue(num("ballVX") > 1F);
		assertTrue(vibrated() > 30L);
		assertEquals(R.raw.kickcut, playedSound());

		// A shaken phone finds no edges.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 3F, 0F, 0F }).setTimestamp(SystemClock.elapsedRealtimeNanos())
				.build());
		tick(1);
		float vx = num("ballVX");
		shadowOf(camera).invokePreviewCallback(frame(352, 288, false));
		shadowOf(camera).invokePreviewCallback(frame(352, 288, true));
		assertEquals(vx, num("ballVX"), 0F);

		// A new preview size resizes the grid. Colour alone marks edges: the block's luma is even,
		// its chroma checkered cell by cell, so grid cell (8, 8) is an edge.
		tick(1);
		changePreview(camera, 176, 144);
		byte[] colour = frame(176, 144, false);
		// A clone is passed because the array is changed below. This unchanged frame is the one
		// the colour frame is compared with.
		shadowOf(camera).invokePreviewCallback(colour.clone());
		for (int y = 48; y < 96; y++) {
			for (int x = 48; x < 96; x++) {
				colour[y * 176 + x] = 100;
				// Each 2x2 pixel block shares one interleaved chroma pair, at row y / 2 and column
				// x / 2 * 2. Only the first byte of the pair alternates, between 200 and 128.
				colour[176 * 144 + y / 2 * 176 + x / 2 * 2] = (byte) ((x / 8 + y / 8) % 2 == 0 ? 200 : 128);
			}
		}
		shadowOf(camera).invokePreviewCallback(colour);
		// 144 / 8 gives 18 cells across the preview height. Cell 8 counted from the far side is
		// index 18 - 8 - 1 = 9.
		assertTrue(((boolean[][]) get("edgeData"))[144 / 8 - 8 - 1][8]);

		controller.pause().stop().destroy();
		// Destroying the activity removes its accelerometer listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	// Job 6
	@Test
	public void drawsTheGameAndATapOpensTheMenu() throws Exception {
		start();
		Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		View demo = ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildAt(0);
		demo.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The shadow canvas describes each drawn bitmap by its resource name.
		assertTrue(drawn, drawn.contains("drawable/goal") && drawn.contains("drawable/soccer2"));
		assertEquals("0", shadowOf(canvas).getDrawnTextEvent(0).text);
		// At start the score text reads 0 and the clock, at time -5, reads "Lv1:(3)".
		assertEquals("Lv1:(3)", shadowOf(canvas).getDrawnTextEvent(1).text);

		assertNull(get("myMenu"));
		// A touch released on the game view opens the options menu, whose item 1 is Reset.
		demo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10F, 10F, 0));
		shadowOf(getMainLooper()).idle();
		assertEquals("Reset", shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());
	}

	// Job 7
	@Test
	public void resetRestartsLevelOneWithTheBallInTheCentre() throws Exception {
		start();
		set("level", 3);
		set("time", 12);
		set("score", 40);
		set("topScore", 2);
		set("bottomScore", 5);
		set("ballX", 10F);
		menu(1);
		assertEquals(1, get("level"));
		assertEquals(-5, get("time"));
		assertEquals(0, ((int) get("score")) + (int) get("topScore") + (int) get("bottomScore"));
		assertEquals(W / 2F, num("ballX"), 0F);
		assertEquals(H / 2F, num("ballY"), 0F);
		// Reset also puts the goal width back to W / 2, which is 160.
		assertEquals(W / 2F, num("goalW"), 0F);
	}

	// Job 8, from the gallery
	@Test
	public void changeBallFromTheGalleryCutsARoundBall() throws Exception {
		start();
		Bitmap before = (Bitmap) get("bitmapSoccer");
		menu(8);
		// The negative button chooses the gallery, which is asked for through an ACTION_PICK on
		// the external images URI.
		button(DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A one-byte stream is registered for the picked URI so that the content resolver can open
		// it.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(new byte[1]));
		shadowOf(activity).receiveResult(pick, -1, new Intent().setData(picked));
		Bitmap ball = (Bitmap) get("bitmapSoccer");
		assertNotSame(before, ball);
		// The new ball is 2 * R2 = 80 square, whatever was picked.
		assertEquals(2 * R2, ball.getWidth());
		assertEquals(2 * R2, ball.getHeight());
	}

	// Job 9 and the best-score rule
	@Test
	public void bestScoreKeepsTheTopThree() throws Exception {
		prefs().edit().putString("KICKBALL_BESTSCORE1", "50").putString("KICKBALL_BESTSCORE2", "30")
				.putString("KICKBALL_BESTSCORE3", "10").commit();
		start();
		menu(5);
		assertEquals("1 - 50\n2 - 30\n3 - 10\n", dialogMessage());
		// A new 30 ties second place and goes in above the old 30, which moves to third while 10
		// drops out. A 5 places nowhere and is shown under the list.
		call("showBestScore", 30);
		assertEquals("1 - 50\n2 - 30(Your score)\n3 - 30\n", dialogMessage());
		call("showBestScore", 5);
		assertEquals("1 - 50\n2 - 30\n3 - 30\nYour score - 5", dialogMessage());
		assertEquals("30", prefs().getString("KICKBALL_BESTSCORE3", null));
	}

	// Job 10
	@Test
	public void modeMenuSwitchesToFreeModeRestartsAndSaves() throws Exception {
		start();
		set("time", 20);
		menu(6);
		// The negative answer chooses free mode. The clock restarts at -5, the choice is saved as
		// "false" and the menu title changes to match.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(false, get("bMode"));
		assertEquals(-5, get("time"));
		assertEquals("false", prefs().getString("KICKBALL_MODE", null));
		assertEquals("Mode: free", shadowOf(activity).getOptionsMenu().findItem(6).getTitle().toString());
	}

	// Job 11
	@Test
	public void gravitySoundAndVibrateSwitchOffAndStayOff() throws Exception {
		start();
		for (int id = 2; id <= 4; id++) {
			menu(id);
			// Items 2 to 4, each answered with the negative button, turn off gravity, sound and
			// vibration.
			button(DialogInterface.BUTTON_NEGATIVE);
		}
		controller.pause().stop().destroy();
		// The second start reads the three switches back from the preferences.
		start();
		assertEquals(false, get("bSound"));
		assertEquals(false, get("bVibrate"));
		assertEquals(false, get("bGravity"));
		set("time", 30);
		hitTop(W / 2F);
		assertEquals(2, get("score"));
		assertNull(get("mpSound"));
		assertEquals(0L, vibrated());
		// Scoring still works with no sound and no buzz. The upward speed of -5 comes back
		// reversed and halved to 2.5, with no gravity added.
		assertEquals(2.5F, num("ballVY"), 0F);
	}

	// Job 12
	@Test
	public void cameraMenuChoosesTheFrontCameraForTheNextPreview() throws Exception {
		start();
		menu(7);
		// With no camera info registered, the activity reports a single camera and shows no
		// dialog.
		assertEquals("This device has one camera only.", ShadowToast.getTextOfLatestToast());

		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		openPreview();
		menu(7);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", prefs().getString("KICKBALL_FRONTCAMERA", null));
		assertEquals("The new camera is used when the game reopens.", ShadowToast.getTextOfLatestToast());
		// The choice is saved, but the open preview keeps camera 0 until its surface is made
		// again.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		for (SurfaceHolder.Callback callback : preview().getCallbacks()) {
			callback.surfaceDestroyed(preview());
		}
		openPreview();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	// Job 13
	@Test
	public void backKeyAsksBeforeClosing() throws Exception {
		start();
		// Back is consumed and only asks. The activity finishes after the positive answer.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertEquals("Exit the game?", dialogMessage());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	// Job 14
	@Test
	public void pauseReleasesTheSoundAndStopsTheTimerUntilResume() throws Exception {
		start();
		// Playing a sound is what creates mpSound.
		call("playSound", 0);
		MediaPlayer player = (MediaPlayer) get("mpSound");
		set("ballVX", 2F);
		controller.pause();
		assertNull(get("mpSound"));
		// Pause releases the player to END and clears the field. The timer stops too, so ten ticks
		// leave x alone.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		float x = num("ballX");
		tick(10);
		assertEquals(x, num("ballX"), 0F);
		controller.resume();
		// After resume, idling lets the timer start again, and the next 50 ms tick moves x by 2.
		shadowOf(getMainLooper()).idle();
		x = num("ballX");
		tick(1);
		assertEquals(x + 2F, num("ballX"), 0.001F);
	}
}
