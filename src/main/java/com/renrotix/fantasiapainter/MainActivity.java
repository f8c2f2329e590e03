/*
 * Hosts a Unity player and supplies the native services its scripts call: buffered touch input,
 * blocking waits for user activity, display and memory figures, images from the gallery, the
 * camera or incoming edit and send intents, saving through the document picker, sharing, store
 * links, ad consent and runtime permissions. Touch events are packed six floats per record into a
 * buffer that dispatchTouchEvent fills and getAccumulatedTouchData empties, both under one lock.
 * Lifecycle, focus, key, touch and orientation sensor callbacks set a volatile flag that
 * waitForUserActivityOrTimeout polls and clears. Results of started activities, permission
 * requests and the ads library come back asynchronously as UnitySendMessage calls to the "Main
 * Camera" object, several with newline-separated payloads.
 */
package com.renrotix.fantasiapainter;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * mUnityPlayer and the base lifecycle handling come from the parent Unity activity; the overrides
 * below call through to it before or after their own steps.
 */
public class MainActivity extends UnityPlayerActivity
{
	private final static String TAG = "FantasiaPainter";
	/**
	 * getCameraImage and shareLog turn files into content uris with this authority, so it has to
	 * name a FileProvider registered for this app.
	 */
	private static final String FILEPROVIDER_AUTHORITY = "com.renrotix.fantasiapainter.fileprovider";
	
	/**
	 * Full display height set by updateDisplayMetricsValues; it stays 0 when it cannot be read,
	 * and inSwipeIgnoreZone then reports no edge bands at all.
	 */
	private int _displayRealHeightPixels = 0;
	private int _displayCurrentHeightPixels = 0;
	/**
	 * Height of the top and bottom touch bands in inches, turned into pixels with the vertical
	 * dpi: 0.078125 × 480 dpi = 37.5, stored as 37.
	 */
	private final float _touchIgnoreZoneHeightInches = 0.078125f;
	/**
	 * The 30 only holds until onCreate calls updateDisplayMetricsValues, which recomputes it from
	 * the dpi.
	 */
	private int _touchIgnoreZoneHeightPixels = 30;
	
	/**
	 * A Surface.ROTATION_* value; the sensor listener compares its mapped direction against this
	 * to spot a coming rotation.
	 */
	private int _lastKnownOrientation;
	private Handler _mainHandler;
	private OrientationEventListener _orientationEventListener = null;
	/**
	 * Wall-clock deadline while a rotation is expected, 0 when none; before it passes,
	 * waitForUserActivityOrTimeout returns true at once. onConfigurationChanged,
	 * confirmHandledOrientationChange and setOrientationLock(true) reset it to 0.
	 */
	private long _expectedOrientationChangeTimeMs = 0;
	/**
	 * Length of that window: a sensor reading of a new direction keeps waits returning immediately
	 * for one second.
	 */
	private final int EXPECTED_ORIENTATION_CHANGE_TIMEOUT_MS = 1000;
	
	private ActivityManager.MemoryInfo _memoryInfo = null;
	private ActivityManager _activityManager = null;
	/**
	 * Set once the current intent's image has been taken and kept in the saved instance state, so
	 * a recreated activity does not import the same image twice; onNewIntent clears it.
	 */
	private boolean _consumedIntent = false;
	private final String SAVED_INSTANCE_STATE_CONSUMED_SHARE_INTENT = "SAVED_INSTANCE_STATE_CONSUMED_SHARE_INTENT";
	
	// [0] = available memory (MB), [1] = total memory (MB). Reused on every call.
	private final long[] _memUsageInfo = new long[2];
	
	/**
	 * Resolved path from the last edit or send intent, held until getImageInfoFromIntentIfAny
	 * takes and clears it; empty means nothing is pending.
	 */
	private String _imagePathFromIntentIfAny = "";
	
	// float array: [0] = <clock time ms>, [1] = <active touch count>, [2] = <pointer id>, [3] = <action>, [4] = <x coord>, [5] = <y coord>
	private final static int TOUCH_EVENT_DATA_SIZE = 6;
	/**
	 * Room for 1000 records of six floats, 6000 floats per buffer.
	 */
	private final static int MAX_TOUCH_EVENTS_DATA_SIZE = TOUCH_EVENT_DATA_SIZE * 1000;
	/**
	 * Guards _accumulatedTouchData and its size, which the touch dispatch appends to and
	 * getAccumulatedTouchData copies out and resets.
	 */
	private final Object lockAccumulatedTouchData = new Object();
	private final float[] _accumulatedTouchData = new float[MAX_TOUCH_EVENTS_DATA_SIZE];
	/**
	 * Returned instead of an empty array when nothing is buffered; its single element is 0, so its
	 * length of 1 marks the empty case.
	 */
	private final float[] NO_TOUCH_DATA = new float[1];
	private int _accumulatedTouchDataSize = 0;
	private int _activeTouchCount = 0;
	/**
	 * Base for record timestamps, so each is milliseconds since this object was built; as floats
	 * these whole numbers stay exact up to 2^24 ms, about 4.6 hours.
	 */
	private final long _appStartTimeMillis = SystemClock.elapsedRealtime();
	
	/**
	 * Side buffer for a gesture whose first finger landed in an edge band; its size is nonzero
	 * only while such a gesture is open.
	 */
	private final float[] _accumulatedSwipeZoneTouchData = new float[MAX_TOUCH_EVENTS_DATA_SIZE];
	private int _swipeZoneTouchDataSize = 0;
	/**
	 * Set when the edge gesture's last finger lifts outside the bands, which drops the gesture
	 * instead of moving it to the main buffer.
	 */
	private boolean _isSwipe = false;
	
	/**
	 * volatile because the thread blocked in waitForUserActivityOrTimeout polls it without a lock
	 * while callbacks on other threads set it.
	 */
	private volatile boolean _userActionDetected = true;
	
	/**
	 * Bytes waiting for the save picker's result; they live only in memory, so after recreation
	 * onActivityResult reads the temp data file instead.
	 */
	private byte[] _saveImageToCustomLocation_ImageData = null;
	/**
	 * Kept in the saved instance state so the MIME type for the media scan can still be derived
	 * after recreation.
	 */
	private String _saveImageToCustomLocation_ImageName = null;
	private final String SAVED_INSTANCE_STATE_SAVETO_IMAGENAME = "SAVED_INSTANCE_STATE_SAVETO_IMAGENAME";
	
	/**
	 * Reused [width, height] result of getImageDimensions; each call overwrites it.
	 */
	private final int[] _imageDimensionsInfo = new int[2];
	
	private boolean _disableOrientationAnimation = false;
	/**
	 * Rotation animation applied while orientation animations are turned off.
	 */
	private int _disabledRotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
	
	/**
	 * Window rotation animation saved before turning animations off, -1 while nothing is saved;
	 * turning them on again restores it.
	 */
	private int _savedRotationAnimation = -1;
	private Runnable _rotationChangeRunnable = null;
	/**
	 * Input for the reused _rotationChangeRunnable, read when the runnable runs on the main
	 * thread.
	 */
	private int _rotationChangeRunnableArgument;
	
	/**
	 * While set, setRequestedOrientation only records the request and
	 * _hasPendingOrientationSwitch; unlocking replays the last recorded one.
	 */
	private boolean _lockOrientation = false;
	private boolean _hasPendingOrientationSwitch = false;
	private int _lastRequestedOrientation;
	
	/**
	 * Reused runnable that reads _adsConsentFormPrivacyPolicyUrl when it runs rather than when it
	 * is posted.
	 */
	private Runnable _adsConsentFormRunnable = null;
	private ConsentForm _adsConsentForm = null;
	private String _adsConsentFormPrivacyPolicyUrl = null;
	
	private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
	private final int MY_PERMISSIONS_REQUEST_PHOTOS = 2;
	
	/**
	 * ArePermissionsGranted expects one result per entry, so the camera request reports true only
	 * when both are granted.
	 */
	private final String[] _cameraPermissions = new String[] { Manifest.permission.CAMERA, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final String[] _photosPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	/**
	 * Request codes that onActivityResult switches on to tell gallery, camera and save results
	 * apart.
	 */
	private final static int SELECT_PICTURE = 101;
	private final static int CAMERA_PICTURE = 102;
	private final static int SAVE_PICTURE = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Restoring these keeps an already imported intent from being read again and keeps the
		// pending save name when the activity is recreated while the save picker is open.
		if (savedInstanceState != null)
		{
			_consumedIntent = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_CONSUMED_SHARE_INTENT);
			_saveImageToCustomLocation_ImageName = savedInstanceState.getString(SAVED_INSTANCE_STATE_SAVETO_IMAGENAME);
		}
		// Main-looper handler used to post window attribute changes and the consent form from
		// whatever thread calls in.
		_mainHandler = new Handler(this.getApplicationContext().getMainLooper());
		_memoryInfo = new ActivityManager.MemoryInfo();
		_activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		// Starting baseline for the sensor listener's comparison.
		_lastKnownOrientation = getWindowManager().getDefaultDisplay().getRotation();
		updateDisplayMetricsValues();
		// The listener is created here but only enabled for the length of a wait.
		createOrientationEventListener();
		addUiVisibilityChangeListener();
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the name is saved; the image bytes are recovered from the temp data file.
		outState.putBoolean(SAVED_INSTANCE_STATE_CONSUMED_SHARE_INTENT, _consumedIntent);
		outState.putString(SAVED_INSTANCE_STATE_SAVETO_IMAGENAME, _saveImageToCustomLocation_ImageName);
    }
	
    @Override
    protected void onNewIntent(Intent intent)
	{
        super.onNewIntent(intent);
		
		// Required in order for later calls to getIntent() to return the proper new intent.
        setIntent(intent);
		// Cleared so the next onResume resolves the image of this new intent.
		_consumedIntent = false;
        Log.d(TAG, "Incoming new intent!");
    }
	
	private void createOrientationEventListener()
	{
		// Runs on sensor updates only while a wait has enabled it; when the device is held near a
		// main direction different from the current display rotation, it opens the
		// expected-rotation window and wakes the wait.
		_orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// Readings with no usable angle, such as a device lying flat, are skipped.
				if (orientation == ORIENTATION_UNKNOWN)
				{
					return;
				}
				
				int newOrientation = getOrientationDirection(orientation);
				// -1 covers the diagonal gaps; e.g. 90 degrees on a ROTATION_0 display maps to
				// ROTATION_270, differs, and opens a 1000 ms window.
				if (newOrientation != -1 && newOrientation != _lastKnownOrientation)
				{
					// An orientation change is expected shortly; wait for it for a limited time.
					_expectedOrientationChangeTimeMs = System.currentTimeMillis() + EXPECTED_ORIENTATION_CHANGE_TIMEOUT_MS;
					_userActionDetected = true;
				}
			}
		};
	}
	
	private void enableOrientationListener(boolean enable)
	{
		if (_orientationEventListener != null)
		{
			if (enable)
			{
				_orientationEventListener.enable();
			}
			else
			{
				_orientationEventListener.disable();
			}
		}
	}
	
	/**
	 * Maps sensor degrees to Surface constants: 0–29 and 331–359 give ROTATION_0, 61–119
	 * ROTATION_270, 151–209 ROTATION_180, 241–299 ROTATION_90, and every other angle (30–60,
	 * 120–150, 210–240, 300–330) gives -1.
	 */
	private int getOrientationDirection(int orientation)
	{
		// Values: [0, 359]
		// 0 means the device is oriented in its normal, or "natural" orientation
		int oCase = -1;
		// Only angles within 30 degrees of a main direction are mapped.
		if (orientation <= 330 && orientation >= 30)
		{
			if (orientation > 60 && orientation < 120)
			{
				oCase = Surface.ROTATION_270; // Reverse Landscape
			}
			else if (orientation > 150 && orientation < 210)
			{
				oCase = Surface.ROTATION_180; // Upside Down
			}
			else if (orientation > 240 && orientation < 300)
			{
				oCase = Surface.ROTATION_90; // Landscape
			}
		}
		else
		{
			oCase = Surface.ROTATION_0; // Portrait
		}
		return oCase;
	}
	
	/**
	 * Height of the whole display including system bars from API 17; older versions fall back to
	 * the height available to the app. The value follows the current rotation.
	 */
	public int getDisplayRealHeightPixels()
	{
		Point realSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			display.getRealSize(realSize);
		}
		else
		{
			display.getSize(realSize);
		}
		return realSize.y;
	}
	
	/**
	 * Returns {kind, system window top inset, third value}: {-1, 0, 0} before API 28, {-2, inset,
	 * real minus usable display height} without a cutout, and {-3, inset, cutout safe top inset}
	 * with one.
	 */
	public int[] getTopInsetLengthPixels_UNUSED_UNTESTED()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			return new int[] { -1, 0, 0 };
		}
		
		WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
		DisplayCutout displayCutout = insets.getDisplayCutout();
		if (displayCutout == null)
		{
			Point realSize = new Point();
			Display display = getWindowManager().getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				display.getRealSize(realSize);
			}
			else
			{
				display.getSize(realSize);
			}
			
			Point size = new Point();
			display.getSize(size);
			
			// -2 means no notch:
			return new int[] { -2, insets.getSystemWindowInsetTop(), Math.abs(realSize.y - size.y) };
		}
		else
		{
			return new int[] { -3, insets.getSystemWindowInsetTop(), displayCutout.getSafeInsetTop() };
		}
	}
	
	/**
	 * Refills the shared array on every call, so a caller holding the result sees it change.
	 * Dividing by 1048576 gives whole MB, e.g. 1,610,612,736 bytes become 1536; before API 16 the
	 * total slot keeps its last value, 0 at first.
	 */
	public long[] getMemoryUsageInfo()
	{
		_activityManager.getMemoryInfo(_memoryInfo);
		_memUsageInfo[0] = _memoryInfo.availMem / 1048576L;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			 _memUsageInfo[1] = _memoryInfo.totalMem / 1048576L;
		}
		return _memUsageInfo;
	}
	
	@Override
	public void onPause()
	{
		// A pause counts as activity, so a blocked wait returns.
		_userActionDetected = true;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		_userActionDetected = true;
		super.onResume();
		
		// Only a non-empty result replaces the pending path, so an image not yet picked up
		// survives resumes that bring nothing new.
		String path = ImagePathFromIntentIfAny();
		if (!path.isEmpty())
		{
			_imagePathFromIntentIfAny = path;
		}
	}
	
	/**
	 * Resolves the current intent's image to a local path, or returns empty for a recents
	 * relaunch, an already consumed intent, a null action or uri, a plain launch, or any action
	 * but EDIT (data uri) and SEND (EXTRA_STREAM).
	 */
	private String ImagePathFromIntentIfAny()
	{
		Intent intent = getIntent();
		if (intent == null)
		{
			return "";
		}
		
		// A relaunch from the recents list carries the old intent again, which would reopen the
		// same image.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			Log.d(TAG, "MainActivity, launched from history - ignoring intent!");
			return "";
		}
		
		// Do not re-process intent if it was consumed.
		if (_consumedIntent)
		{
			Log.d(TAG, "MainActivity, intent already handled!");
			return "";
		}
		
		String action = intent.getAction();
		if (action == null)
		{
			Log.d(TAG, "MainActivity, null intent action!");
			return "";
		}
		
		Uri imageUri;
		
		// Plain app launch carries no image.
		if ((action.equals(Intent.ACTION_MAIN)))
		{
			return "";
		}
		
		else if (action.equals(Intent.ACTION_EDIT))
		{
			imageUri = intent.getData();
		}
		
		else if (action.equals(Intent.ACTION_SEND))
		{
			imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		
		else
		{
			Log.d(TAG, "MainActivity, unsupported intent action: " + action);
			return "";
		}
		
		if (imageUri == null)
		{
			Log.d(TAG, "MainActivity, null intent uri!");
			return "";
		}
		
		Log.d(TAG, "MainActivity, intent action: " + action + ", intent uri path: " + imageUri.getPath());
		
		// Marked before resolving, so a failed resolution is not retried on the next resume.
		_consumedIntent = true;
		
		// cacheIfUnknown is true, so content without a file path is copied into the cache; null
		// from getPath becomes empty.
		String imageFilePath = getPath(imageUri, true);
		if (imageFilePath == null)
		{
			imageFilePath = "";
		}
		
		Log.d(TAG, "MainActivity, resolved intent uri path: " + imageFilePath);
		return imageFilePath;
	}
	
	/**
	 * Hands the pending image out once: the field is cleared first, so a second call gets the
	 * "NULL" info string.
	 */
	public String getImageInfoFromIntentIfAny()
	{
		String path = _imagePathFromIntentIfAny;
		_imagePathFromIntentIfAny = "";
		return unityImageInfoFromPath(path);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		_userActionDetected = true;
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A configuration change is taken as the expected rotation having arrived: the window
		// closes, metrics and baseline rotation refresh, then the scripts are told.
		_userActionDetected = true;
		_expectedOrientationChangeTimeMs = 0;
		super.onConfigurationChanged(newConfig);
		updateDisplayMetricsValues();
		_lastKnownOrientation = getWindowManager().getDefaultDisplay().getRotation();
		UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_ConfigurationChanged", "");
	}
	
	/**
	 * Refreshes current height, real height and band height; runs at creation and after each
	 * configuration change since all three depend on rotation.
	 */
	private void updateDisplayMetricsValues()
	{
		Display d = getWindowManager().getDefaultDisplay();
		
		// Current height of the area available to the app.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		d.getMetrics(displayMetrics);
		_displayCurrentHeightPixels = displayMetrics.heightPixels;
		Log.d(TAG, "displayCurrentHeightPixels: " + _displayCurrentHeightPixels);
		
		// Real height of the whole display.
		_displayRealHeightPixels = 0;
		// Starting from 0, a failed lookup below leaves the real height at 0, which turns the edge
		// bands off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			d.getRealMetrics(displayMetrics);
			_displayRealHeightPixels = displayMetrics.heightPixels;
			Log.d(TAG, "displayRealHeightPixels: " + _displayRealHeightPixels);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			try
			{
				// Before API 17 the raw height is only reachable through a hidden method called by
				// reflection; any failure is logged and the height stays 0.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				_displayRealHeightPixels = (Integer)mGetRawH.invoke(d);
			}
			catch (Exception e)
			{
				Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
			}
		}
		
		// displayMetrics holds the real metrics on API 17 and up, the current ones otherwise;
		// either carries ydpi.
		_touchIgnoreZoneHeightPixels = (int)(_touchIgnoreZoneHeightInches * displayMetrics.ydpi);
		Log.d(TAG, "touchIgnoreZoneHeightPixels: " + _touchIgnoreZoneHeightPixels);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Any key event counts as user activity.
		_userActionDetected = true;
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * True for y inside the top or bottom band, e.g. real height 2280 and band 37 accept y ≤ 37 or
	 * y ≥ 2243; always false while the real height is unknown.
	 */
	private boolean inSwipeIgnoreZone(float y)
	{
		return ((_displayRealHeightPixels > 0) && 
				(y <= _touchIgnoreZoneHeightPixels ||
				 y >= (_displayRealHeightPixels - _touchIgnoreZoneHeightPixels)));
	}

	/**
	 * Unity still gets every event through super; its return value is ignored and every path
	 * returns true.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event)
	{
		_userActionDetected = true;
		super.dispatchTouchEvent(event);
		int eventAction = event.getActionMasked();
		
		// Touches starting at the top or bottom edge are buffered separately. If they end
		// outside the edge zone they are treated as system swipes and dropped.
		if (eventAction == MotionEvent.ACTION_DOWN)
		{
			// For ACTION_DOWN the action index is 0, so this is the first finger's y.
			float y = event.getY(event.getActionIndex());
			if (inSwipeIgnoreZone(y))
			{
				// Reset here so leftovers of an earlier edge gesture are dropped and the new one
				// starts clean.
				_swipeZoneTouchDataSize = 0;
				_isSwipe = false;
				_swipeZoneTouchDataSize = accumulateTouchDataFromEvent(_accumulatedSwipeZoneTouchData, _swipeZoneTouchDataSize, event);
				// Returning skips the main buffer for this down event; it lives in the side buffer
				// until the gesture ends.
				return true;
			}
		}
		else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL)
		{
			// Only gestures that began in a band have side records at this point.
			if (_swipeZoneTouchDataSize > 0)
			{
				float y = event.getY(event.getActionIndex());
				// Tests where the last pointer lifted; leaving the bands marks the gesture as a
				// system swipe.
				if (!inSwipeIgnoreZone(y))
				{
					_isSwipe = true;
				}
				
				if (!_isSwipe)
				{
					// The UP or CANCEL record is appended before the transfer, so the moved gesture is
					// complete.
					_swipeZoneTouchDataSize = accumulateTouchDataFromEvent(_accumulatedSwipeZoneTouchData, _swipeZoneTouchDataSize, event);
					
					synchronized (lockAccumulatedTouchData)
					{
						// The oldest records make room, as in addTouchDataAndTrimIfNeeded.
						int excess = _accumulatedTouchDataSize + _swipeZoneTouchDataSize - MAX_TOUCH_EVENTS_DATA_SIZE;
						if (excess > 0)
						{
							_accumulatedTouchDataSize -= excess;
							System.arraycopy(_accumulatedTouchData, excess, _accumulatedTouchData, 0, _accumulatedTouchDataSize);
						}
						// Transfer to main touch data array.
						System.arraycopy(_accumulatedSwipeZoneTouchData, 0, _accumulatedTouchData, _accumulatedTouchDataSize, _swipeZoneTouchDataSize);
						_accumulatedTouchDataSize += _swipeZoneTouchDataSize;
					}
				}
				// Resetting ends the edge gesture, so later events go to the main buffer.
				_swipeZoneTouchDataSize = 0;
				return true;
			}
		}
		
		// Any non-down event while an edge gesture is open goes to the side buffer; only this
		// method touches it, so no lock is taken.
		if (_swipeZoneTouchDataSize > 0)
		{
			// Already active swipe.
			_swipeZoneTouchDataSize = accumulateTouchDataFromEvent(_accumulatedSwipeZoneTouchData, _swipeZoneTouchDataSize, event);
		}
		else
		{
			synchronized (lockAccumulatedTouchData)
			{
				_accumulatedTouchDataSize = accumulateTouchDataFromEvent(_accumulatedTouchData, _accumulatedTouchDataSize, event);
			}
		}
		
		return true; // Event has been handled.
    }
	
	/**
	 * DOWN sets 1, POINTER_DOWN adds one, POINTER_UP removes one (not below 0), UP and CANCEL
	 * reset to 0, MOVE takes the pointer count. It runs before the record is written, so a
	 * POINTER_UP record already shows the lowered count.
	 */
	private void updateActiveTouchCount(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_activeTouchCount = 1;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				_activeTouchCount++;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				_activeTouchCount = 0;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				_activeTouchCount--;
				if (_activeTouchCount < 0)
				{
					_activeTouchCount = 0;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				_activeTouchCount = event.getPointerCount();
				break;
		}
	}
	
	/**
	 * Copies every buffered record into a new array and empties the buffer under the lock, so each
	 * record is handed out once; the length is a multiple of six, or 1 when nothing was buffered.
	 */
	public float[] getAccumulatedTouchData()
	{
		synchronized (lockAccumulatedTouchData)
		{
			if (_accumulatedTouchDataSize == 0)
			{
				return NO_TOUCH_DATA;
			}
			
			float[] touchData = new float[_accumulatedTouchDataSize];
			System.arraycopy(_accumulatedTouchData, 0, touchData, 0, _accumulatedTouchDataSize);
			_accumulatedTouchDataSize = 0;
			return touchData;
		}
	}
	
	/**
	 * Appends this event's records to arr and returns the new size, which callers store back
	 * because arr may be either buffer. One timestamp, taken when the event is handled, is shared
	 * by all its records, historical samples included.
	 */
	private int accumulateTouchDataFromEvent(float[] arr, int currentSize, MotionEvent event)
	{
		// HINT: float array: [0] = <clock time ms>, [1] = <active touch count>, [2] = <pointer id>, [3] = <action>, [4] = <x coord>, [5] = <y coord>
		long timeMs = SystemClock.elapsedRealtime() - _appStartTimeMillis;
		updateActiveTouchCount(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE)
		{
			// e.g. a move with 3 historical samples and 2 pointers adds (3 + 1) × 2 = 8 records,
			// 48 floats.
			int historySize = event.getHistorySize();
			int pointerCount = event.getPointerCount();
			
			// The historical samples are written first, then the current one, one record per
			// pointer per sample. Pointer indices are the same across history and the current
			// sample.
			for (int h = 0; h < historySize; h++)
			{
				for (int p = 0; p < pointerCount; p++)
				{
					currentSize = addTouchDataAndTrimIfNeeded(arr, currentSize, timeMs, _activeTouchCount, event.getPointerId(p), 
																action, event.getHistoricalX(p, h), event.getHistoricalY(p, h));
				}
			}
			
			for (int p = 0; p < pointerCount; p++)
			{
				currentSize = addTouchDataAndTrimIfNeeded(arr, currentSize, timeMs, _activeTouchCount, event.getPointerId(p), action, 
															event.getX(p), event.getY(p));
			}
		}
		else
		{
			// For down, up and pointer events only the pointer that changed gets a record.
			int p = event.getActionIndex();
			currentSize = addTouchDataAndTrimIfNeeded(arr, currentSize, timeMs, _activeTouchCount, event.getPointerId(p), action, 
														event.getX(p), event.getY(p));
		}
		return currentSize;
	}
	
	private static int addTouchDataAndTrimIfNeeded(float[] arr, int currentSize, long timeMs, int activeTouchCount,
													int pointerId, int action, float x, float y)
	{
		// When the buffer cannot take another record, the oldest record is shifted out first. For
		// example, at currentSize 6000 the data shifts down to 5994 and the new record brings it
		// back to 6000.
		if (currentSize + TOUCH_EVENT_DATA_SIZE > MAX_TOUCH_EVENTS_DATA_SIZE)
		{
			// Every trim is also reported to the scripts as a debug message.
			Log.d(TAG, "addTouchDataAndTrimIfNeeded: TRIM");
			UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_DebugMessage", "addTouchDataAndTrimIfNeeded: TRIM");
			currentSize -= TOUCH_EVENT_DATA_SIZE;
			System.arraycopy(arr, TOUCH_EVENT_DATA_SIZE, arr, 0, currentSize);
		}
		
		arr[currentSize++] = timeMs;
		arr[currentSize++] = activeTouchCount;
		arr[currentSize++] = pointerId;
		arr[currentSize++] = action;
		arr[currentSize++] = x;
		arr[currentSize++] = y;
		return currentSize;
	}
	
	/**
	 * Blocks the calling thread with no time limit until activity is seen or a rotation is
	 * expected.
	 */
	public void waitForUserActivity()
	{
		waitForUserActivityOrTimeout(-1);
	}
	
	public boolean waitForUserActivityOrTimeout(int timeMs)
	{
		// Return true if user activity has been detected (touch, resume, configuration change)
		// or an orientation change is still expected.
		
		if (System.currentTimeMillis() < _expectedOrientationChangeTimeMs)
		{
			// Inside the window the flag is cleared and true returned at once, so the caller keeps
			// running until the rotation lands.
			_userActionDetected = false;
		}
		else
		{
			// The sensor listener runs only for the wait itself, and not at all while orientation
			// is locked.
			boolean activateOrientationListener = !_lockOrientation;
			enableOrientationListener(activateOrientationListener);
			// -1 waits with no limit, polling every millisecond.
			if (timeMs == -1)
			{
				while (_userActionDetected == false)
				{
					SystemClock.sleep(1);
				}
			}
			else
			{
				// e.g. timeMs 500 polls until the flag is set or half a second has passed, then
				// returns the flag.
				long targetTimeMs = System.currentTimeMillis() + timeMs;
				while (_userActionDetected == false && System.currentTimeMillis() < targetTimeMs)
				{
					SystemClock.sleep(1);
				}
			}
			
			enableOrientationListener(false);
			boolean result = _userActionDetected;
			// Cleared after reading so one activity wakes one wait.
			_userActionDetected = false;
			return result;
		}
		return true;
	}
	
	/**
	 * Full immersive sticky set on API 19 and up; earlier versions get only the low-profile flag.
	 */
	private static int getLowProfileFlag()
	{
		int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // SDK 19 and up
		{
			flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		
		return flag;
	}

    /**
     * Lays the window out over the whole screen and sets the fullscreen flag on both the decor
     * view and the Unity view.
     */
    private void showSystemUi()
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The mask is the flag itself, so the other window flags stay as they are.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
    }

    /**
     * Each visibility change on the Unity view calls showSystemUi, which sets the fullscreen flags
     * again.
     */
    private void addUiVisibilityChangeListener()
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Reapply the window UI flags whenever the visibility changes.
					showSystemUi();
				}
			});
		}
    }

    /**
     * Shows a one-button dialog over the current Unity activity; the button only closes it, and
     * the method returns before the dialog appears.
     */
    public void alert(String title, String message, String ok)
    {
		Log.d(TAG, "alert()");
		
		// Dialogs must be created on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(UnityPlayer.currentActivity)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Do nothing.
								}
							})
							.create().show();
			}
		});
    }
	
	/**
	 * Opens a chooser for a plain-text send with the given subject and body.
	 */
	public void shareText(String subject, String text)
	{
        Log.d(TAG, "shareText()");
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
   }
	
	/**
	 * The PNG goes out as a media store content uri found or created by getImageContentUri, with
	 * the caption as text.
	 */
	public void shareImage(String imageFilePath, String subject, String caption)
	{
        Log.d(TAG, "shareImage(" + imageFilePath + ")");

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("image/png");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, caption);
		Uri uri = getImageContentUri(getApplicationContext(), imageFilePath);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Finds the images row whose DATA column equals filePath and returns EXTERNAL_CONTENT_URI/<id>
	 * for the first match; with no match it inserts a row holding only that path and returns the
	 * insert's uri, which can be null.
	 */
	public static Uri getImageContentUri(Context context, String filePath)
	{
		// Look up the media store entry for the file, or insert a new one.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		// A null cursor is handled like an empty one.
		if (cursor != null && cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	/**
	 * The result comes back in onActivityResult as SELECT_PICTURE and ends as
	 * UnitySendMessage_ImageSelected.
	 */
	public void selectImage()
	{
        Log.d(TAG, "selectImage()");
		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}

	/**
	 * When no app handles the capture intent, or the output file cannot be made, nothing starts
	 * and no reply reaches the scripts.
	 */
	public void getCameraImage()
	{
        Log.d(TAG, "getCameraImage()");
		
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraIntent.resolveActivity(getPackageManager()) != null)
		{
			// Create the File where the photo should go.
			File photoFile = null;
			try
			{
				photoFile = getCameraTempOutputFile();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			if (photoFile != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// File uris cannot be shared from Nougat on; use the FileProvider.
					Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), FILEPROVIDER_AUTHORITY, photoFile);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				}
				else
				{
					// Before API 24 the camera app gets a plain file uri.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				}
				startActivityForResult(cameraIntent, CAMERA_PICTURE);
			}
		}
	}
	
	/**
	 * Fixed name in the shared Pictures folder, so each capture overwrites the last and
	 * onActivityResult finds it again without saved state.
	 */
	private File getCameraTempOutputFile()
	{
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String imageFileName = "fantasia_painter_temporary_camera.jpg";
		return new File(storageDir, imageFileName);
	}
	
	/**
	 * Asks the media scanner to index one file so gallery apps list it; the completion callback
	 * only logs.
	 */
	public void scanFile(String filePath, String mimeType)
	{
		String[] mimeTypes = null; // If unknown, MediaScannerConnection tries to figure it out automatically.
		if (mimeType != null)
		{
			mimeTypes = new String[] { mimeType };
		}
	 
		MediaScannerConnection.scanFile(this, new String[] { filePath }, mimeTypes, new MediaScannerConnection.OnScanCompletedListener()
		{
			public void onScanCompleted(String path, Uri uri)
			{ 
				Log.i(TAG, "Finished scanning: " + path);
			}
		});
	}
	
	/**
	 * Matches on the lowercased ending only: jpg or jpeg give image/jpeg, png gives image/png,
	 * anything else null so the scanner decides.
	 */
	private String imageMimeTypeFromFileName(String fileName)
	{
		String fileNameLower = fileName.toLowerCase();
		if (fileNameLower.endsWith("jpg") || fileNameLower.endsWith("jpeg"))
		{
			return "image/jpeg";
		}
		else if (fileNameLower.endsWith("png"))
		{
			return "image/png";
		}
		return null;
	}
	
	/**
	 * Concatenating with "" turns the File into its path string.
	 */
	public String getImagesDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "";
	}
	
	public boolean canSaveImageToCustomLocation()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Fixed private file holding the bytes of a pending custom-location save, so the save can
	 * finish after the activity is recreated.
	 */
	public String getSaveImageTempDataFilePath()
	{
		File tempFile = getSaveImageTempDataFile();
		return tempFile.getAbsolutePath();
	}
	
	private File getSaveImageTempDataFile()
	{
		return new File(getFilesDir(), "fp_saveto_data.img");
	}
	
	/**
	 * Deletes and rewrites the temp file; a failure is only logged and the save goes on with the
	 * bytes in memory.
	 */
	private void createSaveImageTempDataFile(byte[] imageData)
	{
		File tempFile = getSaveImageTempDataFile();
		tempFile.delete();
		if (!tryWriteToFile(tempFile, imageData))
		{
			Log.i(TAG, "Failed to save image data to temporary file (used if activity is killed).");
		}
	}
	
	/**
	 * Reads the bytes from the given file; a read failure is reported as an EXCEPTION reply and no
	 * picker opens. When the file already is the standard temp file, no copy is made.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public void saveImageToCustomLocation(String imageName, String imageDataFilePath) throws Exception
	{
		byte[] imageData = tryReadFile(new File(imageDataFilePath));
		if (imageData == null)
		{
			sendSavedImageInfoToUnity(Activity.RESULT_CANCELED, null, "Unexpected error. Failed to read image data. Try again.");
			return;
		}
		
		if (getSaveImageTempDataFilePath().equals(imageDataFilePath))
		{
			Log.i(TAG, "Image data path matches the standard temp path (used if activity is killed). Reusing.");
		}
		else
		{
			Log.i(TAG, "Image data path differs from the standard temp path (used if activity is killed). Creating copy.");
			createSaveImageTempDataFile(imageData);
		}
		
		saveImageToCustomLocation_startActivity(imageName, imageData);
	}
	
	/**
	 * Bytes passed in directly are written to the temp file before the picker starts.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public void saveImageToCustomLocation(String imageName, byte[] imageData) throws Exception
	{
		createSaveImageTempDataFile(imageData);
		saveImageToCustomLocation_startActivity(imageName, imageData);
	}
	
	/**
	 * Stores name and bytes, then asks the user for a target document, suggesting imageName as its
	 * title and limiting the choice to local storage; throws below API 19.
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private void saveImageToCustomLocation_startActivity(String imageName, byte[] imageData) throws Exception
	{
		if (!canSaveImageToCustomLocation())
		{
			throw new Exception("Save to custom location requires SDK 19 (KitKat).");
		}
		
		_saveImageToCustomLocation_ImageName = imageName;
		_saveImageToCustomLocation_ImageData = imageData;
		
		// Let the user pick the save location; the data is written in onActivityResult().
		Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
		saveIntent.setType("image/*");
		saveIntent.putExtra(Intent.EXTRA_TITLE, imageName);
		saveIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(saveIntent, SAVE_PICTURE);
	}
	
	/**
	 * Returns true once the whole write finished; a failure while closing afterwards still counts
	 * as saved.
	 */
	private boolean tryWriteToFile(File file, byte[] data)
	{
		boolean saved = false;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			out.write(data);
			saved = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return saved;
	}
	
	/**
	 * Allocates a buffer of the file's length and fills it with one read; returns null when the
	 * file cannot be opened.
	 */
	private byte[] tryReadFile(File file)
	{
		byte[] bytes = null;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(file);
			bytes = new byte[(int)file.length()];
			in.read(bytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}
	
	/**
	 * Decodes bounds only, so no pixels are loaded; an undecodable file gives -1 for both values.
	 */
	public int[] getImageDimensions(String imagePath)
	{
		BitmapFactory.Options bo = new BitmapFactory.Options();
	    bo.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, bo);
		_imageDimensionsInfo[0] = bo.outWidth;
		_imageDimensionsInfo[1] = bo.outHeight;
		return _imageDimensionsInfo;
	}
	
	// Returns the path of a downscaled temporary copy, or the original path if no downscaling was needed or it failed.
	public String downscaleImageIfNeeded(String imagePath, int maxDimensionSize)
	{
		// The copy is always written as JPEG at quality 100 whatever the source format.
		FileOutputStream out = null;
		try
		{
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bo);
			
			// If the original bitmap is <= maxDimensionSize in width and height, just return the same image path.
			bo.inJustDecodeBounds = false;
			// An unreadable file yields -1 sizes and a negative scale; the decode below then
			// returns null and the catch hands back the original path.
			int originalMaxDimensionSize = Math.max(bo.outWidth, bo.outHeight);
			float scale = maxDimensionSize / (float)originalMaxDimensionSize;
			if (scale >= 1.0f)
			{
				// Image is already <= maxDimensionSize in width and height.
				return imagePath;
			}
			
			// The bitmap is first decoded with the largest power of 2 sample size that
			// keeps it at or above maxDimensionSize, then scaled down as needed using
			// createScaledBitmap(), so there is no scaling up.
			int SampleSize = 1;
			// e.g. longest side 4000 and max 1000: 2000 ≥ 1000 gives 2, 1000 ≥ 1000 gives 4, 500
			// stops, so the decode is about 1000 px and needs no further scaling.
			while (((originalMaxDimensionSize / SampleSize) / 2) >= maxDimensionSize)
			{
				SampleSize *= 2;
			}
			bo.inSampleSize = SampleSize;
			
			long timeMs = SystemClock.elapsedRealtime();
			Bitmap bm = BitmapFactory.decodeFile(imagePath, bo);
			Log.d(TAG, "Decoded bitmap size <" + bm.getWidth() + " x " + bm.getHeight() + "> using sample size " + SampleSize +
										" (" + (SystemClock.elapsedRealtime() - timeMs) + " ms)");
			
			// The sampled bitmap's real size can differ from the estimate, so the scale is
			// recomputed from it.
			scale = maxDimensionSize / (float)Math.max(bm.getWidth(), bm.getHeight());
			if (scale < 1.0f)
			{
				timeMs = SystemClock.elapsedRealtime();
				bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * scale), (int)(bm.getHeight() * scale), true);
				Log.d(TAG, "Downscaled bitmap size: <" + bm.getWidth() + " x " + bm.getHeight() + ">" +
									" (" + (SystemClock.elapsedRealtime() - timeMs) + " ms)");
			}
			
			timeMs = SystemClock.elapsedRealtime();
			// Same cache file name as the copy getPath makes, so each result replaces the previous
			// one.
			String downscaledImagePath = getTemporaryFilePath("fantasiatemp.img");
			out = new FileOutputStream(downscaledImagePath);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			Log.d(TAG, "Saved temporary downscaled image (" + (SystemClock.elapsedRealtime() - timeMs) + " ms)");
			
			imagePath = downscaledImagePath;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return imagePath;
	}
	
	/**
	 * Writes one EXIF attribute into the file; false on any exception, true once saveAttributes
	 * returns.
	 */
	public boolean setImageExifTag(String imageFilePath, String tagName, String tagValue)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imageFilePath);
			exif.setAttribute(tagName, tagValue);
			exif.saveAttributes();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * null when the tag is absent or the file cannot be read as EXIF.
	 */
	public String getImageExifTag(String imageFilePath, String tagName)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imageFilePath);
			return exif.getAttribute(tagName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns the three request kinds into messages for the scripts; any exception ends in the
	 * catch, which still sends a failure on the matching channel so each request gets a reply.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			switch (requestCode)
			{
				case SELECT_PICTURE:
				{
					Log.d(TAG, "onActivityResult()->SELECT_PICTURE, result: " + stringFromActivityResultCode(resultCode));
					if (resultCode != RESULT_OK)
					{
						sendImageInfoToUnity(false, null);
						return;
					}
					Uri selectedImageUri = data.getData();
					Log.d(TAG, "onActivityResult()->URI: " + selectedImageUri);
					if (selectedImageUri == null)
					{
						sendImageInfoToUnity(false, null);
					}
					else
					{
						// getPath returns null for private storage or a failed cache copy, which
						// sendImageInfoToUnity reports as "NULL".
						sendImageInfoToUnity(false, getPath(selectedImageUri, true));
					}
				}
					break;

				case CAMERA_PICTURE:
				{
					Log.d(TAG, "onActivityResult()->CAMERA_PICTURE, result: " + stringFromActivityResultCode(resultCode));
					if (resultCode != RESULT_OK)
					{
						sendImageInfoToUnity(true, null);
						return;
					}
					// The photo was written to the fixed file passed as EXTRA_OUTPUT, so the
					// result intent is not read.
					String imagePath = getCameraTempOutputFile().getAbsolutePath();
					sendImageInfoToUnity(true, imagePath);
				}
					break;
					
				case SAVE_PICTURE:
				{
					Log.d(TAG, "onActivityResult()->SAVE_PICTURE, result: " + stringFromActivityResultCode(resultCode));
					byte[] imageData = _saveImageToCustomLocation_ImageData;
					String imageName = _saveImageToCustomLocation_ImageName;
					// Cleared before any outcome so the next save starts without stale data.
					_saveImageToCustomLocation_ImageData = null;
					_saveImageToCustomLocation_ImageName = null;
					File tempFile = getSaveImageTempDataFile();
					if (resultCode != RESULT_OK)
					{
						Log.d(TAG, "Image save canceled.");
						sendSavedImageInfoToUnity(resultCode, null, null);
						tempFile.delete();
					}
					else
					{
						// Return code OK.
						Uri uri = data.getData();
						
						Log.d(TAG, "onActivityResult()->URI: " + uri);
						if (imageData == null)
						{
							// The activity was recreated; fall back to the temp file.
							Log.d(TAG, "Activity was killed. Reading image data from temp file.");
							imageData = tryReadFile(tempFile);
							if (imageData == null)
							{
								Log.d(TAG, "Failed to read image data from temp file.");
								sendSavedImageInfoToUnity(resultCode, null, "Unexpected error. Missing image data. Try again.");
								tempFile.delete();
								return;
							}
						}
						
						// The temp data is no longer needed.
						tempFile.delete();
						
						// Opens the chosen document for writing; both resources close
						// automatically, and a failure goes to the outer catch as an EXCEPTION
						// reply.
						try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
							 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor()))
						{
							out.write(imageData);
						}
						// The path is only needed for the gallery scan; the bytes are already
						// saved.
						String filePath = getPathFromSafUri(uri);
						if (filePath == null)
						{
							// The image is saved, but without a path it cannot be scanned into the gallery.
							Log.d(TAG, "Failed to resolve selected save path. Image may not appear in gallery!");
						}
						sendSavedImageInfoToUnity(resultCode, filePath, null);
						if (filePath != null)
						{
							// Without a name the MIME type is left to the scanner.
							scanFile(filePath, imageName == null ? null : imageMimeTypeFromFileName(imageName));
						}
					}
				}
					break;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			if (requestCode == SAVE_PICTURE)
			{
				sendSavedImageInfoToUnity(resultCode, null, e.getMessage());
			}
			else
			{
				// Non-save requests report "NULL" on the camera or selection channel, picked by
				// request code.
				sendImageInfoToUnity(requestCode == CAMERA_PICTURE, null);
			}
		}
	}
	
	/**
	 * Names the three standard result codes for logs; any other code prints as its number.
	 */
	private String stringFromActivityResultCode(int resultCode)
	{
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				return "RESULT_OK";
						
			case Activity.RESULT_CANCELED:
				return "RESULT_CANCELED";
					
			case Activity.RESULT_FIRST_USER:
				return "RESULT_FIRST_USER";
		}
		return String.valueOf(resultCode);
	}
	
	/**
	 * Tries path rules by the document id prefix, then the storage volume list, and falls back to
	 * getPath without caching, which gives null for uris that are not files.
	 */
	private String getPathFromSafUri(Uri safUri)
	{
		// Resolves a Storage Access Framework document uri to a file system path, if possible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			return getPath(safUri, false);
		}
		
		try
		{
			String docId = DocumentsContract.getDocumentId(safUri);
			Log.d(TAG, "Document id: " + docId);
			// Ids have the form "<volume>:<relative path>", e.g. "primary:Pictures/a.png" becomes
			// <external storage>/Pictures/a.png.
			String[] split = docId.split(":");
			String type = split[0];
			
			// "home" ids are relative to the public Documents folder.
			if (type.equalsIgnoreCase("home"))
			{
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), split[1]);
				return file.getAbsolutePath();
			}
			
			if (type.equalsIgnoreCase("primary"))
			{
				File file = new File(Environment.getExternalStorageDirectory(), split[1]);
				return file.getAbsolutePath();
			}
			
			StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
			if (sm == null)
			{
				return getPath(safUri, false);
			}
			
			// Look for a storage volume whose UUID matches the document id prefix (hidden API, accessed via reflection).
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Object[] res = (Object[]) getVolumeList.invoke(sm);
            // Each volume's UUID is compared with the prefix; the first match supplies the root
            // that the relative part is joined to.
            for (Object volumeInfo : res)
            {
                Method getUuid = volumeInfo.getClass().getMethod("getUuid");
                String uuid = (String) getUuid.invoke(volumeInfo);
				if (uuid != null && uuid.equalsIgnoreCase(type))
				{
					Method getPath = volumeInfo.getClass().getMethod("getPath");
					String path = (String) getPath.invoke(volumeInfo);
					File file = new File(path, split[1]);
					return file.getAbsolutePath();
				}
            }
        }
		catch (Exception e)
		{
			Log.d(TAG, "getPathFromSafUri EXCEPTION: " + e.getMessage());
        }
		// Reached when no rule matched or a lookup threw.
		return getPath(safUri, false);
	}
	
	/**
	 * The payload is "EXCEPTION\n<message>" whenever a message is given, otherwise "OK\n<path>"
	 * for RESULT_OK (a null path appears as the text null) or "CANCEL".
	 */
	private void sendSavedImageInfoToUnity(int resultCode, String savedImagePath, String exceptionAsString)
	{
		String name = "UnitySendMessage_CompletedSaveImageToCustomLocation";
		if (exceptionAsString != null)
		{
			UnityPlayer.UnitySendMessage("Main Camera", name, "EXCEPTION\n" + exceptionAsString);
		}
		else
		{
			if (resultCode == RESULT_OK)
			{
				UnityPlayer.UnitySendMessage("Main Camera", name, "OK\n" + savedImagePath);
			}
			else
			{
				UnityPlayer.UnitySendMessage("Main Camera", name, "CANCEL");
			}
		}
	}
	
	/**
	 * Camera and gallery replies share one payload format and differ only in the message name.
	 */
	private void sendImageInfoToUnity(boolean isCameraImage, String filePath)
	{
		String s = unityImageInfoFromPath(filePath);
		if (isCameraImage)
		{
			UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_CameraImage", s);
		}
		else
		{
			UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_ImageSelected", s);
		}
	}
	
	/**
	 * Builds "<path>\n<EXIF orientation>", e.g. "/a/x.jpg\n1", or "NULL" for a null or empty path;
	 * a missing tag reads as 0.
	 */
	private String unityImageInfoFromPath(String filePath)
	{
		String s;
		if (filePath == null || filePath.isEmpty())
		{
			s = "NULL";
		}
		else
		{
			String orientation = getImageExifTag(filePath, ExifInterface.TAG_ORIENTATION);
			if (orientation == null)
			{
				// Images without the tag get a default value.
				orientation = "0";
			}
			Log.d(TAG, "imageInfo->PATH: " + filePath);
			Log.d(TAG, "imageInfo->ORIENTATION: " + orientation);
			
			s = filePath + "\n" + orientation;
		}
		return s;
	}

	/**
	 * Resolves a uri to a readable file path in stages: a media store lookup (by uri before API
	 * 19, by the part after the colon of the document id from API 19), a query of the uri itself,
	 * its raw path, and with cacheIfUnknown a copy into the cache. A path inside this app's data
	 * directory gives null, as does an unresolved uri when caching is off.
	 */
	public String getPath(final Uri incomingImageUri, boolean cacheIfUnknown)
	{
		String imagePath = "";
		Cursor cursor = null;
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				String[] projection = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(incomingImageUri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				imagePath = cursor.getString(column_index);
			}
			else
			{
				// getDocumentId throws for uris that are not documents; the catch logs it and the
				// later stages still run.
				String wholeID = DocumentsContract.getDocumentId(incomingImageUri);
				Log.d(TAG, "wholeID: " + wholeID);

				// Split at colon, use second item in the array.
				if (wholeID.contains(":"))
				{
					String id = wholeID.split(":")[1];
					String[] column = { MediaStore.Images.Media.DATA };

					// Where ID/file names: searching for the right one.
					String sel = MediaStore.Images.Media._ID + "=?";
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						column, sel, new String[] { id }, null);
					
					int columnIndex = cursor.getColumnIndex(column[0]);
					if (cursor.moveToFirst())
					{
						imagePath = cursor.getString(columnIndex);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "EXCEPTION: " + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		
		// Only readable paths are tested, and one inside this app's own data directory is not
		// returned to callers.
		if (IsLocalFilePath(imagePath) && isInAppPrivateStorage(imagePath))
		{
			Log.d(TAG, "Path inside app private storage: '" + imagePath + "'");
			return null;
		}
		
		if (!IsLocalFilePath(imagePath))
		{
			Log.d(TAG, "Not a direct file path: '" + imagePath + "'. Alternative resolving");
			try
			{
				cursor = getContentResolver().query(incomingImageUri, null, null, null, null);
				if (cursor == null)
				{
					imagePath = incomingImageUri.getPath();
				}
				else
				{
					cursor.moveToFirst();
					int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					imagePath = cursor.getString(idx);
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "EXCEPTION: " + e.getMessage());
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			
			if (IsLocalFilePath(imagePath) && isInAppPrivateStorage(imagePath))
			{
				Log.d(TAG, "Path inside app private storage: '" + imagePath + "'");
				return null;
			}
			
			if (!IsLocalFilePath(imagePath))
			{
				if (!cacheIfUnknown)
				{
					Log.d(TAG, "Not a direct file path: '" + imagePath + "'");
					imagePath = null;
				}
				else
				{
					// The uri cannot be resolved to a file, so copy its content into a private cache file.
					Log.d(TAG, "Not a direct file path: '" + imagePath + "'. Stream copy to cache");

					String cachedFilePath = getTemporaryFilePath("fantasiatemp.img");
					boolean success = copyUriContentToFile(incomingImageUri, cachedFilePath);
					if (success == false)
					{
						Log.d(TAG, "Copy to cache failed!");
						imagePath = null;
					}
					else
					{
						Log.d(TAG, "File cached: " + cachedFilePath);
						imagePath = cachedFilePath;
					}
				}
			}
		}
		return imagePath;
	}
	
	/**
	 * Canonical forms resolve symlinks and .. segments before the prefix test; adding the
	 * separator keeps a sibling such as <dataDir>2 from matching. A path that cannot be resolved
	 * counts as private.
	 */
	private boolean isInAppPrivateStorage(String path)
	{
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}
	
	/**
	 * Joins the cache directory and the name; no file is created here.
	 */
	public String getTemporaryFilePath(String filename)
	{
		return getCacheDir().getAbsolutePath() + File.separator + filename;
	}
	
	/**
	 * Opening and closing a stream is the whole test, so directories and unreadable files give
	 * false.
	 */
	public boolean IsLocalFilePath(String path)
	{
		// A path is considered local if it can be opened for reading.
		if (path == null || path.equals(""))
		{
			return false;
		}
		
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(path);
			return true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (in != null) { in.close(); }
			}
			catch (IOException e)
			{
			}
		}
		return false;
	}
	
	/**
	 * Streams the uri's content in 1 KB chunks into the file, replacing it; any exception,
	 * including a null stream, returns false.
	 */
	private boolean copyUriContentToFile(Uri uri, String filePath)
	{
		InputStream in = null;
		FileOutputStream out = null;
		boolean success = true; // default to ok
		try
		{
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(filePath);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "EXCEPTION in copyUriContentToFile() with uri: " + uri);
			e.printStackTrace();
			success = false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return success;
	}
	
	/**
	 * An empty name means this app. The market scheme is tried first; if no app handles it, the
	 * web store page opens instead.
	 */
	public void viewAppInMarket(String packageName)
	{
		try
		{
			if (packageName.equals(""))
			{
				packageName = getPackageName();
			}
			Log.d(TAG, "package name: " + packageName);
			Intent intent = createViewAppInMarketIntent("market://details", packageName);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Intent intent = createViewAppInMarketIntent("http://play.google.com/store/apps/details", packageName);
			startActivity(intent);
		}
	}
	
	/**
	 * Builds "<url>?id=<package>"; the flags keep the store out of this app's back stack, with the
	 * document flag from API 21 and the clear-when-reset flag before.
	 */
	private Intent createViewAppInMarketIntent(String url, String packageName)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, packageName)));
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		}
		else
		{
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}
		intent.addFlags(flags);
		return intent;
	}
	
	/**
	 * Records every request; while locked the change waits for unlock, otherwise it is applied and
	 * the disabled rotation animation set again when animations are off.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation)
	{
		_lastRequestedOrientation = requestedOrientation;
		
		if (_lockOrientation)
		{
			_hasPendingOrientationSwitch = true;
		}
		else
		{
			super.setRequestedOrientation(requestedOrientation);
			if (_disableOrientationAnimation)
			{
				setOrientationAnimation(_disabledRotationAnimation);
			}
		}
	}
	
	/**
	 * No effect below API 18, where windows have no rotationAnimation attribute.
	 */
	private void setOrientationAnimation(int argument)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// The runnable is created once and reused; its input is passed via a field.
			if (_rotationChangeRunnable == null)
			{
				_rotationChangeRunnable = new Runnable()
				{
				  public void run()
				  {
					  Window win = MainActivity.this.getWindow();
					  WindowManager.LayoutParams winParams = win.getAttributes();
					  winParams.rotationAnimation = _rotationChangeRunnableArgument;
					  win.setAttributes(winParams);
				  }
				};
			}
			
			// Window attributes are changed on the main thread.
			_rotationChangeRunnableArgument = argument;
			_mainHandler.post(_rotationChangeRunnable);
		}
	}
	
	/**
	 * Turning off saves the window's current animation only if nothing is saved yet, so repeated
	 * calls keep the first value; turning on restores it and marks it unsaved.
	 */
	public void setOrientationAnimationIfPossible(boolean enabled)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			_disableOrientationAnimation = !enabled;
			if (enabled)
			{
				if (_savedRotationAnimation != -1)
				{
					setOrientationAnimation(_savedRotationAnimation);
					_savedRotationAnimation = -1;
				}
			}
			else
			{
				if (_savedRotationAnimation == -1)
				{
					_savedRotationAnimation = getWindow().getAttributes().rotationAnimation;
				}
				setOrientationAnimation(_disabledRotationAnimation);
			}
		}
	}
	
	/**
	 * Locking stops the sensor listener and ends any expected-rotation window; unlocking applies
	 * the request made while locked, if any.
	 */
	public void setOrientationLock(boolean locked)
	{
		_lockOrientation = locked;
		if (_lockOrientation)
		{
			enableOrientationListener(false);
			_expectedOrientationChangeTimeMs = 0;
		}
		else
		{
			if (_hasPendingOrientationSwitch)
			{
				setRequestedOrientation(_lastRequestedOrientation);
				_hasPendingOrientationSwitch = false;
			}
		}
	}
	
	/**
	 * Reads the system auto-rotate setting, where 1 means on; when it cannot be read, the default
	 * 1 reports it as on.
	 */
	public boolean isOrientationControlledByAccelerometer()
	{
		int accelerometerControl = 1;
		try
		{
			accelerometerControl = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		}
		catch (Exception e)
		{
			Log.i(TAG, "Failed to get ACCELEROMETER_ROTATION setting: " + e.getMessage());
		}
		return accelerometerControl == 1;
	}
	
	/**
	 * Takes the current display rotation as the new baseline and ends any expected window, so the
	 * next wait blocks normally.
	 */
	public void confirmHandledOrientationChange()
	{
		_lastKnownOrientation = getWindowManager().getDefaultDisplay().getRotation();
		_expectedOrientationChangeTimeMs = 0;
	}
	
	/**
	 * Test device settings apply only for a non-empty id. The reply on
	 * UnitySendMessage_AdsConsentStatus is "OK\n<status>\n<in EEA or unknown>" or
	 * "ERROR\n<description>".
	 */
	public void requestAdsConsentStatus(String policyPublisherId, String testDeviceId, boolean testDeviceInEEA)
	{
		final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		if (!testDeviceId.isEmpty())
		{
			consentInformation.addTestDevice(testDeviceId);
			if (testDeviceInEEA)
			{
				consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
			}
		}
		
		String[] publisherIds = { policyPublisherId };
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
		{
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus)
			{
				// User's consent status successfully updated.
				boolean isEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
				Log.d(TAG, "Ads consent status: " + consentStatus + ", isLocationInEeaOrUnknown: " + isEeaOrUnknown);
				String s = "OK\n" +
							consentStatus + "\n" +
							isEeaOrUnknown;
				UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_AdsConsentStatus", s);
			}
			
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription)
			{
				// User's consent status failed to update.
				Log.d(TAG, "Ads consent status error: " + errorDescription);
				UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_AdsConsentStatus", "ERROR\n" + errorDescription);
			}
		});
	}
	
	/**
	 * Can be called from any thread; building happens on the main thread via the handler, and
	 * since the runnable reads the URL field when it runs, two quick calls both use the later URL.
	 */
	public void showAdsConsentForm(String privacyPolicyUrl)
	{
		_adsConsentFormPrivacyPolicyUrl = privacyPolicyUrl;
		if (_adsConsentFormRunnable == null)
		{
			_adsConsentFormRunnable = new Runnable()
			{
			  public void run()
			  {
				  MainActivity.this.showAdsConsentFormMainThread(_adsConsentFormPrivacyPolicyUrl);
			  }
			};
		}
		_mainHandler.post(_adsConsentFormRunnable);
	}
	
	/**
	 * Builds a form offering personalized, non-personalized and ad-free choices and starts loading
	 * it; a malformed URL replies "ERROR\nurl." instead.
	 */
	private void showAdsConsentFormMainThread(String urlString)
	{
		URL privacyUrl;
		try
		{
			privacyUrl = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			Log.d(TAG, "Ads consent policy url exception!");
			UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_AdsConsentForm", "ERROR\nurl.");
			return;
		}
		
		_adsConsentForm = new ConsentForm.Builder(this, privacyUrl)
			.withListener(new ConsentFormListener()
			{
				@Override
				public void onConsentFormLoaded()
				{
					// The field is cleared on close or error, so a load after that finds null and
					// shows nothing.
					if (_adsConsentForm == null)
					{
						Log.d(TAG, "Ads consent form null on load!");
					}
					else
					{
						// Consent form loaded successfully.
						Log.d(TAG, "Ads consent form loaded.");
						_adsConsentForm.show();
					}
				}
				
				@Override
				public void onConsentFormOpened()
				{
					// Consent form was displayed.
					Log.d(TAG, "Ads consent form displayed.");
				}
				
				@Override
				public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
				{
					// Consent form was closed.
					Log.d(TAG, "Ads consent form closed, consentStatus: " + consentStatus + ", prefersAdFree: " + userPrefersAdFree);
					String s = "OK\n" +
								consentStatus + "\n" +
								userPrefersAdFree;
					UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_AdsConsentForm", s);
					_adsConsentForm = null;
				}
				
				@Override
				public void onConsentFormError(String errorDescription)
				{
					// Consent form error.
					Log.d(TAG, "Ads consent form error: " + errorDescription);
					UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_AdsConsentForm", "ERROR\n" + errorDescription);
					_adsConsentForm = null;
				}
			})
			.withPersonalizedAdsOption()
			.withNonPersonalizedAdsOption()
			.withAdFreeOption()
			.build();
		
		// Loading finishes later in onConsentFormLoaded, which shows the form; closing replies
		// "OK\n<status>\n<prefers ad free>".
		_adsConsentForm.load();
	}
	
	/**
	 * Initialization runs on a background thread; the completion message is sent from
	 * onPostExecute on the main thread.
	 */
	public void initAds(String appId)
	{
		new InitMobileAdsTask().execute(appId);
	}
	
	private class InitMobileAdsTask extends AsyncTask<String, Void, Void>
	{
		protected Void doInBackground(String... appIds)
		{
			String appId = appIds[0];
			long startMs = SystemClock.elapsedRealtime();
			Log.d(TAG, "Start of MobileAds.initialize()");
			MobileAds.initialize(MainActivity.this.getApplicationContext(), appId);
			Log.d(TAG, "End of MobileAds.initialize(), elapsed ms: " + (SystemClock.elapsedRealtime() - startMs));
			return null;
		}
		
		public void onPostExecute(Void param)
		{
			UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_InitAdsCompleted", "");
		}
	}
	
	/**
	 * Dumps the log buffer into a cache file and offers it as a mail attachment; returns false
	 * when logcat cannot be run or the wait is interrupted, true once an activity is started.
	 */
	public boolean shareLog(String appVersionName, String emailAddress, String emailSubject, String emailText, String logFileAttachmentMimeType)
	{
		Log.d(TAG, "shareLog()");
		
		// Create a filepath in Application's cache directory.
		File logFile = new File(getCacheDir(), "fp_log_build" + appVersionName + ".txt");
		// Any earlier dump with the same name is removed before logcat writes.
		logFile.delete();
		
		try
		{
			// Dump the logs to the log file; -d makes logcat exit once they are written.
			Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime", "-f", logFile.getAbsolutePath() }).waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		
		// The grant flags let the receiving app open the FileProvider uri.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		Context c = getApplicationContext();
		Uri uri = FileProvider.getUriForFile(c, FILEPROVIDER_AUTHORITY, logFile);
		
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			// Prefer e-mail apps; fall back to a general chooser if none is available.
			Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
			selectorIntent.setData(Uri.parse("mailto:"));
			shareIntent.setSelector(selectorIntent);
			// With the mailto selector only mail apps match; if one exists the intent goes
			// straight to it without a chooser.
			if (shareIntent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(shareIntent);
				return true;
			}
			else
			{
				shareIntent.setSelector(null);
			}
		}
		
		// The MIME type is only set on the chooser path, after the selector is removed.
		shareIntent.setType(logFileAttachmentMimeType);
		startActivity(Intent.createChooser(shareIntent, "Share via"));
		return true;
	}
	
	/**
	 * True only if every listed permission is granted; an empty list gives true.
	 */
	private boolean checkSelfPermissions(String[] permissions)
	{
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean hasCameraPermission()
	{
		return checkSelfPermissions(_cameraPermissions);
	}
	
	public boolean hasPhotosPermission()
	{
		return checkSelfPermissions(_photosPermissions);
	}
	
	/**
	 * The answer arrives in onRequestPermissionsResult and is sent on as "true" or "false".
	 */
	public void requestCameraPermission()
	{
		ActivityCompat.requestPermissions(MainActivity.this, _cameraPermissions, MY_PERMISSIONS_REQUEST_CAMERA);
	}
	
	public void requestPhotosPermission()
	{
		ActivityCompat.requestPermissions(MainActivity.this, _photosPermissions, MY_PERMISSIONS_REQUEST_PHOTOS);
	}
	
	/**
	 * Other request codes are ignored and get no reply.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		Log.d(TAG, "onRequestPermissionsResult");
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_CAMERA:
			{
				UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_CameraPermissionRequestCompleted", String.valueOf(ArePermissionsGranted(grantResults, _cameraPermissions.length)));
				break;
			}
			case MY_PERMISSIONS_REQUEST_PHOTOS:
			{
				UnityPlayer.UnitySendMessage("Main Camera", "UnitySendMessage_PhotosPermissionRequestCompleted", String.valueOf(ArePermissionsGranted(grantResults, _photosPermissions.length)));
				break;
			}
		}
	}
	
	/**
	 * Needs one result per requested permission, each granted; an interrupted request returns an
	 * empty array and so false.
	 */
	private boolean ArePermissionsGranted(int[] grantResults, int expectedPermissionsNum)
	{
		if (grantResults.length == expectedPermissionsNum)
		{
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}
			}
			// All permissions granted!
			return true;
		}
		return false;
	}
}
