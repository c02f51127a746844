/*
 * Runs a kick-the-ball game driven by the camera: each preview frame is reduced to a coarse grid
 * of cells that show both frame-to-frame change and contrast with neighbours, and grid cells under
 * the ball push it away. A 50 ms timer tick advances the clock, moves the ball and goal, bounces
 * them off the edges, scores wall or goal hits and requests a redraw; a custom view draws the
 * ball, goal and text. When bMode is true the game is timed with levels and a moving goal at the
 * top; otherwise it counts hits on the top and bottom edges while a clock runs up. Settings and
 * scores are kept in shared preferences as strings. onCreate must run calParameter before reset,
 * because the ball, goal and text sizes all come from the screen size.
 */
package com.dalmeno.KickBall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class KickBallActivity extends Activity {
	// Preferences
	private static final String PREF = "DALMENO_KICKBALL";
	/**
	 * Each flag is stored as the string "true" or "false", and each score as a decimal string;
	 * getPref parses them back.
	 */
	private static final String PREF_SOUND = "KICKBALL_SOUND";
	private static final String PREF_VIBRATE = "KICKBALL_VIBRATE";
	private static final String PREF_GRAVITY = "KICKBALL_GRAVITY";
	private static final String PREF_MODE = "KICKBALL_MODE";
	private static final String PREF_BESTSCORE1 = "KICKBALL_BESTSCORE1";
	private static final String PREF_BESTSCORE2 = "KICKBALL_BESTSCORE2";
	private static final String PREF_BESTSCORE3 = "KICKBALL_BESTSCORE3";
	private static final String PREF_TOPSCORE = "KICKBALL_TOPSCORE";
	private static final String PREF_BOTTOMSCORE = "KICKBALL_BOTTOMSCORE";
	private static final String PREF_FRONTCAMERA = "KICKBALL_FRONTCAMERA";

	// Units
	private static final int INIT_TIME = -5;
	/**
	 * The clock advances only every 21 ticks (timeCounter counts 0 to 20 and then resets), so one
	 * clock step takes about 1.05 s.
	 */
	private static final int TICK_INTERVAL = 50;

	// Threshold
	private static final float GRAVITY = -0.07F;
	/**
	 * Used in findBallForce, divided by ballRadius squared, so the push per edge cell is the same
	 * relative to ball size on any screen.
	 */
	private static final float BALL_FORCE_COEF = 4200.0F;
	/**
	 * Limit on the summed absolute change of the three accelerometer axes between ticks; above it,
	 * edge detection is off for that tick.
	 */
	private static final float GSENSOR_THRESHOLD = 1.0F;
	/**
	 * Compared with the change in the raw luma byte of a cell between frames; a smaller change is
	 * never an edge.
	 */
	private static final int EDGE_Y_THRESHOLD = 20;
	private static final int EDGE_Y_THRESHOLD2 = 20;
	private static final int EDGE_UV_THRESHOLD = 180;
	/**
	 * The r, g, b values are fixed point scaled by 1024 (1192 is about 1.164 × 1024), so 15360 is
	 * 15 colour units and 5120 below is 5 units.
	 */
	private static final int EDGE_RGB_THRESHOLD = 15360;
	private static final int EDGE_RGB_THRESHOLD2 = 5120;
	/**
	 * Sampling step in preview pixels. For example, a 320×240 preview gives a grid 30 wide (240/8)
	 * and 40 high (320/8).
	 */
	private static final int SIZE_COEF = 8;

	// Colors
	private static final int TOP_COLOR = 0xFF0000FF;
	/**
	 * In two-edge mode the screen flashes in this colour when the top edge is hit, and in
	 * TOP_COLOR when the bottom edge is hit.
	 */
	private static final int BOTTOM_COLOR = 0xFFFF0000;
	private static final int TIME_COLOR = 0xFFCCCCCC;

	// Images
	private static final int SELECT_IMAGE = 100;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
	 */
	private static final int SELECT_CAMERA = 101;

	// Menu IDs
	private static final int MENU_RESET = 1;
	private static final int MENU_SOUND = 2;
	private static final int MENU_VIBRATE = 3;
	private static final int MENU_GRAVITY = 4;
	private static final int MENU_BESTSCORE = 5;
	private static final int MENU_MODE = 6;
	private static final int MENU_CAMERA = 7;
	private static final int MENU_CHANGEBALL = 8;

	// Adview Setting
	private static final int ADVIEW_HEIGHT = 50;

	// Dimensions
	private int screenWidth;
	private int screenHeight;
	/**
	 * Height of the ad strip in pixels, from 50 dp; the bottom wall for the ball sits at
	 * screenHeight minus this.
	 */
	private int adview_height;
	private float ballX;
	private float ballY;
	private float ballRadius;
	private float timeX;
	private float topX;
	private float bottomX;
	private float textS;
	/**
	 * Text baseline, 1.2 times the text size, so the first line of text is not clipped at the top.
	 */
	private float textY;
	/**
	 * Screen pixels per grid cell, used only to plot the debug edge points.
	 */
	private float scaleX;
	private float scaleY;

	// Layout
	private LinearLayout layoutDemo = null;

	// Score
	private int topScore = 0;
	private int bottomScore = 0;
	private int score = 0;

	// Time
	private int time = 0;
	private int timeCounter = 0;

	// Edge Preview
	private int[] lastRData;
	/**
	 * The last colour stored for each grid cell, at index edgeDataH*j + i. Cells are overwritten
	 * as they are scanned, so during a scan the cells already done hold this frame's values.
	 */
	private int[] lastGData;
	private int[] lastBData;
	private byte[] lastYData;
	private boolean[][] edgeDataUV;
	/**
	 * Result grid indexed [x][y] in screen orientation, true where a cell counts as a moving edge.
	 */
	private boolean[][] edgeData;
	private int edgeDataW;
	private int edgeDataH;
	/**
	 * False until the first preview frame after a preview-size change has sized the grid; drawing
	 * the debug grid waits for it.
	 */
	private boolean bEdgeDataInit = false;
	/**
	 * Set once the very first cell has been scanned; until then that cell is marked as no edge.
	 */
	private boolean bRGBInit = false;

	// Ball
	private float ballVX = 0.0F;
	private float ballVY = 0.0F;
	/**
	 * Rotation in degrees for canvas.rotate; each tick adds vx + vy, so the ball spins with its
	 * speed.
	 */
	private float ballAngle = 0.0F;
	private Bitmap bitmapSoccer = null;

	// Goal
	private float goalW;
	private float goalH;
	private float goalX;
	private float goalY;
	/**
	 * Horizontal goal speed in pixels per tick, set by setGoal and flipped when the goal leaves
	 * the screen.
	 */
	private float goalVX = 0.0F;
	private Bitmap bitmapGoal = null;

	// Best Score
	private int[] bestScore = new int[3];

	// Criteria
	private boolean bHitTop = false;
	/**
	 * Set when a top or bottom hit scores; onDraw reads it to fade the goal or flash the screen.
	 */
	private boolean bHitBottom = false;
	/**
	 * Arming flags: an edge hit scores only when the flag is set. A hit clears it, and onTick sets
	 * it again once the ball is back in the middle band of the screen, so one bounce cannot score
	 * twice.
	 */
	private boolean bHitTopCheck = false;
	private boolean bHitBottomCheck = false;

	/**
	 * Latest accelerometer reading, written by onSensorChanged and compared between ticks in
	 * onTick.
	 */
	private float realAccX;
	private float realAccY;
	private float realAccZ;
	/**
	 * True for a tick when the device moved less than GSENSOR_THRESHOLD; findBitmapEdge marks no
	 * edges while it is false.
	 */
	private boolean bDetect;

	// Settings
	private boolean bDebug = false;
	/**
	 * Loaded by getPref and changed by the menu dialogs, which also save them.
	 */
	private boolean bSound;
	private boolean bMode;
	private boolean bGravity;
	private boolean bVibrate;
	/**
	 * Read only in Preview.surfaceCreated, so a change applies the next time the camera is opened.
	 */
	private boolean bFrontCamera = true;

	/**
	 * Drives goal size and speed in setGoal and the target score of level × 15 in onTick.
	 */
	private int level = 1;

	// Ads
	private AdView adView;

	// Timer for Acc Threshold
	private MyTimer mt;

	// Global UI Element
	private Menu myMenu;

	// Media
	private MediaPlayer mpSound = null;
	/**
	 * Used for a short pulse on kicks and edge hits when bVibrate is set.
	 */
	private Vibrator vibrator;

	// Demo View
	private DemoView demoView;

	/**
	 * Gets the result from the display metrics; every size is a fixed share of the screen width,
	 * with integer division done before conversion to float. For example, a width of 720 gives
	 * ballRadius 90, a 180 px ball bitmap, text size 72, textY 86.4, and score positions at x 120,
	 * 360 and 600.
	 */
	private void calParameter() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		adview_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ADVIEW_HEIGHT, getResources()
				.getDisplayMetrics());

		ballX = (screenWidth / 2);
		ballY = (screenHeight / 2);
		ballRadius = (screenWidth / 8);
		bottomX = (screenWidth / 6);
		topX = (screenWidth * 5 / 6);
		timeX = (screenWidth * 3 / 6);
		this.textS = (screenWidth / 10);
		this.textY = (this.textS * 1.2F);

		generateBallBitmap(null);
	}

	/**
	 * The order of calls matters: calParameter sets the screen size before reset, because reset
	 * calls setGoal, which sizes the goal from screenWidth. reset also zeroes the top and bottom
	 * scores that getPref has just loaded. Building MyTimer at the end registers the accelerometer
	 * listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vibrator = ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE));

		setContentView(R.layout.main);

		getPref();

		calParameter();

		reset();

		layoutDemo = ((LinearLayout) findViewById(R.id.DrawLayout));
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.SMART_BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.AdLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// The camera surface goes into the preview frame; its surface callbacks open the camera
		// and start the frames that feed the game.
		preview = new Preview(this);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.preview);
		frameLayout.addView(preview);

		// This is a 24-hour countdown ticking every 50 ms. The ticks, not the countdown, drive the
		// game. onResume starts it, so that one tick chain runs.
		mt = new MyTimer(86400000L, TICK_INTERVAL);
	}

	/**
	 * Asks whether the new ball comes from the camera or the gallery. For the camera, the photo
	 * name (prefix plus timestamp) is kept in cameraFile so onActivityResult can find the file in
	 * the external storage root.
	 */
	private void setBallBitmap() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.changeball_msg));
		dialog.setPositiveButton(getString(R.string.fromcamera), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
				cameraFile = ("KickBall" + timeStampFormat.format(new Date()) + ".jpg");
				File photo = new File(Environment.getExternalStorageDirectory(), cameraFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				KickBallActivity.this.startActivityForResult(intent, SELECT_CAMERA);
			}
		});
		dialog.setNegativeButton(getString(R.string.fromfile), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				KickBallActivity.this.startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_IMAGE);
			}
		});
		dialog.show();
	}

	/**
	 * With null, it uses the bundled ball image scaled to 2r × 2r. With a photo, it scales the
	 * shorter side to 2r while keeping the aspect ratio, crops a centred square and clears all
	 * pixels outside the inscribed circle. For example, with r = 90 a 400×300 photo is scaled to
	 * 240×180 and cropped from x = 30 to 180×180. The previous bitmap is recycled first.
	 */
	private void generateBallBitmap(Bitmap temp_bitmap) {
		if (bitmapSoccer != null) {
			bitmapSoccer.recycle();
			bitmapSoccer = null;
		}

		if (temp_bitmap == null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmapSoccer = BitmapFactory.decodeResource(getResources(), R.drawable.soccer2,
					opt);
			bitmapSoccer = Bitmap.createScaledBitmap(bitmapSoccer, (int) (ballRadius * 2.0F),
					(int) (ballRadius * 2.0F), true);
		} else {
			int temp_bitmap_w = temp_bitmap.getWidth();
			int temp_bitmap_h = temp_bitmap.getHeight();

			if (temp_bitmap_w > temp_bitmap_h) {
				bitmapSoccer = Bitmap.createScaledBitmap(temp_bitmap, (int) (ballRadius * 2.0F) * temp_bitmap_w
						/ temp_bitmap_h, (int) (ballRadius * 2.0F), true);
				bitmapSoccer = Bitmap.createBitmap(bitmapSoccer,
						(bitmapSoccer.getWidth() - bitmapSoccer.getHeight()) / 2, 0,
						(int) (ballRadius * 2.0F), (int) (ballRadius * 2.0F));
			} else {
				bitmapSoccer = Bitmap.createScaledBitmap(temp_bitmap, (int) (ballRadius * 2.0F), (int) (ballRadius * 2.0F)
						* temp_bitmap_h / temp_bitmap_w, true);
				bitmapSoccer = Bitmap.createBitmap(bitmapSoccer, 0,
						(bitmapSoccer.getHeight() - bitmapSoccer.getWidth()) / 2,
						(int) (ballRadius * 2.0F), (int) (ballRadius * 2.0F));
			}

			int ball_w = bitmapSoccer.getWidth();
			int ball_h = bitmapSoccer.getHeight();
			int ball_min;

			if (ball_w > ball_h) {
				ball_min = ball_h;
			} else {
				ball_min = ball_w;
			}

			// Square of the circle radius. For a 180 px ball this is 90 × 90 = 8100, and any pixel
			// whose squared distance from (90, 90) is 8100 or more becomes transparent, edge
			// included.
			int ball_r2 = ball_min / 2 * (ball_min / 2);

			int pixel_in = 0;
			int[] pixels = new int[ball_w * ball_h];
			bitmapSoccer.getPixels(pixels, 0, ball_w, 0, 0, ball_w, ball_h);

			// Clear everything outside the inscribed circle
			for (int i = 0; i < ball_h; i++) {
				for (int j = 0; j < ball_w; j++) {
					if ((i - ball_h / 2) * (i - ball_h / 2) + (j - ball_w / 2) * (j - ball_w / 2) >= ball_r2) {
						pixels[pixel_in] = 0;
					}
					pixel_in++;
				}
			}
			bitmapSoccer.setPixels(pixels, 0, ball_w, 0, 0, ball_w, ball_h);
		}
	}

	/**
	 * The camera branch does not check resultCode; it only tries to decode the file named in
	 * cameraFile, and a missing file decodes to null, so the ball stays unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_IMAGE) {
			// Load failures are ignored, and the current ball stays.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				try {
					Bitmap tempBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
							selectedImage);
					if (tempBitmap != null) {
						generateBallBitmap(tempBitmap);
					}
				} catch (Exception e) {
				}
			}
		} else if ((requestCode == SELECT_CAMERA) && (cameraFile != null)) {
			File photo = new File(Environment.getExternalStorageDirectory(), cameraFile);
			String tempPath = photo.getPath();
			try {
				Bitmap tempBitmap = BitmapFactory.decodeFile(tempPath);
				if (tempBitmap != null) {
					generateBallBitmap(tempBitmap);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Flags default to true except the front camera, which defaults to false; scores default to 0.
	 */
	private void getPref() {
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);

		if (settings.getString(PREF_SOUND, "true").equals("true")) {
			bSound = true;
		} else {
			bSound = false;
		}

		if (settings.getString(PREF_VIBRATE, "true").equals("true")) {
			bVibrate = true;
		} else {
			bVibrate = false;
		}

		if (settings.getString(PREF_GRAVITY, "true").equals("true")) {
			bGravity = true;
		} else {
			bGravity = false;
		}

		if (settings.getString(PREF_MODE, "true").equals("true")) {
			bMode = true;
		} else {
			bMode = false;
		}

		String tempStr = settings.getString(PREF_BESTSCORE1, "0");
		bestScore[0] = Integer.valueOf(tempStr).intValue();

		tempStr = settings.getString(PREF_BESTSCORE2, "0");
		bestScore[1] = Integer.valueOf(tempStr).intValue();

		tempStr = settings.getString(PREF_BESTSCORE3, "0");
		bestScore[2] = Integer.valueOf(tempStr).intValue();

		topScore = Integer.valueOf(settings.getString(PREF_TOPSCORE, "0")).intValue();
		bottomScore = Integer.valueOf(settings.getString(PREF_BOTTOMSCORE, "0")).intValue();

		if (settings.getString(PREF_FRONTCAMERA, "false").equals("true")) {
			bFrontCamera = true;
		} else {
			bFrontCamera = false;
		}
	}

	/**
	 * Starting the timer begins a new 24-hour countdown whose ticks run the game; onPause and
	 * onStop cancel it, so the game freezes while in the background.
	 */
	public void onResume() {
		this.demoView.invalidate();
		super.onResume();
		this.mt.start();
	}

	/**
	 * The sensor listener stays registered across pause and resume, so it is removed here along
	 * with the ad view.
	 */
	public void onDestroy() {
		mt.cancel();
		mt.sm.unregisterListener(mt);
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Releases any sound in progress so no MediaPlayer outlives the visible activity.
	 */
	protected void onPause() {
		super.onPause();
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		mt.cancel();
	}

	protected void onStop() {
		super.onStop();
		mt.cancel();
	}

	/**
	 * Index 1 is the kick sound, 2 is the sound for a hit inside the goal, and any other value is
	 * the click used for edge hits. At most one player exists at a time, since the previous one is
	 * stopped and released first; MediaPlayer.create may return null, so start is guarded.
	 */
	private void playSound(int resInd) {
		if (this.bSound) {
			if (mpSound != null) {
				mpSound.stop();
				mpSound.release();
				mpSound = null;
			}
			switch (resInd) {
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.kickcut);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.hitwallcut);
				break;
			default:
				mpSound = MediaPlayer.create(this, R.raw.click2);
			}
			if (mpSound != null)
				mpSound.start();
		}
	}

	/**
	 * Titles show the current state of each setting; the menu is kept in myMenu so the dialogs in
	 * onOptionsItemSelected can retitle their items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_RESET, 0, getString(R.string.menu_reset));
		menu.add(0, MENU_CHANGEBALL, 0, getString(R.string.menu_changeball));
		menu.add(0, MENU_BESTSCORE, 0, getString(R.string.menu_bestscore));
		if (this.bMode) {
			menu.add(0, MENU_MODE, 0, getString(R.string.menu_mode_on));
		} else {
			menu.add(0, MENU_MODE, 0, getString(R.string.menu_mode_off));
		}
		if (this.bGravity) {
			menu.add(0, MENU_GRAVITY, 0, getString(R.string.menu_gravity_on));
		} else {
			menu.add(0, MENU_GRAVITY, 0, getString(R.string.menu_gravity_off));
		}
		menu.add(0, MENU_CAMERA, 0, getString(R.string.camera_switch));
		if (this.bSound) {
			menu.add(0, MENU_SOUND, 0, getString(R.string.menu_sound_on));
		} else {
			menu.add(0, MENU_SOUND, 0, getString(R.string.menu_sound_off));
		}
		if (this.bVibrate) {
			menu.add(0, MENU_VIBRATE, 0, getString(R.string.menu_vibrate_on));
		} else {
			menu.add(0, MENU_VIBRATE, 0, getString(R.string.menu_vibrate_off));
		}
		myMenu = menu;
		return true;
	}

	/**
	 * Back asks for confirmation before finish; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.exitMessage));
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}
			});
			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			dialog.show();

		} else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}

	/**
	 * Inserts newScore into the descending top-three list, shifting lower entries down. Example:
	 * [30, 20, 10] with 20 becomes [30, 20, 20], and the new score takes place 1 because ties rank
	 * above the older entry. The list is saved every time, even when it is only shown.
	 */
	private void showBestScore(int newScore) {
		int i, j;

		int place = -1;
		String tmpStr;

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		// A newScore of -1 only shows the table.
		if (newScore >= 0) {
			for (i = 0; i < 3; i++) {
				if (bestScore[i] <= newScore) {
					for (j = 2; j > i; j--)
						bestScore[j] = bestScore[(j - 1)];
					bestScore[i] = newScore;
					place = i;
					break;
				}
			}
		}

		dialog.setTitle(getString(R.string.menu_bestscore));
		tmpStr = "";
		for (i = 0; i < 3; i++) {
			tmpStr += String.valueOf(i + 1) + " - " + String.valueOf(bestScore[i]);
			if (place == i) {
				tmpStr += "(" + getString(R.string.yourscore) + ")";
			}
			tmpStr += "\n";
		}

		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		settings.edit().putString(PREF_BESTSCORE1, String.valueOf(bestScore[0])).commit();
		settings.edit().putString(PREF_BESTSCORE2, String.valueOf(bestScore[1])).commit();
		settings.edit().putString(PREF_BESTSCORE3, String.valueOf(bestScore[2])).commit();

		if ((newScore >= 0) && (place == -1)) {
			tmpStr += getString(R.string.yourscore) + " - " + String.valueOf(newScore);
		}
		dialog.setMessage(tmpStr);
		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Velocity, angle and the arming flags are left as they are; only the clock, level, scores,
	 * ball position and goal start over.
	 */
	private void reset() {
		level = 1;

		time = INIT_TIME;

		score = 0;
		topScore = 0;
		bottomScore = 0;
		ballX = (screenWidth / 2);
		ballY = (screenHeight / 2);

		setGoal();
	}

	/**
	 * Each setting dialog sets its flag, retitles the menu item and saves the preference.
	 * Switching mode also resets the game. The camera choice is only saved, because the camera is
	 * chosen when the preview surface is created.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		switch (item.getItemId()) {
		case MENU_RESET:
			reset();

			break;
		case MENU_SOUND:
			dialog.setMessage(getString(R.string.menu_sound_msg));
			dialog.setPositiveButton(getString(R.string.menu_sound_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bSound = true;
					KickBallActivity.this.myMenu.findItem(MENU_SOUND).setTitle(
							KickBallActivity.this.getString(R.string.menu_sound_on));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
							PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_SOUND, "true").commit();
				}
			});
			dialog.setNegativeButton(getString(R.string.menu_sound_off), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bSound = false;
					KickBallActivity.this.myMenu.findItem(MENU_SOUND).setTitle(
							KickBallActivity.this.getString(R.string.menu_sound_off));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_SOUND, "false").commit();
				}
			});
			dialog.show();

			break;
		case MENU_VIBRATE:
			dialog.setMessage(getString(R.string.menu_vibrate_msg));
			dialog.setPositiveButton(getString(R.string.menu_vibrate_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bVibrate = true;
					KickBallActivity.this.myMenu.findItem(MENU_VIBRATE).setTitle(
							KickBallActivity.this.getString(R.string.menu_vibrate_on));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_VIBRATE, "true").commit();
				}
			});
			dialog.setNegativeButton(getString(R.string.menu_vibrate_off),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							KickBallActivity.this.bVibrate = false;
							KickBallActivity.this.myMenu.findItem(MENU_VIBRATE).setTitle(
									KickBallActivity.this.getString(R.string.menu_vibrate_off));

							SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
									PREF, MODE_PRIVATE);
							settings.edit().putString(PREF_VIBRATE, "false").commit();
						}
					});
			dialog.show();

			break;
		case MENU_GRAVITY:
			dialog.setMessage(getString(R.string.menu_gravity_msg));
			dialog.setPositiveButton(getString(R.string.menu_gravity_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bGravity = true;
					KickBallActivity.this.myMenu.findItem(MENU_GRAVITY).setTitle(
							KickBallActivity.this.getString(R.string.menu_gravity_on));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_GRAVITY, "true").commit();
				}
			});
			dialog.setNegativeButton(getString(R.string.menu_gravity_off),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							KickBallActivity.this.bGravity = false;
							KickBallActivity.this.myMenu.findItem(MENU_GRAVITY).setTitle(
									KickBallActivity.this.getString(R.string.menu_gravity_off));

							SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
									PREF, MODE_PRIVATE);
							settings.edit().putString(PREF_GRAVITY, "false").commit();
						}
					});
			dialog.show();

			break;
		case MENU_BESTSCORE:
			showBestScore(-1);

			break;
		case MENU_MODE:
			dialog.setMessage(getString(R.string.menu_mode_msg));
			dialog.setPositiveButton(getString(R.string.menu_mode_on), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bMode = true;
					KickBallActivity.this.reset();
					KickBallActivity.this.myMenu.findItem(MENU_MODE).setTitle(
							KickBallActivity.this.getString(R.string.menu_mode_on));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_MODE, "true").commit();
				}
			});
			dialog.setNegativeButton(getString(R.string.menu_mode_off), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					KickBallActivity.this.bMode = false;
					KickBallActivity.this.reset();
					KickBallActivity.this.myMenu.findItem(MENU_MODE).setTitle(
							KickBallActivity.this.getString(R.string.menu_mode_off));

					SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
							PREF, MODE_PRIVATE);
					settings.edit().putString(PREF_MODE, "false").commit();
				}
			});
			dialog.show();

			break;
		case MENU_CAMERA:
			if (Camera.getNumberOfCameras() <= 1) {
				Toast.makeText(getApplicationContext(), getString(R.string.camera_one), Toast.LENGTH_SHORT).show();
			} else {
				dialog.setMessage(getString(R.string.camera_switch));
				dialog.setPositiveButton(getString(R.string.camera_front), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						KickBallActivity.this.bFrontCamera = true;

						SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
								PREF,
								MODE_PRIVATE);
						String is_on = KickBallActivity.this.bFrontCamera ? "true" : "false";
						settings.edit().putString(PREF_FRONTCAMERA, is_on).commit();
						Toast.makeText(getApplicationContext(), getString(R.string.camera_reopen),
								Toast.LENGTH_SHORT).show();
					}
				});
				dialog.setNegativeButton(getString(R.string.camera_back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						KickBallActivity.this.bFrontCamera = false;

						SharedPreferences settings = KickBallActivity.this.getSharedPreferences(
								PREF,
								MODE_PRIVATE);
						String is_on = KickBallActivity.this.bFrontCamera ? "true" : "false";
						settings.edit().putString(PREF_FRONTCAMERA, is_on).commit();
						Toast.makeText(getApplicationContext(), getString(R.string.camera_reopen),
								Toast.LENGTH_SHORT).show();
					}
				});
				dialog.show();
			}
			break;
		case MENU_CHANGEBALL:
			setBallBitmap();

			break;
		}
		return true;
	}

	/**
	 * Values of 0 and above become mm:ss, for example 75 gives "01:15". Negative values are the
	 * level banner: -5, -4 and -3 show "(3)", "(2)" and "(1)", -2 shows "GO!" and -1 shows "OVER".
	 */
	private String sec2min(int val) {
		int minute = val / 60;
		int second = val % 60;

		String retStr;
		if (val < 0) {
			retStr = "Lv" + String.valueOf(level) + ":";
			if (val == -1) {
				retStr += "OVER";
			} else if (val == -2) {
				retStr += "GO!";
			} else {
				retStr += "(" + String.valueOf(Math.abs(val) - 2) + ")";
			}
		} else {
			if (minute < 10) {
				retStr = "0";
			} else {
				retStr = "";
			}
			retStr += String.valueOf(minute);

			retStr += ":";

			if (second < 10)
				retStr += "0";
			retStr += String.valueOf(second);
		}

		return retStr;
	}

	/**
	 * Maps the ball centre and radius to grid cells. On a 720×1280 screen with a 30×40 grid, ballX
	 * 360 becomes cell 15 and radius 90 becomes 90*70/2000 = 3. It sums the offsets of edge cells
	 * in the square around the ball, and subtracting that sum pushes the ball away from the side
	 * with the most edges. Example: five edges at i = +2 give vx = 10, so ballVX drops by
	 * 10*4200/8100 ≈ 5.2 px per tick.
	 */
	private void findBallForce() {
		int check = 0;
		float vx = 0.0F;
		float vy = 0.0F;

		int tmpX = (int) ballX * edgeDataW / screenWidth;
		int tmpY = (int) ballY * edgeDataH / screenHeight;
		int tmpRadius = (int) ballRadius * (edgeDataW + edgeDataH) / (screenWidth + screenHeight);

		for (int i = -tmpRadius; i <= tmpRadius; i++) {
			for (int j = -tmpRadius; j <= tmpRadius; j++) {
				if ((tmpX + i < 0) || (tmpX + i >= edgeDataW) || (tmpY + j < 0) || (tmpY + j >= edgeDataH))
					continue;
				if (edgeData[(tmpX + i)][(tmpY + j)]) {
					check++;
					vx += i;
					vy += j;
				}
			}
		}

		// More than 3 edge cells vibrate for 3 ms per cell; more than 10 also play the kick sound.
		// The force is applied whatever the count.
		if (check > 3) {
			if (bVibrate) {
				vibrator.vibrate(check * 3);
			}

			if (check > 10) {
				playSound(1);
			}
		}

		ballVX -= vx * BALL_FORCE_COEF / (ballRadius * ballRadius);
		ballVY -= vy * BALL_FORCE_COEF / (ballRadius * ballRadius);
	}

	/**
	 * Samples every eighth luma pixel of each eighth row of the NV21 frame and converts it to RGB.
	 * A cell counts as an edge only when all of these hold: the device is still; luma changed by
	 * more than 20 since the last frame; some channel changed by more than 15 units; and its
	 * colour differs by more than 5 units from both the cell before it in i and the one before it
	 * in j. Cells in row 0 or column 0 are never edges.
	 */
	private void findBitmapEdge(byte[] data) {
		// Size of the full luma plane, which is where the interleaved chroma starts.
		int offset = edgeDataH * edgeDataW * SIZE_COEF * SIZE_COEF;

		for (int i = 0; i < edgeDataH; i++) {
			for (int j = 0; j < edgeDataW; j++) {
				// edgeDataH*SIZE_COEF is the preview width, so j*SIZE_COEF is the preview row and
				// i*SIZE_COEF the column. For a 320×240 preview, cell i = 3, j = 2 reads byte
				// 5144, which is row 16, column 24.
				int indY = j * SIZE_COEF * edgeDataH * SIZE_COEF + i * SIZE_COEF;

				int v, u, b, y, r, g, ll;
				y = (data[indY] & 0xFF) - 16;
				if (y < 0) {
					y = 0;
				}

				// Chroma follows the Y plane as interleaved pairs, read here in V, U order as in
				// the NV21 preview format. A chroma row covers two Y rows and a pair two Y columns,
				// so this is the pair of the same pixel. i*SIZE_COEF is always even, so a pair is
				// never split.
				int indUV = j * SIZE_COEF * edgeDataH * SIZE_COEF / 2 + offset + i * SIZE_COEF;

				v = (data[indUV] & 0xFF) - 128;
				u = (data[(indUV + 1)] & 0xFF) - 128;

				// YUV to RGB, fixed point
				ll = y * 1192;
				r = ll + 1634 * v;
				g = ll - 833 * v - 400 * u;
				b = ll + 2066 * u;

				// Flat index of this cell in the last-frame arrays.
				int indBM = edgeDataH * j + i;

				if (bRGBInit) {
					if ((!bDetect) || (Math.abs(data[indY] - lastYData[indBM]) <= EDGE_Y_THRESHOLD)
							|| ((Math.abs(r - lastRData[indBM]) <= EDGE_RGB_THRESHOLD)
									&& (Math.abs(g - lastGData[indBM]) <= EDGE_RGB_THRESHOLD) && (Math.abs(b
									- lastBData[indBM]) <= EDGE_RGB_THRESHOLD))) {
						// Preview row j becomes grid x counted from the right end, and preview
						// column i becomes grid y, to match the screen as drawn.
						edgeData[(edgeDataW - j - 1)][i] = false;
					} else if ((j == 0) || (i == 0)) {
						edgeData[(edgeDataW - j - 1)][i] = false;
					} else {
						// This slot is cell (i-1, j), already overwritten earlier in this scan, so
						// this is a contrast test against the neighbour in the current frame, not
						// against the last frame.
						indBM = edgeDataH * j + i - 1;
						if ((Math.abs(r - lastRData[indBM]) <= EDGE_RGB_THRESHOLD2)
								&& (Math.abs(g - lastGData[indBM]) <= EDGE_RGB_THRESHOLD2)
								&& (Math.abs(b - lastBData[indBM]) <= EDGE_RGB_THRESHOLD2)) {
							edgeData[(edgeDataW - j - 1)][i] = false;
						} else {
							// Cell (i, j-1), written just before in the inner loop, which also
							// holds this frame's colour.
							indBM = edgeDataH * (j - 1) + i;
							if ((Math.abs(r - lastRData[indBM]) <= EDGE_RGB_THRESHOLD2)
									&& (Math.abs(g - lastGData[indBM]) <= EDGE_RGB_THRESHOLD2)
									&& (Math.abs(b - lastBData[indBM]) <= EDGE_RGB_THRESHOLD2))
								edgeData[(edgeDataW - j - 1)][i] = false;
							else
								edgeData[(edgeDataW - j - 1)][i] = true;
						}
					}
				} else {
					edgeData[(edgeDataW - j - 1)][i] = false;
					bRGBInit = true;
				}

				indBM = edgeDataH * j + i;

				// Stored after the tests so that later cells in this scan compare against this
				// frame's value.
				lastYData[indBM] = data[indY];
				lastRData[indBM] = r;
				lastGData[indBM] = g;
				lastBData[indBM] = b;
			}
		}
	}

	/**
	 * Levels 1 to 3 use a goal half the screen wide and later levels a quarter, always half as
	 * tall as wide and centred at the top. The speed follows level % 3: levels 1, 4, 7 are still,
	 * and other levels move at level px per tick, for example 2 at level 2 and 5 at level 5. The
	 * goal image is decoded and scaled again on each call.
	 */
	private void setGoal() {
		switch (level) {
		case 1:
		case 2:
		case 3:
			goalW = (screenWidth / 2);
			goalH = goalW / 2.0F;
			goalX = (screenWidth / 2 - goalW / 2.0F);
			goalY = 0.0F;
			break;
		default:
			goalW = (screenWidth / 4);
			goalH = goalW / 2.0F;
			goalX = (screenWidth / 2 - goalW / 2.0F);
			goalY = 0.0F;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapGoal = BitmapFactory.decodeResource(getResources(), R.drawable.goal,
				opt);
		bitmapGoal = Bitmap.createScaledBitmap(bitmapGoal, (int) goalW, (int) goalH, true);

		if (level % 3 == 0) {
			goalVX = level;
		} else if (level % 3 == 1) {
			goalVX = 0.0F;
		} else {
			goalVX = level;
		}
	}

	// ===========================================================
	// Private class
	// ===========================================================

	private class MyTimer extends CountDownTimer implements SensorListener {
		/**
		 * The accelerometer listener is registered in the constructor and removed in onFinish or
		 * in the activity's onDestroy.
		 */
		private SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		/**
		 * Reading at the previous tick, used to measure how much the device moved since then.
		 */
		float lastX = 0.0F;
		float lastY = 0.0F;
		float lastZ = 0.0F;

		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			sm.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
		}

		/**
		 * Only stores the latest values; onTick compares them between ticks.
		 */
		public void onSensorChanged(int sensor, float[] values) {
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				realAccX = values[0];
				realAccY = values[1];
				realAccZ = values[2];
			}
		}

		public void onFinish() {
			this.sm.unregisterListener(this);
		}

		/**
		 * Each tick runs these steps in order: the stillness gate, the clock, ball and goal
		 * motion, edge bounces, scoring, then a redraw. In goal mode the clock counts -5 to -2,
		 * jumps to 60, and counts down. At 0 the cumulative score must reach level × 15 (30 by the
		 * end of level 2) to go to the next level; otherwise the best-score dialog shows and time
		 * stays at -1. In edge mode it counts up to 3600 and skips -1.
		 */
		public void onTick(long millisUntilFinished) {
			// Edge detection only while the device is held still
			if (Math.abs(realAccX - lastX) + Math.abs(realAccY - lastY) + Math.abs(realAccZ - lastZ) > GSENSOR_THRESHOLD) {
				bDetect = false;
			} else {
				bDetect = true;
			}

			lastX = realAccX;
			lastY = realAccY;
			lastZ = realAccZ;

			if (timeCounter >= 20) {
				timeCounter = 0;
				if (bMode) {
					if (time < -2)
						time += 1;
					else if (time == -2)
						time = 60;
					else if (time == -1) {
					} else if (time == 0) {
						if (score >= level * 15) {
							level++;
							time = INIT_TIME;
							setGoal();
						} else {
							showBestScore(score);
							time = -1;
						}
					} else {
						time -= 1;
					}
				} else {
					if (time < 3600) {
						time += 1;
						if (time == -1) {
							time = 0;
						}
					}
				}
			} else {
				timeCounter += 1;
			}

			// Velocities are in pixels per tick; because GRAVITY is negative, subtracting it adds
			// 0.07 px per tick of downward speed.
			ballX += ballVX;
			ballY += ballVY;
			ballVX += 0.0F;
			if (bGravity) {
				ballVY -= GRAVITY;
			}

			ballAngle += ballVX + ballVY;

			goalX += goalVX;
			// Only the direction flips, so the goal may sit one step past the edge before coming
			// back.
			if ((goalX < 0.0F) || (goalX + goalW > screenWidth)) {
				goalVX = (-goalVX);
			}

			// Wall bounces keep half the speed and place the ball touching the wall, so it cannot
			// stay outside.
			if (ballX - ballRadius < 0.0F) {
				ballVX = (-ballVX / 2.0F);
				ballX = ballRadius;
			} else if (ballX + ballRadius > screenWidth) {
				ballVX = (-ballVX / 2.0F);
				ballX = (screenWidth - ballRadius);
			}

			// The top edge scores only when armed. In goal mode a hit with the ball centre inside
			// the goal scores only while the clock runs (time ≥ 0): 2 if the whole ball is inside,
			// 1 otherwise. Example: goal from 180 to 540 with r = 90, ballX 300 spans 210 to 390
			// and scores 2; ballX 200 starts at 110 and scores 1.
			if (ballY - ballRadius < 0.0F) {
				if (bHitTopCheck) {
					if (bMode) {
						if ((ballX >= goalX) && (ballX <= goalX + goalW)) {
							playSound(2);

							bHitTop = true;
							if (time >= 0) {
								if ((ballX - ballRadius >= goalX) && (ballX + ballRadius <= goalX + goalW)) {
									score += 2;
								} else {
									++score;
								}
							}
						} else {
							playSound(0);
						}
						bHitTopCheck = false;

						if (bVibrate) {
							vibrator.vibrate(100L);
						}
					} else {
						if (bVibrate) {
							vibrator.vibrate(100L);
						}
						playSound(0);
						bHitTop = true;
						++topScore;
						bHitTopCheck = false;
					}
				}
				ballVY = (-ballVY / 2.0F);
				ballY = ballRadius;
			} else if (ballY + ballRadius > screenHeight - adview_height) {
				if (!bMode) {
					if (bHitBottomCheck) {
						if (bVibrate) {
							vibrator.vibrate(100L);
						}
						playSound(0);
						bHitBottom = true;
						++bottomScore;
						bHitBottomCheck = false;
					}
				}
				ballVY = (-ballVY / 2.0F);
				ballY = (screenHeight - adview_height - ballRadius);
			} else if ((ballY - goalH > 0.0F) && (ballY + goalH < screenHeight - adview_height)) {
				bHitTopCheck = true;
				bHitBottomCheck = true;
			}

			if (demoView != null)
				demoView.invalidate();
		}
	}

	/**
	 * Draws one frame from the shared game state: the debug edge points if enabled, then the goal
	 * (faded to alpha 80 after a goal hit until onTick rearms the top edge), then the ball rotated
	 * about its centre, then scores and clock. In edge mode it clears the hit flags itself after
	 * one full-screen flash, and a tap opens the options menu.
	 */
	private class DemoView extends View {
		public DemoView(Context context) {
			super(context);
		}

		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			switch (event.getAction()) {
			// A tap opens the options menu.
			case MotionEvent.ACTION_UP:
				KickBallActivity.this.openOptionsMenu();
			}
			return true;
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			if ((bEdgeDataInit) && (bDebug)) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(TOP_COLOR);
				for (int i = 1; i < edgeDataW; i++)
					for (int j = 1; j < edgeDataH; j++) {
						if (edgeData[i][j]) {
							canvas.drawPoint(scaleX * i, scaleY * j, paint);
						}
					}
			}

			if (bMode) {
				if (bHitTop) {
					paint.setAlpha(80);
					if (bHitTopCheck) {
						bHitTop = false;
					}
				} else {
					paint.setAlpha(255);
				}
				if (bitmapGoal != null)
					canvas.drawBitmap(bitmapGoal, goalX, goalY, paint);
			}

			paint.setStyle(Paint.Style.FILL);
			// The canvas is rotated about the ball centre only to draw the ball and is rotated
			// back at once, so the text stays upright.
			canvas.rotate(ballAngle, ballX, ballY);
			canvas.drawBitmap(KickBallActivity.this.bitmapSoccer, ballX - ballRadius, ballY
					- ballRadius, paint);
			canvas.rotate(-ballAngle, ballX, ballY);

			if (bMode) {
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(textS);
				paint.setColor(TOP_COLOR);
				canvas.drawText(String.valueOf(score), topX, textY, paint);

				paint.setStrokeWidth(2.0F);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(TIME_COLOR);
				canvas.drawText(sec2min(time), bottomX, textY, paint);
			} else {
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(textS);
				paint.setColor(TOP_COLOR);
				canvas.drawText(String.valueOf(topScore), topX, textY, paint);
				paint.setColor(BOTTOM_COLOR);
				canvas.drawText(String.valueOf(bottomScore), bottomX, textY, paint);

				paint.setStrokeWidth(2.0F);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(TIME_COLOR);
				canvas.drawText(sec2min(time), timeX, textY, paint);

				// drawColor fills the whole canvas after everything else, so a hit frame shows
				// only the flash colour.
				if (bHitTop) {
					canvas.drawColor(BOTTOM_COLOR);
					bHitTop = false;
				} else if (bHitBottom) {
					canvas.drawColor(TOP_COLOR);
					bHitBottom = false;
				}
			}
		}
	}

	private Preview preview;
	/**
	 * Opened in Preview.surfaceCreated and released in surfaceDestroyed; it stays null while no
	 * surface exists.
	 */
	public Camera camera = null;
	/**
	 * Photo file name set by the camera choice in setBallBitmap and read back in onActivityResult.
	 */
	String cameraFile = null;
	
	/**
	 * Runs once per preview frame. The grid takes its width from the preview height and its height
	 * from the preview width, because the display is turned 90 degrees.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The grid is sized from the first frame after each preview size choice (surfaceChanged
			// clears bEdgeDataInit).
			if (!bEdgeDataInit) {
				Camera.Parameters params = camera.getParameters();

				edgeDataW = (params.getPreviewSize().height / SIZE_COEF);
				edgeDataH = (params.getPreviewSize().width / SIZE_COEF);

				edgeData = new boolean[edgeDataW][edgeDataH];

				lastYData = new byte[edgeDataW * edgeDataH];
				lastRData = new int[edgeDataW * edgeDataH];
				lastGData = new int[edgeDataW * edgeDataH];
				lastBData = new int[edgeDataW * edgeDataH];

				System.arraycopy(data, 0, lastYData, 0, edgeDataW * edgeDataH);

				// Stretches the grid over the full screen for debug drawing; the ball force uses
				// its own mapping in findBallForce.
				scaleX = ((float) screenWidth / edgeDataW);
				scaleY = ((float) screenHeight / edgeDataH);

				bEdgeDataInit = true;
			}

			// Edges must be computed before the force, because findBallForce reads the edgeData
			// written for this frame.
			findBitmapEdge(data);
			findBallForce();
		}
	};
	
	/**
	 * Surface that shows the camera preview and owns the camera's life cycle: surfaceCreated opens
	 * the camera and attaches the frame callback, surfaceChanged picks the preview size and starts
	 * the preview, and surfaceDestroyed detaches and releases the camera. Any failure to open or
	 * attach shows a toast and finishes the activity.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;

		Preview(Context context) {
			super(context);

			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers are the surface type older Android versions need to show a camera
			// preview.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Camera 1 is used for the front camera and the default camera for the back; it opens only
		 * when none is held.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera == null) {
				if (bFrontCamera) {
					try {
						camera = Camera.open(1);
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					try {
						camera = Camera.open();
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				if ((camera != null) && (holder != null)) {
					try {
						camera.setPreviewDisplay(holder);
						camera.setPreviewCallback(KickBallActivity.this.previewCallback);
					} catch (IOException e) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				// The callback is cleared before release so no frame reaches the game after the
				// camera is gone.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}

		/**
		 * Chooses the supported preview size whose width is nearest 320, keeping the first one on
		 * a tie. For example, widths 640, 352 and 320 give 320. Clearing bEdgeDataInit makes the
		 * next frame rebuild the grid for the new size.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (camera != null) {
				int diff, v = 0;
				Camera.Parameters parameters = camera.getParameters();
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

				// Pick the preview size whose width is closest to 320
				diff = Math.abs(sizes.get(0).width - 320);
				for (int i = 1; i < sizes.size(); i++) {
					if (Math.abs(sizes.get(i).width - 320) < diff) {
						v = i;
						diff = Math.abs(sizes.get(i).width - 320);
					}
				}

				Camera.Size size = sizes.get(v);
				parameters.setPreviewSize(size.width, size.height);

				// Portrait display; the edge grid swaps its axes to match.
				camera.setDisplayOrientation(90);

				camera.setParameters(parameters);
				bEdgeDataInit = false;

				try {
					camera.startPreview();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
}
