/*
 * Checks that EditActivity forwards an ACTION_EDIT intent that carries a uri to MainActivity and
 * finishes in every case. edit builds and fully sets up the activity with the given intent, after
 * which the shadow tells what, if anything, it started.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditActivityTest extends Host
{
	private static EditActivity edit(Intent intent)
	{
		return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
	}

	@Test
	public void editIntentIsHandedToMainActivity()
	{
		Uri uri = Uri.parse("content://gallery/images/7");
		EditActivity activity = edit(new Intent(Intent.ACTION_EDIT, uri).putExtra("extra", 1));
		Intent forwarded = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, forwarded.getAction());
		assertEquals(uri, forwarded.getData());
		// Extras of the incoming intent are not carried over; only the action and the data are.
		assertNull(forwarded.getExtras());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noActionOtherActionOrNoUriOnlyFinishes()
	{
		// Three refused cases: no action at all, a view action with a uri, and an edit action with
		// no uri.
		Intent[] refused = { new Intent(), new Intent(Intent.ACTION_VIEW, Uri.parse("content://gallery/images/7")),
				new Intent(Intent.ACTION_EDIT) };
		for (Intent intent : refused)
		{
			EditActivity activity = edit(intent);
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(activity.isFinishing());
		}
	}
}
