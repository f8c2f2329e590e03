package com.renrotix.fantasiapainter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the tests share: MainActivity started as the launcher starts it, the engine's side of
 * UnitySendMessage read back from the log, and real image files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void layOutStorage() throws Exception
	{
		// As on a device, the public folders stand in the external storage root.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
		// FileProvider caches its roots statically, and each test has new folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>)cache.get(null)).clear();
	}

	protected MainActivity start(Intent intent)
	{
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	protected MainActivity start()
	{
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Another app's activity that takes the action, for data of the scheme if one is given. */
	protected void installApp(String action, String scheme)
	{
		ComponentName app = new ComponentName("org.other", "org.other." + action);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null)
		{
			filter.addDataScheme(scheme);
		}
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** The other app's answer to the last activity started for a result. */
	protected void answer(int resultCode, Intent data)
	{
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/** The last message that the engine got for UnitySendMessage_<method>, or null. */
	protected static String sent(String method)
	{
		String prefix = "Main Camera, UnitySendMessage_" + method + ": ";
		String last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
		{
			if (item.msg.startsWith(prefix))
			{
				last = item.msg.substring(prefix.length());
			}
		}
		return last;
	}

	/** A real JPEG of the given size in the public Pictures folder. */
	protected static File jpeg(String name, int width, int height) throws Exception
	{
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
