/*
 * Checks how MainActivity hands the image it was opened with to the engine through
 * getImageInfoFromIntentIfAny. The answer is the file path, a newline and the EXIF orientation, or
 * NULL when there is none. An intent is handed out once, and pausing, resuming or recreating the
 * activity doesn't bring it back. A new intent is read afresh, and one relaunched from history is
 * ignored.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

public class ImageHandInTest extends Host
{
	@Test
	public void editedImageIsHandedOutOnceWithItsOrientation() throws Exception
	{
		File image = jpeg("edit.jpg", 40, 30);
		start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(image)));
		// The tag is set after start, so the orientation is read when the info is asked for, not
		// when the intent arrives.
		activity.setImageExifTag(image.getPath(), ExifInterface.TAG_ORIENTATION, "6");
		assertEquals(image.getPath() + "\n6", activity.getImageInfoFromIntentIfAny());
		assertEquals("NULL", activity.getImageInfoFromIntentIfAny());
	}

	@Test
	public void sentImageIsConsumedOnceAndANewIntentIsReadAgain() throws Exception
	{
		File sent = jpeg("sent.jpg", 40, 30);
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)));
		// A freshly written JPEG has no orientation tag, and that reads as 0.
		assertEquals(sent.getPath() + "\n0", activity.getImageInfoFromIntentIfAny());

		controller.pause().resume();
		assertEquals("NULL", activity.getImageInfoFromIntentIfAny());
		activity = controller.recreate().get();
		assertEquals("NULL", activity.getImageInfoFromIntentIfAny());

		File edited = jpeg("edited.jpg", 40, 30);
		controller.pause().newIntent(new Intent(Intent.ACTION_EDIT, Uri.fromFile(edited))).resume();
		assertEquals(edited.getPath() + "\n0", activity.getImageInfoFromIntentIfAny());
	}

	@Test
	public void intentFromHistoryIsIgnored() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(jpeg("old.jpg", 40, 30)))
				.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		start(intent);
		assertEquals("NULL", activity.getImageInfoFromIntentIfAny());
	}
}
