/*
 * Checks the ads calls of MainActivity, which answer the engine by message. Each test calls a
 * method, then reads back through Host.sent the last message logged for that engine callback.
 * Dialogs and reports from other threads only arrive after the main looper runs, so tests that
 * show a form or start work idle that looper before reading the answer.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends Host
{
	@Before
	public void startActivity()
	{
		start();
	}

	@Test
	public void consentStatusIsReportedOrFails()
	{
		activity.requestAdsConsentStatus("pub-1", "test-device", true);
		// A reply is made of newline-separated lines, with the status first; empty ids give an
		// ERROR line followed by more text.
		assertEquals("OK\nUNKNOWN\ntrue", sent("AdsConsentStatus"));
		activity.requestAdsConsentStatus("", "", false);
		assertTrue(sent("AdsConsentStatus").startsWith("ERROR\n"));
	}

	@Test
	public void consentFormReportsTheChoiceWhenClosed()
	{
		activity.showAdsConsentForm("https://example.org/privacy");
		// The form is shown only after the main looper is idled, so the latest dialog is fetched
		// after that.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog form = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OK\nPERSONALIZED\nfalse", sent("AdsConsentForm"));
	}

	@Test
	public void malformedConsentFormUrlIsAnError()
	{
		activity.showAdsConsentForm("no url");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR\nurl.", sent("AdsConsentForm"));
	}

	@Test
	public void adsStartOffTheMainThreadThenReport() throws Exception
	{
		activity.initAds("app-1");
		// Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
		// round so a report posted from the background can be delivered; an empty message means
		// the start completed.
		for (int i = 0; i < 500 && sent("InitAdsCompleted") == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("", sent("InitAdsCompleted"));
	}
}
