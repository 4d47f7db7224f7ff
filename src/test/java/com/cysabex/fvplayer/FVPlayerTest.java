/*
 * Robolectric tests that drive the player end to end: each test opens a video through Startservice
 * or a home-screen pick, builds OnTopService from the service intent that activity sent, then
 * works the window's views with touches, clicks and sensor events. The helpers share the service
 * controller and instance through fields. Every touch, start and click that posts work is followed
 * by idling the main looper, so layout passes and posted runnables have run before sizes are
 * asserted. setUp registers a proximity sensor and a 640x360 frame for the test URI before any
 * test opens it, and tearDown destroys whatever service is still alive.
 */
package com.cysabex.fvplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;

// The screen is 320x470 px at density 1: the window starts at 160x160, a 640x360 video fits the screen at 320x180.
@RunWith(RobolectricTestRunner.class)
public class FVPlayerTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every test plays this URI; setUp registers a 640x360 frame under it, the size behind the
	 * 320x180 full-screen fit.
	 */
	Uri video = Uri.parse("content://media/external/video/media/7");
	SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * A shadow proximity sensor; cover() sends it a reading of 0.
	 */
	Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	/**
	 * Set by start(); a test that destroys the service itself nulls it so tearDown does not
	 * destroy it a second time.
	 */
	ServiceController<OnTopService> sc;
	OnTopService s;

	@Before
	public void setUp() {
		// Must happen before open(), since each test creates the service after setUp.
		shadowOf(sm).addSensor(prox);
		// The frame sits at time 1 for the test URI.
		ShadowMediaMetadataRetriever.addFrame(app, video, 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
	}

	@After
	public void tearDown() {
		if(sc!=null) sc.destroy();
	}

	// Android hands the service intent that an activity sent on to OnTopService
	void start(Intent started) {
		// startCommand(0, 1) passes no flags and start id 1, like a first delivery.
		sc = Robolectric.buildService(OnTopService.class, started).create().startCommand(0, 1);
		s = sc.get();
		// Runs what onCreate and onStartCommand posted, so the window is laid out before any
		// assertion.
		idle();
	}

	void open() {
		// The activity stores the URI and sends the service intent, which getNextStartedService
		// hands back.
		Robolectric.buildActivity(Startservice.class, new Intent(Intent.ACTION_VIEW, video)).create();
		start(shadowOf(app).getNextStartedService());
	}

	void idle() {
		// The main looper is paused in these tests, so posted runnables and layout passes run only
		// here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(View v, int action, long down, long time, float x, float y) {
		// Arguments are down time, event time, action, x, y and meta state 0; coordinates are
		// relative to v.
		v.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
		idle();
	}

	void tap(View v, long time) {
		// Down and up 50 ms apart at one point; the tests treat two taps 100 ms apart as a double
		// tap and taps 1000 ms apart as single taps.
		touch(v, MotionEvent.ACTION_DOWN, time, time, 10, 10);
		touch(v, MotionEvent.ACTION_UP, time, time + 50, 10, 10);
	}

	void cover() {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[] {0}).build());
	}

	void assertSize(View v, int w, int h) {
		// Compared as a WxH string so a failure shows both sides at once.
		assertEquals(w + "x" + h, v.getWidth() + "x" + v.getHeight());
	}

	void assertIcon(View v, int id) {
		// Checks which drawable resource the background was inflated from.
		assertEquals(id, shadowOf(v.getBackground()).getCreatedFromResId());
	}

	void assertVisibility(int visibility, View... views) {
		for(View v : views) assertEquals(visibility, v.getVisibility());
	}

	// The home button opens a gallery activity, whose pick is answered as Android would
	Intent pick(int button, Uri from, int result) throws Exception {
		Activity home = Robolectric.setupActivity(MainActivity.class);
		home.findViewById(button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Builds whichever gallery class the home button asked for, from that same intent.
		Activity gallery = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create().get();
		Intent ask = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, ask.getAction());
		assertEquals(from, ask.getData());
		// The test URI is returned whatever the result code, so only the code decides whether a
		// service starts.
		shadowOf(gallery).receiveResult(ask, result, new Intent().setData(video));
		assertTrue(gallery.isFinishing());
		// Null when the pick was cancelled.
		return shadowOf(app).getNextStartedService();
	}

	void pickAndPlay(int button, Uri from, int data) throws Exception {
		// A cancel first proves the gallery starts nothing; then an OK pick must carry the
		// expected data code.
		assertNull(pick(button, from, Activity.RESULT_CANCELED));
		Intent started = pick(button, from, Activity.RESULT_OK);
		assertEquals(data, started.getIntExtra("data", 0));
		start(started);
		assertEquals(video.toString(), shadowOf(s.vv).getVideoURIString());
	}

	@Test
	public void openWithPlaysTheVideoInAFloatingWindow() {
		// A VIEW intent without data must not start the service.
		Robolectric.buildActivity(Startservice.class, new Intent(Intent.ACTION_VIEW)).create();
		assertNull(shadowOf(app).getNextStartedService());
		open();
		assertTrue(s.mainlayout.isAttachedToWindow());
		assertEquals(160, s.params.width);
		assertEquals(160, s.params.height);
		assertSize(s.vv, 160, 160);
		assertEquals(video.toString(), shadowOf(s.vv).getVideoURIString());
		assertTrue(s.vv.isPlaying());
		// 640x360 scaled to the 320 px screen width: 320 / 640 = 0.5, so the height is 360 * 0.5 =
		// 180.
		assertEquals(320, s.fullWidth, 0);
		assertEquals(180, s.fullHeight, 0);
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("FVPlayer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Touch to go home", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap target is the home activity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		sc.destroy();
		// a sticky restart after the process was killed hands on no intent: nothing is left to play
		sc = Robolectric.buildService(OnTopService.class).create();
		// Called directly with a null intent and the retry flag, which the controller's
		// startCommand would not pass.
		sc.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
	}

	@Test
	public void homeGalleryPlaysThePickedVideo() throws Exception {
		pickAndPlay(R.id.gallery, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4);
	}

	@Test
	public void homeInternalPlaysThePickedVideo() throws Exception {
		pickAndPlay(R.id.internal, MediaStore.Video.Media.INTERNAL_CONTENT_URI, 5);
	}

	@Test
	public void tapShowsThenHidesTheControls() {
		open();
		// The first tap shows the controls, while ratio stays hidden outside full screen.
		tap(s.vv, 1000);
		assertVisibility(View.VISIBLE, s.b, s.b2, s.minimize, s.pp, s.bar);
		assertVisibility(View.INVISIBLE, s.ratio);
		// A second tap a second later hides them again, but b2 stays visible.
		tap(s.vv, 2000);
		assertVisibility(View.INVISIBLE, s.b, s.minimize, s.pp, s.bar);
		assertVisibility(View.VISIBLE, s.b2);
	}

	@Test
	public void dragMovesTheWindow() {
		open();
		// Down at (10,20) then a move to (110,220): the window moves by the finger's delta, 100
		// and 200, from 0,0.
		touch(s.vv, MotionEvent.ACTION_DOWN, 1000, 1000, 10, 20);
		touch(s.vv, MotionEvent.ACTION_MOVE, 1000, 1300, 110, 220);
		assertEquals(100, s.params.x);
		assertEquals(200, s.params.y);
	}

	@Test
	public void doubleDownTogglesFullScreenWithRatioAndRotation() {
		open();
		// A non-zero position that leaving full screen must restore.
		s.params.x = 30;
		s.params.y = 40;
		tap(s.vv, 1000);
		// The second tap 100 ms after the first enters full screen; the video keeps its fit, 320
		// wide by 320 * 360 / 640 = 180 high, inside the 320x470 window.
		tap(s.vv, 1100);
		assertEquals(0, s.params.x);
		assertEquals(320, s.params.width);
		assertEquals(470, s.params.height);
		assertSize(s.vv, 320, 180);
		// A single tap in full screen shows the controls, now including ratio.
		tap(s.vv, 2000);
		assertVisibility(View.VISIBLE, s.ratio);
		// Each ratio press toggles between stretching to the whole 320x470 window and the fitted
		// 320x180, swapping the icon.
		s.ratio.performClick();
		idle();
		assertSize(s.vv, 320, 470);
		assertIcon(s.ratio, R.drawable.ratio);
		s.ratio.performClick();
		idle();
		assertSize(s.vv, 320, 180);
		assertIcon(s.ratio, R.drawable.fittoscreen);
		Configuration land = new Configuration();
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotation swaps the window to 470x320, while the video stays 320x180.
		s.onConfigurationChanged(land);
		idle();
		assertEquals(470, s.params.width);
		assertEquals(320, s.params.height);
		assertSize(s.vv, 320, 180);
		tap(s.vv, 3000);
		// Leaving full screen restores x=30, y=40 and the 160x160 size.
		tap(s.vv, 3100);
		assertEquals(30, s.params.x);
		assertEquals(40, s.params.y);
		assertSize(s.vv, 160, 160);
		tap(s.vv, 4000);
		// Entering full screen again in landscape resets the icon to fit-to-screen; one ratio
		// press then stretches to 470x320.
		tap(s.vv, 4100);
		assertIcon(s.ratio, R.drawable.fittoscreen);
		s.ratio.performClick();
		idle();
		assertSize(s.vv, 470, 320);
		tap(s.vv, 5000);
		tap(s.vv, 5100);
		tap(s.vv, 6000);
		// After leaving and entering full screen once more, one ratio press again gives 470x320.
		tap(s.vv, 6100);
		s.ratio.performClick();
		idle();
		assertSize(s.vv, 470, 320);
	}

	@Test
	public void resizeHandleKeepsEachSideAbove100dp() {
		open();
		touch(s.b2, MotionEvent.ACTION_DOWN, 1000, 1000, 100, 100);
		// Dragging b2 from (100,100) to (150,130) grows the 160x160 video by the same 50 and 30,
		// to 210x190.
		touch(s.b2, MotionEvent.ACTION_MOVE, 1000, 1100, 150, 130);
		assertSize(s.vv, 210, 190);
		// At (90,40) the width becomes 150, but the new height would be 100, not above the 100 dp
		// minimum at density 1, so the height stays 190.
		touch(s.b2, MotionEvent.ACTION_MOVE, 1000, 1200, 90, 40);
		assertEquals(150, s.params.width);
		assertEquals(190, s.params.height);
		assertSize(s.vv, 150, 190);
	}

	@Test
	public void playPauseButtonAndProximitySensorToggle() {
		open();
		// Each press toggles playback and swaps the icon and label between play and pause.
		s.pp.performClick();
		assertFalse(s.vv.isPlaying());
		assertIcon(s.pp, R.drawable.play);
		assertEquals("Play", s.pp.getText().toString());
		s.pp.performClick();
		assertTrue(s.vv.isPlaying());
		assertIcon(s.pp, R.drawable.pause);
		// Each covered reading toggles playback the same way and keeps the label in step.
		cover();
		assertFalse(s.vv.isPlaying());
		assertEquals("Play", s.pp.getText().toString());
		cover();
		assertTrue(s.vv.isPlaying());
		assertEquals("Pause", s.pp.getText().toString());
	}

	@Test
	public void seekBarFollowsAndSeeksTheVideo() throws Exception {
		open();
		shadowOf(s.vv).setDuration(60000);
		// Firing the prepared callback by hand is what sets the bar's max to the 60000 ms
		// duration.
		shadowOf(s.vv).getOnPreparedListener().onPrepared(null);
		assertEquals(60000, s.bar.getMax());
		// A change made by the user seeks the video.
		shadowOf(s.bar).getOnSeekBarChangeListener().onProgressChanged(s.bar, 3000, true);
		assertEquals(3000, s.vv.getCurrentPosition());
		s.vv.seekTo(7000);
		// The progress thread updates the bar on its own schedule, so this polls for up to 500 *
		// 10 ms = 5 s.
		for(int i = 0; i < 500 && s.bar.getProgress() != 7000; i++) Thread.sleep(10);
		assertEquals(7000, s.bar.getProgress());
	}

	@Test
	public void minimizeShrinksToTheButtonWhichMovesAndRestores() {
		open();
		// Minimizing leaves a 21x21 window with only the minimize button, pauses the video and
		// hides the other controls.
		tap(s.minimize, 1000);
		assertEquals(21, s.params.width);
		assertEquals(21, s.params.height);
		assertSize(s.vv, 0, 0);
		assertFalse(s.vv.isPlaying());
		assertVisibility(View.INVISIBLE, s.b, s.b2, s.pp, s.bar);
		assertIcon(s.minimize, R.drawable.maximize);
		assertEquals("Max", s.minimize.getText().toString());
		// While minimized, the proximity sensor does not resume playback.
		cover();
		assertFalse(s.vv.isPlaying());
		touch(s.minimize, MotionEvent.ACTION_DOWN, 2000, 2000, 5, 5);
		// Dragging the button moves the window by 100 and 200, just as dragging the video does.
		touch(s.minimize, MotionEvent.ACTION_MOVE, 2000, 2300, 105, 205);
		assertEquals(100, s.params.x);
		assertEquals(200, s.params.y);
		// A tap restores the 160x160 window and resumes playback.
		tap(s.minimize, 3000);
		assertSize(s.vv, 160, 160);
		assertTrue(s.vv.isPlaying());
		assertVisibility(View.VISIBLE, s.b, s.b2, s.pp, s.bar);
		assertIcon(s.minimize, R.drawable.mini);
	}

	@Test
	public void endOfVideoShowsReplayWhichPlaysAgain() {
		open();
		// Stopped first so the later isPlaying check proves that replay started it again.
		s.vv.stopPlayback();
		// Completion must show replay and b and turn the video background black.
		shadowOf(s.vv).getOnCompletionListener().onCompletion(null);
		assertVisibility(View.VISIBLE, s.replay, s.b);
		assertEquals(Color.BLACK, ((ColorDrawable) s.vv.getBackground()).getColor());
		s.replay.performClick();
		assertTrue(s.vv.isPlaying());
		assertVisibility(View.INVISIBLE, s.replay);
	}

	@Test
	public void closeStopsEverything() throws Exception {
		open();
		// Finds the thread with a run frame from OnTopService in its stack, before anything is
		// clicked.
		Thread progress = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().equals(OnTopService.class.getName()) && e.getMethodName().equals("run"))).findFirst().get();
		// The test expects a click on b to make the service stop itself.
		s.b.performClick();
		assertTrue(shadowOf(s).isStoppedBySelf());
		// Destroying must remove the window, unregister the sensor listener and end that thread;
		// sc is cleared so tearDown does not destroy again.
		sc.destroy();
		sc = null;
		idle();
		assertFalse(s.mainlayout.isAttachedToWindow());
		assertFalse(shadowOf(sm).hasListener(s));
		// Waits up to 5 s for the thread to exit.
		progress.join(5000);
		assertFalse(progress.isAlive());
	}

	@Test
	public void preferencesTurnOffSensorAndNotificationAndTurnOnHardware() {
		// commit() writes at once, so the service created next sees PROX off, NOTI off and HA on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PROX", false).putBoolean("NOTI", false).putBoolean("HA", true).commit();
		open();
		assertFalse(shadowOf(sm).hasListener(s));
		// With NOTI off, the last foreground notification id must not be 1234.
		assertNotEquals(1234, shadowOf(s).getLastForegroundNotificationId());
		// With HA on, the window params carry the hardware-acceleration flag.
		assertNotEquals(0, s.params.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
}
