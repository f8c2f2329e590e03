package com.renrotix.fantasiapainter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: Android's part under Robolectric. It launches MainActivity, hands EditActivity an
 * ACTION_EDIT intent for the image given with -Dimage, delivers what EditActivity starts to
 * MainActivity, and prints the Android log and what the engine would fetch.
 */
public class Launcher extends Host
{
	@Test
	public void launch()
	{
		ShadowLog.stream = System.out;
		start();
		String image = System.getProperty("image");
		if (image != null)
		{
			Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(new File(image)), "image/jpeg");
			EditActivity editActivity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
			controller.pause().newIntent(shadowOf(editActivity).getNextStartedActivity()).resume();
		}
		System.out.println("getImageInfoFromIntentIfAny(): " + activity.getImageInfoFromIntentIfAny());
	}
}
