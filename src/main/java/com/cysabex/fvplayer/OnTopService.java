/*
 * Plays a chosen video in a small window drawn over other apps, which the user can drag, resize
 * from a corner handle, double-tap to fill the screen, shrink to a single button, seek, pause and
 * close. onCreate builds the window and its controls and wires every touch and click handler.
 * onStartCommand then gives the video view its URI, taken from a static field of one of three
 * classes, works out the aspect-fit full-screen size and posts the notification. All handlers
 * share the window parameters in params, which fakelayout mirrors, and reuse wt/ht and x/y, so
 * whichever gesture wrote them last decides what a later restore uses. A background thread copies
 * the playback position into the seek bar until onDestroy nulls vv.
 */
package com.cysabex.fvplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Runnable backs the seek bar polling thread, and SensorEventListener backs the proximity
 * play/pause toggle.
 */
@SuppressLint("NewApi") public class OnTopService extends Service implements Runnable, SensorEventListener{

	/**
	 * Position and size of the floating window. Every change to x, y, width or height takes effect
	 * only after wm.updateViewLayout(mainlayout, params).
	 */
	WindowManager.LayoutParams params;
	ResizableVideoView vv;
	MediaPlayer player;
	RelativeLayout mainlayout;
	/**
	 * fakelayout is always set to the same size as the window, and the black fakeview it sizes (id
	 * 5) is the anchor the buttons and seek bar align to.
	 */
	RelativeLayout.LayoutParams videolayout, buttonlayout, resizelayout, seekbarlayout, replaylayout, minimizelayout, ratiolayout, fakelayout, pplayout;
	Bitmap bmp;
	ImageView replay;
	Button b, b2, minimize, ratio, pp;
	View fakeview;
	SeekBar bar;
	/**
	 * The window size saved before going full screen or minimizing, and also the starting video
	 * size during a resize drag.
	 */
	int ht = 0, wt = 0;
	int stopPosition;
	int aspecth, aspectw;
	int duration;
	int width, height;
	int bsize;
	int w, h;
	/**
	 * flag 0 means the video is at the aspect-fit size fullWidth x fullHeight, and 1 means it is
	 * stretched to the whole screen. The ratio button reads it and flips it.
	 */
	int minw,minh,flag=0;
	/**
	 * x/y hold the touch offset inside the view for dragging, or the raw start point for resizing.
	 * xf/yf hold the window position saved before full screen, and xm/ym the drag offset on the
	 * minimize button.
	 */
	float x, y, xf, yf, xm, ym, seekcheck;
	SharedPreferences sp;
	/**
	 * Down time of the previous touch. Two downs less than 200 ms apart count as a double tap.
	 */
	long recordfullscreen=0;
	int comingfrom;
	long startTime,endTime;
	/**
	 * The largest size with the video's aspect ratio that fits the screen. It is computed in
	 * onStartCommand and stays 0 until then.
	 */
	float fullWidth,fullHeight;
    NotificationManager notificationManager;
    Notification notification;
    MediaMetadataRetriever retriever;
    SensorManager mSensorManager;
    Sensor mSensor;
	@Override
	public IBinder onBind(Intent intent) {return null;}

	@Override
	public void onCreate() {
		super.onCreate();
		// Makes the service foreground at once with an empty notification. onStartCommand may
		// later post the real one under id 1234.
		startForeground(1, new Notification());
		sp=PreferenceManager.getDefaultSharedPreferences(this);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
        // The proximity listener is registered only when the PROX preference is on, which is the
        // default. onDestroy unregisters it only when both sensor fields are set.
        if(sp.getBoolean("PROX", true)){
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
	    retriever = new MediaMetadataRetriever();
		bmp=null;
        // Minimum window side for resizing, converted from 100 dp. For example, at density 2.0 it
        // is 200 px.
        minw=getPixelsFromDips(100);
        minh=getPixelsFromDips(100); //To keep minimum size of video
        // Screen size at creation. onConfigurationChanged swaps these two values on each
        // orientation change.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
		// TYPE_SYSTEM_ERROR puts the window above other apps. NOT_FOCUSABLE and NOT_TOUCH_MODAL
		// let key input and touches outside it reach the app underneath. The HA preference only
		// adds hardware acceleration.
		if(sp.getBoolean("HA", false))
			params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
					WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSPARENT);
		else
			params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, 
					PixelFormat.TRANSPARENT);

		mainlayout=new RelativeLayout(this);

		// Black backdrop of the window size. Its id 5 is the anchor used by ALIGN_* rules below.
		fakeview=new View(this);
		fakeview.setId(5);
		fakeview.setBackgroundColor(Color.BLACK);

		// The seek bar has id 10 so the play/pause button can be placed ABOVE it.
		bar= new SeekBar(this);
		bar.setId(10);
		bar.setProgressDrawable(getResources().getDrawable(R.xml.progress_drawable));
		bar.setThumb(getResources().getDrawable(R.xml.thumb_drawable));
		bar.setProgress(0);
		bar.setVisibility(Button.INVISIBLE);

		videolayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		buttonlayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		resizelayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		seekbarlayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		replaylayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		minimizelayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratiolayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fakelayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pplayout=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		minimize = new Button(this);
		minimize.setBackgroundResource(R.drawable.mini);
		minimize.setText("Min");
		minimize.setVisibility(Button.INVISIBLE);
		minimize.setId(3);
		videolayout.addRule(RelativeLayout.CENTER_IN_PARENT,5);

		replay =new ImageView(this);
		replay.setBackgroundResource(R.drawable.replay);
		replay.setVisibility(View.INVISIBLE);

		b=new Button(this);
		b.bringToFront();
		b.setBackgroundResource(R.drawable.x);
		b.setText("Close");
		b.setVisibility(View.INVISIBLE);

		// With TOP|LEFT gravity, params.x/y are offsets from the screen's top-left corner, so the
		// raw-coordinate drag math maps straight onto them.
		params.gravity = Gravity.TOP|Gravity.LEFT;

		// Button side is the saved BUTTON preference, or a fifteenth of the shorter screen side.
		// For example, 720x1280 gives 48 px, and button labels later get bsize/4 = 12 px text.
		bsize=sp.getInt("BUTTON", (width<height ? width/15: height/15));
		buttonlayout.width=bsize;
		buttonlayout.height=buttonlayout.width;
		
		ratio= new Button(this);
		ratio.setId(1);
		ratio.setVisibility(View.INVISIBLE);
		ratiolayout.height=ratiolayout.width=buttonlayout.width;
		ratiolayout.addRule(RelativeLayout.ALIGN_BOTTOM,5);
		ratiolayout.addRule(RelativeLayout.ALIGN_LEFT,5);
		ratio.setBackgroundResource(R.drawable.fittoscreen);
		ratio.setText("Ratio");

		vv=new ResizableVideoView(this);

		// Both WIDTH and HEIGHT default to half the screen width, so the first window is square,
		// for example 360x360 on a 720-wide screen.
		w=sp.getInt("WIDTH", width/2);
		h=sp.getInt("HEIGHT", width/2);

		params.width=w;
		params.height=h;
		fakelayout.width=params.width;
		fakelayout.height=params.height;

		vv.changeVideoSize(w,h);
		vv.setId(2);

		seekbarlayout.addRule(RelativeLayout.ALIGN_BOTTOM,5);
		seekbarlayout.addRule(RelativeLayout.RIGHT_OF,1);

		minimizelayout.addRule(RelativeLayout.ALIGN_LEFT, 5);
		minimizelayout.addRule(RelativeLayout.ALIGN_TOP,5);
		minimizelayout.height=minimizelayout.width=buttonlayout.width;

		// The seek bar spans the window minus two button widths and sits right of the ratio button
		// (id 1). For example, 360 - 2*48 = 264. Every handler that changes the window width
		// recomputes this.
		seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
		// Half-button padding on each side keeps the thumb fully inside the bar at both ends.
		bar.setPadding(bsize/2, 0, bsize/2, 0);

		replaylayout.addRule(RelativeLayout.CENTER_IN_PARENT,5);

		buttonlayout.addRule(RelativeLayout.ALIGN_RIGHT,5);

		b2=new Button(this);
		b2.setBackgroundResource(R.drawable.resize);
		b2.setText("Size");
		b2.bringToFront();

		resizelayout.width=buttonlayout.width;
		resizelayout.height=buttonlayout.width;
		resizelayout.addRule(RelativeLayout.ALIGN_RIGHT,5);
		resizelayout.addRule(RelativeLayout.ALIGN_BOTTOM,5);

		pp = new Button(this);
		pp.setVisibility(View.INVISIBLE);
		pplayout.height=pplayout.width=buttonlayout.width;
		pp.setBackgroundResource(R.drawable.pause);
		pp.setText("Pause");
		pplayout.addRule(RelativeLayout.ABOVE,10);
		pplayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, bsize/4);
		b2.setTextSize(TypedValue.COMPLEX_UNIT_PX, bsize/4);
		ratio.setTextSize(TypedValue.COMPLEX_UNIT_PX, bsize/4);
		minimize.setTextSize(TypedValue.COMPLEX_UNIT_PX, bsize/4);
		pp.setTextSize(TypedValue.COMPLEX_UNIT_PX, bsize/4);

		// Add order sets the z-order: fakeview goes first so it stays behind the video and
		// controls.
		mainlayout.addView(fakeview, fakelayout);
		mainlayout.addView(vv, videolayout);
		mainlayout.addView(b, buttonlayout);
		mainlayout.addView(b2, resizelayout);
		mainlayout.addView(bar, seekbarlayout);
		mainlayout.addView(replay,replaylayout);
		mainlayout.addView(minimize,minimizelayout);
		mainlayout.addView(ratio,ratiolayout);
		mainlayout.addView(pp,pplayout);
		
		// Attaches the overlay. From here on, layout changes need updateViewLayout on this same
		// window manager.
		wm.addView(mainlayout, params);

		// Playback is requested before any URI is set, since onStartCommand supplies the video
		// afterwards.
		vv.start();

		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek. The polling thread's setProgress calls arrive with
				// fromUser false, so they don't feed back into seekTo.
				if(fromUser){
					vv.seekTo(progress);
					bar.setProgress(progress);
					replay.setVisibility(View.INVISIBLE);
					vv.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});

		// Starts run(), which keeps the bar in step with playback.
		Thread thread=new Thread(this);
		thread.start();


		// Down checks for a double tap that toggles full screen, move drags the window, and a
		// quick up toggles the controls.
		vv.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN ){
					x=event.getX();
					y=event.getY();

					startTime=event.getDownTime();
					seekcheck=event.getY();
					// For example, a previous down at 1000 ms and this one at 1150 ms gives 150 <
					// 200, so full screen is toggled.
					if(startTime-recordfullscreen<200){

						// Already full screen: restore the position and size saved when entering
						// it.
						if(fakelayout.width==width && fakelayout.height==height){
							params.x=(int)xf;
							params.y=(int)yf;
							params.width=wt;
							params.height=ht;
							// Picks the ratio icon by comparing the current video size with the
							// stretched (screen) size and with the aspect-fit size.
							if(vv.getWidth()==width && vv.getHeight()==height)
								ratio.setBackgroundResource(R.drawable.fittoscreen);
							else if(vv.getWidth()==fullWidth && vv.getHeight()==fullHeight)
								ratio.setBackgroundResource(R.drawable.ratio);
							fakelayout.width=params.width;
							fakelayout.height=params.height;
							vv.changeVideoSize(wt,ht);
							seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
							b.bringToFront();
							minimize.bringToFront();
							b2.bringToFront();
							pp.bringToFront();
							ratio.setVisibility(View.INVISIBLE);
						}
						else{

							// Save the window position and size, then fill the screen with the
							// video at aspect fit, which is why flag resets to 0.
							xf=params.x;
							yf=params.y;
							wt=params.width;
							ht=params.height;
							params.y=params.x=0;
							params.width=width;
							params.height=height;
							fakelayout.width=params.width;
							fakelayout.height=params.height;

							vv.changeVideoSize((int)fullWidth,(int)fullHeight);
							flag=0;
							ratio.setBackgroundResource(R.drawable.fittoscreen);
							seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
							b.bringToFront();
							b2.bringToFront();
							minimize.bringToFront();
							pp.bringToFront();

						}
					}
					// Kept so the next down can be measured against this one.
					recordfullscreen=startTime;
					b.bringToFront();
					b2.bringToFront();
					minimize.bringToFront();
					pp.bringToFront();
					wm.updateViewLayout(mainlayout,params);
				}

				if(event.getAction() == MotionEvent.ACTION_MOVE){
					// The window follows the finger: raw screen position minus the touch offset at
					// down. For example, touching 50 px into the view with the finger at raw x 400
					// puts the window at x 350.
					params.x= (int)(event.getRawX()-x);
					params.y= (int)(event.getRawY()-y);
					wm.updateViewLayout(mainlayout,params);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					endTime=event.getEventTime();
					// Only a press shorter than 100 ms counts as a tap, so ending a drag doesn't
					// toggle controls.
					if(endTime-startTime<100){
						if(replay.isShown()==true)
							replay.performClick();
						replay.setVisibility(View.INVISIBLE);
						vv.setBackgroundColor(Color.TRANSPARENT);
						// pp's visibility stands for "controls shown". A tap shows them all, or
						// hides all but the resize handle b2. The ratio button is shown only when
						// the window fills the screen.
						if(pp.isShown()==false){
							b.bringToFront();
							b2.bringToFront();
							minimize.bringToFront();
							pp.bringToFront();
							b.setVisibility(View.VISIBLE);
							b2.setVisibility(View.VISIBLE);
							minimize.setVisibility(View.VISIBLE);
							pp.setVisibility(View.VISIBLE);
							bar.setVisibility(View.VISIBLE);
							if(fakelayout.width==width && fakelayout.height==height)
								ratio.setVisibility(View.VISIBLE);
						}
						else{
							b.setVisibility(View.INVISIBLE);
							minimize.setVisibility(View.INVISIBLE);
							b2.setVisibility(View.VISIBLE);
							pp.setVisibility(View.INVISIBLE);
							bar.setVisibility(View.INVISIBLE);
							if(fakelayout.width==width && fakelayout.height==height)
								ratio.setVisibility(View.INVISIBLE);
						}
					}
				}
				return true;
			}
		});

		// Same handling as on the video view, so touches on the black area around the video behave
		// alike.
		fakeview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN ){
					x=event.getX();
					y=event.getY();
					
					startTime=event.getDownTime();
					seekcheck=event.getY();
					if(startTime-recordfullscreen<200){

						if(fakelayout.width==width && fakelayout.height==height){
							params.x=(int)xf;
							params.y=(int)yf;
							params.width=wt;
							params.height=ht;
							if(vv.getWidth()==width && vv.getHeight()==height)
								ratio.setBackgroundResource(R.drawable.fittoscreen);
							else if(vv.getWidth()==fullWidth && vv.getHeight()==fullHeight)
								ratio.setBackgroundResource(R.drawable.ratio);
							fakelayout.width=params.width;
							fakelayout.height=params.height;
							vv.changeVideoSize(wt,ht);
							seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
							b.bringToFront();
							minimize.bringToFront();
							b2.bringToFront();
							pp.bringToFront();
							ratio.setVisibility(View.INVISIBLE);
						}
						else{

							xf=params.x;
							yf=params.y;
							wt=params.width;
							ht=params.height;
							params.y=params.x=0;
							params.width=width;
							params.height=height;
							fakelayout.width=params.width;
							fakelayout.height=params.height;

							vv.changeVideoSize((int)fullWidth,(int)fullHeight);
							flag=0;
							ratio.setBackgroundResource(R.drawable.fittoscreen);
							seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
							b.bringToFront();
							b2.bringToFront();
							minimize.bringToFront();
							pp.bringToFront();

						}
					}
					recordfullscreen=startTime;
					b.bringToFront();
					b2.bringToFront();
					minimize.bringToFront();
					pp.bringToFront();
					wm.updateViewLayout(mainlayout,params);
				}

				if(event.getAction() == MotionEvent.ACTION_MOVE){
					params.x= (int)(event.getRawX()-x);
					params.y= (int)(event.getRawY()-y);
					wm.updateViewLayout(mainlayout,params);
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					endTime=event.getEventTime();
					if(endTime-startTime<100){
						if(replay.isShown()==true)
							replay.performClick();
						replay.setVisibility(View.INVISIBLE);
						vv.setBackgroundColor(Color.TRANSPARENT);
						if(pp.isShown()==false){
							b.bringToFront();
							b2.bringToFront();
							minimize.bringToFront();
							pp.bringToFront();
							b.setVisibility(View.VISIBLE);
							b2.setVisibility(View.VISIBLE);
							minimize.setVisibility(View.VISIBLE);
							pp.setVisibility(View.VISIBLE);
							bar.setVisibility(View.VISIBLE);
							if(fakelayout.width==width && fakelayout.height==height)
								ratio.setVisibility(View.VISIBLE);
						}
						else{
							b.setVisibility(View.INVISIBLE);
							minimize.setVisibility(View.INVISIBLE);
							b2.setVisibility(View.VISIBLE);
							pp.setVisibility(View.INVISIBLE);
							bar.setVisibility(View.INVISIBLE);
							if(fakelayout.width==width && fakelayout.height==height)
								ratio.setVisibility(View.INVISIBLE);
						}
					}
				}
				return true;
			}
		});
		
		ratio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The ratio button always makes the window full screen, then toggles the video
				// between aspect fit and stretched. Aspect fit falls back to the screen size while
				// fullWidth/fullHeight are still 0.
				params.width=width;
				params.height=height;
				fakelayout.width=params.width;
				fakelayout.height=params.height;
				if(flag==1){
					if(fullWidth!=0 && fullHeight!=0)
					vv.changeVideoSize((int)fullWidth,(int)fullHeight);
					else{
						vv.changeVideoSize(width,height);
					}
					ratio.setBackgroundResource(R.drawable.fittoscreen);
					flag=0;
				}
				else if(flag==0){
					vv.changeVideoSize(width,height);
					ratio.setBackgroundResource(R.drawable.ratio);
					flag=1;
				}
				wm.updateViewLayout(mainlayout, params);
			}
		});
		
		pp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Toggles playback and keeps the button's icon and label in step with the new
					// state.
					if(vv.isPlaying()==true){
						vv.pause();
						pp.setBackgroundResource(R.drawable.play);
						pp.setText("Play");
					}
					else{
						vv.start();
						pp.setBackgroundResource(R.drawable.pause);
						pp.setText("Pause");
					}
			}
		});

		b2.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Resize start: record the raw finger point and the current video size, which the
				// move branch adds the finger delta to.
				if(event.getAction()== MotionEvent.ACTION_DOWN ){
					x=event.getRawX();
					y=event.getRawY();
					wt=vv.getWidth();
					ht=vv.getHeight();
					stopPosition=vv.getCurrentPosition();
				}

				if(event.getAction() == MotionEvent.ACTION_MOVE){
					// New size = start size + finger travel. Each axis is applied only while above
					// the 100 dp minimum, otherwise that side keeps its last value. For example,
					// wt 360 dragged +40 px gives 400.
					int newwidth= (int) (wt+event.getRawX()-x);
					int newheight= (int)(ht+event.getRawY()-y);
					if(newwidth>minw)
						params.width= (int) (wt+event.getRawX()-x);
					if(newheight>minh)
						params.height=(int) (ht+event.getRawY()-y);
					fakelayout.width=params.width;
					fakelayout.height=params.height;
					vv.changeVideoSize(params.width, params.height);
					seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
					// The ratio button appears only when a drag lands exactly on the screen size.
					if(fakelayout.width==width && fakelayout.height==height)
						ratio.setVisibility(View.VISIBLE);
					else
						ratio.setVisibility(View.INVISIBLE);
					b.bringToFront();
					b2.bringToFront();
					minimize.bringToFront();
					pp.bringToFront();
					wm.updateViewLayout(mainlayout,params);
				}
				return true;
			}
		});

		replay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Replay restarts playback and hides the overlay controls, leaving the resize
				// handle as it was.
				vv.start();
				replay.setVisibility(View.INVISIBLE);
				vv.setBackgroundColor(Color.TRANSPARENT);
				b.setVisibility(View.INVISIBLE);
				minimize.setVisibility(View.INVISIBLE);
				ratio.setVisibility(View.INVISIBLE);
				pp.setVisibility(View.INVISIBLE);
				bar.setVisibility(View.INVISIBLE);
			}
		});

		minimize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// b2's visibility serves as the state: visible means normal size. Minimizing saves
				// the size in wt/ht, shrinks the window to one button square at the top-left
				// corner, blanks the video and pauses it.
				if(b2.getVisibility()==View.VISIBLE){
					wt=params.width;
					ht=params.height;
					params.width=params.height=buttonlayout.width;
					fakelayout.width=params.width;
					fakelayout.height=params.height;
					vv.changeVideoSize(0, 0);
					b.setVisibility(View.INVISIBLE);
					bar.setVisibility(View.INVISIBLE);
					b2.setVisibility(View.INVISIBLE);
					pp.setVisibility(View.INVISIBLE);
					vv.setBackgroundColor(Color.BLACK);
					vv.pause();
					minimize.setBackgroundResource(R.drawable.maximize);
					minimize.setText("Max");
					// The old position goes to x/y, which the drag handlers overwrite on their
					// next down. Restoring brings back the size only, so the window reopens
					// wherever the minimized button was left.
					x=params.x;
					y=params.y;
					params.y=params.x=0;
				}
				else if(b2.getVisibility()==View.INVISIBLE){
					b.setVisibility(View.VISIBLE);
					bar.setVisibility(View.VISIBLE);
					b2.setVisibility(View.VISIBLE);
					vv.setBackgroundColor(Color.TRANSPARENT);
					params.width=wt;
					params.height=ht;
					fakelayout.width=params.width;
					fakelayout.height=params.height;
					vv.changeVideoSize(params.width, params.height);
					seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
					pp.setVisibility(View.VISIBLE);
					vv.start();
					minimize.setBackgroundResource(R.drawable.mini);
					minimize.setText("Min");
				}
				wm.updateViewLayout(mainlayout, params);
			}
		});

		minimize.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN ){
					xm=event.getX();
					ym=event.getY();
					startTime=event.getDownTime();
				}

				// Dragging moves the window only while minimized, that is, while b2 is hidden.
				if((event.getAction() == MotionEvent.ACTION_MOVE) && (b2.getVisibility()==View.INVISIBLE)){
					params.x= (int)(event.getRawX()-xm);
					params.y= (int)(event.getRawY()-ym);
					wm.updateViewLayout(mainlayout,params);
				}

				// Returning true consumes the touch, so the click listener would never fire on its
				// own. A press under 100 ms calls performClick directly.
				if(event.getAction() == MotionEvent.ACTION_UP){
					endTime=event.getEventTime();
					if(endTime-startTime<100)
						minimize.performClick();
				}
				return true;
			}
		});

		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Stopping the service leads to onDestroy, which removes the window.
				OnTopService.this.stopSelf();
			}
		});

		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of playback, shows the replay icon over a black video and reveals the
				// close button.
				replay.setVisibility(View.VISIBLE);
				vv.setBackgroundColor(Color.BLACK);
				b.setVisibility(View.VISIBLE);
			}
		});


		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The bar's maximum is the duration in milliseconds, so progress values equal
				// playback positions.
				bar.setMax(vv.getDuration());
			}
		});


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen and window dimensions are both swapped. If the window was full screen, flag is
		// inverted first so performClick re-applies the same mode for the new dimensions. For
		// example, flag 0 becomes 1, and the click then applies aspect fit and sets it back to 0.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

			int temp;
			temp=width;
			width=height;
			height=temp;
			temp=params.width;
			params.width=params.height;
			params.height=temp;
			fakelayout.width=params.width;
			fakelayout.height=params.height;
			if(params.width==width && params.height==height){
				flag=(flag==1) ? 0 : 1;
				ratio.performClick();
			}
			seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
			bar.setPadding(bsize/2, 0, bsize/2, 0);
			seekbarlayout.addRule(RelativeLayout.ALIGN_BOTTOM,5);
			b.bringToFront();
			minimize.bringToFront();
			b2.bringToFront();
			bar.bringToFront();
			pp.bringToFront();
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int temp;
			temp=width;
			width=height;
			height=temp;
			temp=params.width;
			params.width=params.height;
			params.height=temp;
			fakelayout.width=params.width;
			fakelayout.height=params.height;
			if(params.width==width && params.height==height){
				flag=(flag==1) ? 0 : 1;
				ratio.performClick();
			}
			seekbarlayout.width=fakelayout.width-buttonlayout.width*2;
			bar.setPadding(bsize/2, 0, bsize/2, 0);
			seekbarlayout.addRule(RelativeLayout.ALIGN_BOTTOM,5);
			b.bringToFront();
			minimize.bringToFront();
			b2.bringToFront();
			bar.bringToFront();
			pp.bringToFront();
		}
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
		wm.updateViewLayout(mainlayout,params);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if(intent==null){stopSelf();return Service.START_NOT_STICKY;}//restarted after a kill: the video is gone

		Bundle data=intent.getExtras();
		// The "data" extra picks where the URI comes from: 2, 4 or 5 read a static field of a
		// different class, and any other value sets no video.
		comingfrom=data.getInt("data");
		if(comingfrom==2){
			vv.setVideoURI(Startservice.selectedVideoLocation);
			retriever.setDataSource(getApplicationContext(), Startservice.selectedVideoLocation);
		}
		else if(comingfrom==4){
			vv.setVideoURI(Galleryimport.selectedVideoLocation);
			retriever.setDataSource(getApplicationContext(), Galleryimport.selectedVideoLocation);
		}
		else if(comingfrom==5){
			vv.setVideoURI(Galleryinternal.selectedVideoLocation);
			retriever.setDataSource(getApplicationContext(), Galleryinternal.selectedVideoLocation);
		}
		try{
			// The first frame's dimensions give the aspect ratio. If this fails, aspectw/aspecth
			// keep their earlier values.
			bmp=retriever.getFrameAtTime();//calculate video aspect ratio
	        aspectw=bmp.getWidth();
	        aspecth=bmp.getHeight();
		}catch(Exception e) {e.printStackTrace();}
        // Scaling by the smaller ratio makes the video fit both ways. For example, on a 720x1280
        // screen a 1920x1080 video gives rw 0.375 and rh about 1.185, so rw wins and the size is
        // 720x405.
        float rw=width/(float)aspectw;
        float rh=height/(float)aspecth;
        if(rw<rh){
        	fullWidth=rw*aspectw;
        	fullHeight=rw*aspecth;
        }
        else{
        	fullWidth=rh*aspectw;
        	fullHeight=rh*aspecth;
        }
        
        // Tapping the notification opens MainActivity.
        Intent ss = new Intent(this,MainActivity.class);
        PendingIntent pendingIntent = 
        	PendingIntent.getActivity(this, 0, 
        		ss, 
        		Intent.FLAG_ACTIVITY_NEW_TASK);
        
        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(getApplicationContext());
        myNotification.setContentTitle("FVPlayer");
        myNotification.setContentText("Touch to go home");
        myNotification.setTicker("Video start");
        myNotification.setWhen(System.currentTimeMillis());
        myNotification.setContentIntent(pendingIntent);
        myNotification.setAutoCancel(false);
        myNotification.setSmallIcon(R.drawable.icon);
        notification = myNotification.getNotification();

        // With NOTI on, which is the default, the service stays foreground under id 1234 with this
        // notification.
        if(sp.getBoolean("NOTI", true)) startForeground(1234, notification);
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		// Removes the overlay. Setting vv to null also ends the polling loop in run().
		if(vv!=null){
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mainlayout);
			vv=null;
		}
		try{
			if(mSensor!= null && mSensorManager!=null){
			mSensorManager.unregisterListener(this);
			mSensor=null;
			mSensorManager=null;
			}
		}catch (Exception e) {e.printStackTrace();}
	}
	

	@Override
	public void run() {
		// Polls continuously until vv becomes null. Any exception from a poll is ignored and the
		// loop keeps going.
		while(vv!=null)
		{
			try{
			bar.setProgress(vv.getCurrentPosition());
			}catch(Exception ex){
				
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 100 dips at scale 1.5
	 * gives 150.5, which becomes 150.
	 */
	public int getPixelsFromDips(float dips)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Covering the proximity sensor toggles play/pause
		if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
			// A reading of 0 is taken as the sensor being covered. The size check skips the toggle
			// while minimized, when the video is sized 0x0.
			if(event.values[0]==0){
				if(vv.getWidth()!=0 && vv.getHeight()!=0){
					replay.setVisibility(View.INVISIBLE);
					vv.setBackgroundColor(Color.TRANSPARENT);
					if(vv.isPlaying()==true){
						vv.pause();
						pp.setBackgroundResource(R.drawable.play);
						pp.setText("Play");
					}
					else{
						vv.start();
						pp.setBackgroundResource(R.drawable.pause);
						pp.setText("Pause");
					}
				}
			}
	    }
	}
}
