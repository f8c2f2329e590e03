/*
 * Checks device-facing helpers of MainActivity under Robolectric: display and memory figures,
 * full-screen handling of system UI changes, alert dialogs, sharing through a chooser, and opening
 * the app's store page. Each test starts the activity through Host.start first. Calls that start
 * another activity are read back from the next started intent that the shadow recorded, and
 * sharedThroughChooser unwraps the intent that a chooser carries.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceTest extends Host
{
	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void deviceFigures()
	{
		start();
		// The qualifiers give a 360 by 640 dp screen at mdpi, where one dp is one pixel, so the
		// real height is 640 pixels.
		assertEquals(640, activity.getDisplayRealHeightPixels());
		assertEquals(-2, activity.getTopInsetLengthPixels_UNUSED_UNTESTED()[0]);

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 2048L * 1048576L;
		// The extra byte shows that totals come back in whole units of 1048576 bytes: 4096 such
		// units plus one byte still reports 4096.
		memory.totalMem = 4096L * 1048576L + 1;
		shadowOf((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		long[] info = activity.getMemoryUsageInfo();
		assertEquals(2048, info[0]);
		assertEquals(4096, info[1]);
	}

	@Test
	public void systemUiChangeReappliesFullScreenAndKeepsWindowFlags()
	{
		start();
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The first child of the content frame is the view the activity laid in, and a visibility
		// of 0 acts as if the system bars had come back.
		View player = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		player.dispatchSystemUiVisibilityChanged(0);
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
		// After the change only the full-screen flag is expected, and the window flag set before
		// the change must have survived it.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, player.getSystemUiVisibility());
	}

	@Test
	public void alertShowsTitleMessageAndButton()
	{
		start().alert("Title", "Message", "Fine");
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals("Fine", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	/**
	 * Takes the next started activity, which must be a chooser, and returns the intent it wraps;
	 * each call uses up one recorded start.
	 */
	private Intent sharedThroughChooser()
	{
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareTextAndImage()
	{
		start().shareText("Subject", "Text");
		Intent text = sharedThroughChooser();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("Subject", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", text.getStringExtra(Intent.EXTRA_TEXT));

		// The media store knows the picture, as after a scan.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "share.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The inserted row gets a DATA column holding a file path, and shareImage has to map that
		// path back to this same row's uri.
		Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (Cursor cursor = activity.getContentResolver().query(row, new String[] { MediaStore.Images.Media.DATA }, null, null, null))
		{
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		activity.shareImage(path, "Subject", "Caption");
		Intent image = sharedThroughChooser();
		assertEquals("image/png", image.getType());
		assertEquals("Caption", image.getStringExtra(Intent.EXTRA_TEXT));
		// The stream shared is the media store uri of the row, not a file uri.
		assertEquals(row, image.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void storePageOpensTheMarketOrElseTheWeb()
	{
		// An empty package name yields the app's own package in the market uri.
		start().viewAppInMarket("");
		assertEquals("market://details?id=com.renrotix.fantasiapainter", shadowOf(activity).getNextStartedActivity().getDataString());

		// An app that views http uris is installed, and checkActivities makes a start with no
		// matching activity fail, so the market uri can't be opened and the web store address is
		// used instead.
		installApp(Intent.ACTION_VIEW, "http");
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.viewAppInMarket("org.other");
		assertEquals("http://play.google.com/store/apps/details?id=org.other", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
