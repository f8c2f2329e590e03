/*
 * Checks shareLog, which writes a log file named after the build into the cache and shares it
 * through the FileProvider. When an app takes ACTION_SEND, the intent goes out directly with a
 * mailto selector and the address. When none does, it goes through a chooser with the given type
 * and no selector.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class ShareLogTest extends Host
{
	@Before
	public void startActivity()
	{
		start();
	}

	@Test
	public void logIsWrittenAndMailed() throws Exception
	{
		// A mail app. Robolectric matches the intent itself, not its mailto selector.
		installApp(Intent.ACTION_SEND, null);

		assertTrue(activity.shareLog("1.2", "help@example.org", "Log", "Text", "text/plain"));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("mailto:", sent.getSelector().getDataString());
		assertEquals("help@example.org", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri log = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file name joins fp_log_build with the version string, and the file is reached
		// through the provider's cache root.
		assertEquals("content://com.renrotix.fantasiapainter.fileprovider/cache/fp_log_build1.2.txt", log.toString());

		// The log is whole when it is shared, and no log tool is left running.
		assertTrue(new File(activity.getCacheDir(), "fp_log_build1.2.txt").length() > 0);
		// Only live child processes are counted, so a log reader that has already ended doesn't
		// fail the test.
		assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
	}

	@Test
	public void withoutMailAppTheLogGoesThroughAChooser() throws Exception
	{
		// No app takes ACTION_SEND in this test, so shareLog still returns true but goes through
		// the chooser.
		assertTrue(activity.shareLog("1.2", "help@example.org", "Log", "Text", "text/plain"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", sent.getType());
		assertEquals(null, sent.getSelector());
	}
}
