/*
 * Checks MainActivity's file helpers against real JPEGs that Host.jpeg writes into the public
 * Pictures folder: size reading, EXIF tags, folder and temp paths, local path checks, uri to path
 * mapping and media scanning. It also checks that getPath, with true as its second argument,
 * refuses files under the app's private data, even when they are reached through a relative route.
 * The downscale test checks that only images above the limit are copied.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;

public class ImageFilesTest extends Host
{
	@Before
	public void startActivity()
	{
		start();
	}

	@Test
	public void imageFilesAreMeasuredTaggedFoundAndScanned() throws Exception
	{
		File image = jpeg("canvas.jpg", 40, 30);
		assertArrayEquals(new int[] { 40, 30 }, activity.getImageDimensions(image.getPath()));
		// Orientation 3 is written and then read back as a string, so the file itself must be
		// rewritten.
		assertTrue(activity.setImageExifTag(image.getPath(), ExifInterface.TAG_ORIENTATION, "3"));
		assertEquals("3", activity.getImageExifTag(image.getPath(), ExifInterface.TAG_ORIENTATION));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), activity.getImagesDirectory());
		assertEquals(new File(activity.getCacheDir(), "t.img").getPath(), activity.getTemporaryFilePath("t.img"));
		assertTrue(activity.IsLocalFilePath(image.getPath()));
		assertFalse(activity.IsLocalFilePath(image.getPath() + ".missing"));
		assertEquals(image.getPath(), activity.getPath(Uri.fromFile(image), false));
		activity.scanFile(image.getPath(), "image/jpeg");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(image.getPath()));
	}

	@Test
	public void privateDataIsNeverHandedOn() throws Exception
	{
		File secret = new File(activity.getFilesDir(), "secret.jpg");
		new FileOutputStream(secret).close();
		// With the flag set, a file in the app's files folder maps to null instead of a path.
		assertNull(activity.getPath(Uri.fromFile(secret), true));
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The path climbs two levels up from Pictures and back down into the app's data folder by
		// name; IsLocalFilePath shows it reaches an existing file, yet getPath must refuse it too.
		File around = new File(pictures, "../../" + new File(activity.getApplicationInfo().dataDir).getName() + "/files/secret.jpg");
		assertTrue(activity.IsLocalFilePath(around.getPath()));
		assertNull(activity.getPath(Uri.fromFile(around), true));
	}

	@Test
	public void downscaleKeepsSmallImagesAndScalesLargeOnes() throws Exception
	{
		String path = jpeg("large.jpg", 400, 300).getPath();
		// A 400 by 300 image with a limit of 400 comes back as its own path, untouched.
		assertEquals(path, activity.downscaleImageIfNeeded(path, 400));

		// Above the limit a scaled copy goes to the fixed temp file fantasiatemp.img and keeps the
		// aspect ratio: 400 by 300 at 200 becomes 200 by 150.
		String copy = activity.downscaleImageIfNeeded(path, 200);
		assertEquals(activity.getTemporaryFilePath("fantasiatemp.img"), copy);
		assertArrayEquals(new int[] { 200, 150 }, activity.getImageDimensions(copy));

		// At 150 the height is 300 * 150 / 400 = 112.5, which comes out as 112; the same temp file
		// is written again.
		assertArrayEquals(new int[] { 150, 112 }, activity.getImageDimensions(activity.downscaleImageIfNeeded(path, 150)));
	}
}
