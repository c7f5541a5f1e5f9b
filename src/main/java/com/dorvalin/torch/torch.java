/*
 * Turns the camera flash into a torch: a delayed runnable opens the camera on a background thread,
 * and a tap inside a circle on the image toggles torch mode and a screen-dim wake lock. The camera
 * and the on/off status are static, so they are shared by every instance of the activity. The
 * mNeedreleaseCamera flag, guarded by the activity's lock, lets onPause tell a late-finishing
 * opener to release its camera instead of storing it. onResume reposts the opener only after a
 * pause, and onPause and onDestroy release the camera.
 */
package com.dorvalin.torch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class torch extends Activity {

	private static final String TAG = "BIRD TORCH";
	
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * 0 means the torch is off and 1 means it is on; the touch handler, smart-wake runnable and
	 * onPause flip it together with the flash mode.
	 */
	private static int status = 0;
	private static Camera camera = null;
	
	private float switch_x = 0;
	private float switch_y = 0;
	private float switch_r = 0;
	private float mDensityScale;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private TurnHandler mHandler = null;
	private ImageView image_view = null;
	private boolean mCameraFailed = false;
	private boolean mNeedreleaseCamera = false;
	private static int camera_status = 0;  //used by onPause & onResume. 1: onPause, 0: onDestroy

	Runnable mStartPreviewR = new Runnable() {
		public void run() {
			// Opens only when no camera is held. Camera.open and startPreview run on a new thread
			// so the main looper is not blocked.
			if(camera == null)
			{
				Thread thread = new Thread() {
					public void run() {
						Camera newCamera = null;  //only this thread uses it until it is handed on
						try
						{
							newCamera = Camera.open();
							newCamera.startPreview();
							// Shares the activity lock with onPause's flag write: if the pause
							// came first, the new camera is stopped and released rather than kept
							// by a paused activity.
							synchronized (torch.this) {
								if(mNeedreleaseCamera)  //need to release the camera
								{
									if(newCamera != null)
									{
										newCamera.stopPreview();
										newCamera.release();
										newCamera = null;
									}
								}
								else
								{
									camera = newCamera;
									if(mFromSmartWake)  //the camera is kept: turn the torch on
										mHandler.post(mSmartWakeRunnable);
								}
							}
						} catch (Exception e) {
							// On any failure the partly opened camera is released and
							// mCameraFailed is set, so later taps and the smart-wake path show the
							// failure toast. The toast is posted to the handler because this code
							// runs off the main thread.
							if(newCamera != null)
							{
								newCamera.release();
							}
							camera = null;
							mCameraFailed = true;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(torch.this.getBaseContext(), R.string.camera_failed_promot, Toast.LENGTH_LONG).show();
								}
								
							});
						}
					}
				};
				thread.start();
			}
		}
	};
	
	private boolean mPaused = false;
	/**
	 * Needs a non-null camera; it reads the parameters, changes the flash mode and writes them
	 * back.
	 */
	private void torch_switch_on(){
		image_view.setBackgroundResource(R.drawable.on3);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
	}
	
	private void torch_switch_off(){
		image_view.setBackgroundResource(R.drawable.off);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
	
	private boolean mFromSmartWake = false;
	/**
	 * Posted only after the opener stores a camera when the activity was started with the
	 * smart_wake extra. The flag is cleared first so it fires once, and the torch is turned on
	 * only if the activity is not paused and the torch is off.
	 */
	Runnable mSmartWakeRunnable =  new Runnable () {
		public void run() {
			Log.i(TAG, "mSmartWakeRunnable status="
					+ status + ", mPaused = " + mPaused);
			mFromSmartWake =false;
			mHandler.removeCallbacks(this);
			if (mPaused) 
				return;
			if (camera == null) {
				if (mCameraFailed)
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(torch.this.getBaseContext(), R.string.camera_failed_promot, Toast.LENGTH_LONG).show();
						}
					});
			}
			else {
				if (camera != null && status == 0) {
					status = 1;
					torch_switch_on();
					if (!mWakeLock.isHeld())
						mWakeLock.acquire();
				}
			}
		}
	};
	
	@SuppressLint("Wakelock")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		image_view = findViewById(R.id.off);
		mFromSmartWake = getIntent().getBooleanExtra("smart_wake", false);
		
		//create Handler
		mHandler = new TurnHandler(getMainLooper());
		mHandler.postDelayed(mStartPreviewR, 400);//open the camera after a short delay
		
		//set wake lock
		mWakeLock =
				((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		// Not reference counted, so a single release drops the lock however many acquires came
		// before.
		mWakeLock.setReferenceCounted(false);
		
		image_view.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("Wakelock")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//handling touch event
				boolean result = false;
				if (camera == null) {
					if (mCameraFailed)
						Toast.makeText(torch.this.getBaseContext(), R.string.camera_failed_promot, Toast.LENGTH_SHORT).show();
					return result;
				}
				else {
					// Only a press inside the switch circle toggles, and then the event is
					// consumed.
					if (TouchEventIsValid(event)) {
						if (status == 0) {
							status = 1;
							torch_switch_on();
							if (!mWakeLock.isHeld())
								mWakeLock.acquire();
						}
						else {
							status = 0;
							torch_switch_off();
							if (mWakeLock.isHeld())
								mWakeLock.release();
						}
						result = true;
						return result;
					}
				}
				return result;
			}});
		
		mDensityScale = image_view.getContext().getResources().getDisplayMetrics().density;
		mScreenWidth = image_view.getContext().getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = image_view.getContext().getResources().getDisplayMetrics().heightPixels; 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return true;  //do not response the touch event on the screen		
	}
	
	/**
	 * Raw pixels are converted to dp, and the switch is a 50 dp circle centred horizontally at 3/5
	 * of the screen height. Example: 1080x1920 px at density 3 gives 360x640 dp and a centre of
	 * (180, 384). A press at raw (540, 1200) becomes (180, 400), so rr = 256 < 2500 and the press
	 * is valid.
	 */
	public boolean TouchEventIsValid(MotionEvent e) {
		boolean result = false;
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			float x = e.getRawX();
			float y = e.getRawY();
			
			x /= mDensityScale;
			y /= mDensityScale;
			switch_x = mScreenWidth/mDensityScale/2;
			switch_y = mScreenHeight/mDensityScale/5*3;
			switch_r = 50;
			float rr = (x - switch_x)*(x - switch_x) + (y - switch_y)*(y - switch_y);
			if (rr < switch_r*switch_r)
				result = true;
		}
		return result;
		
	}
	
	@Override
	public void onPause() {
		// Drops an opener that has not started yet. The flag below covers one already running.
		mHandler.removeCallbacks(mStartPreviewR);
		synchronized (this) {
			mNeedreleaseCamera = true;
		}
		mPaused = true;
		camera_status = 1;
		super.onPause();
		if (mWakeLock.isHeld())
			mWakeLock.release();
		// The flash is switched off before the camera is released further down, because
		// torch_switch_off reads camera.
		if (status != 0)
		{
			status = 0;
			image_view.setBackgroundResource(R.drawable.off);
			torch_switch_off();
		}
		if(camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mNeedreleaseCamera = false;
		mPaused = false;
		//Restart Preview thread
		if(camera_status == 1) //was paused before
		{
			// camera_status is 1 only once onPause has run and onDestroy has not reset it, so the
			// first resume after creation leaves opening to the post made in onCreate.
			mHandler.postDelayed(mStartPreviewR, 550);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mStartPreviewR);
		if(camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Reset so that a later instance's onResume does not post a second opener.
		camera_status = 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch(keyCode)
		{
		// The camera key is consumed and does nothing here.
		case KeyEvent.KEYCODE_CAMERA:		
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	

	/**
	 * Bound to the main looper, so the posted opener, toasts and smart-wake runnable run on the UI
	 * thread.
	 */
	private class TurnHandler extends Handler {
		public TurnHandler(Looper looper) {
			super(looper);
		}
	}
}
