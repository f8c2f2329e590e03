/*
 * Checks picking an image from the gallery and taking one with the camera. Each is started for a
 * result and answered through the shadow. A picked uri becomes a file path, or a copy in the cache
 * when it has none. The engine gets the path, a newline and the orientation under ImageSelected or
 * CameraImage, and a cancel sends NULL.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public class PickerTest extends Host
{
	@Test
	public void galleryPickIsSentWithItsOrientation() throws Exception
	{
		File image = jpeg("picked.jpg", 40, 30);
		start().selectImage();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// selectImage wraps a GET_CONTENT pick for images in a chooser, so the result is delivered
		// against the chooser intent.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(image.getPath() + "\n0", sent("ImageSelected"));

		activity.selectImage();
		// Host.answer delivers the cancel to the last intent started for a result.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("NULL", sent("ImageSelected"));
	}

	@Test
	public void pickWithNoReadablePathIsCopiedToTheCache() throws Exception
	{
		byte[] content = Files.readAllBytes(jpeg("remote.jpg", 40, 30).toPath());
		Uri remote = Uri.parse("content://cloud.photos/item/9");
		start();
		// The content uri gives only a stream and no file path, as the getPath check below
		// confirms.
		shadowOf(activity.getContentResolver()).registerInputStream(remote, new ByteArrayInputStream(content));
		assertNull(activity.getPath(remote, false));
		activity.selectImage();
		answer(Activity.RESULT_OK, new Intent().setData(remote));
		String cached = activity.getTemporaryFilePath("fantasiatemp.img");
		// The stream's bytes are copied into the fixed temp file, which is then reported like any
		// local pick.
		assertEquals(cached + "\n0", sent("ImageSelected"));
		assertArrayEquals(content, Files.readAllBytes(new File(cached).toPath()));
	}

	@Test
	public void cameraWritesToTheProvidedUriAndItsFileIsSent() throws Exception
	{
		start();
		// A capture app is installed so that the capture intent resolves.
		installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
		byte[] photo = Files.readAllBytes(jpeg("photo.jpg", 40, 30).toPath());

		activity.getCameraImage();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.renrotix.fantasiapainter.fileprovider", output.getAuthority());
		// The test writes the photo through the FileProvider uri, as the camera app would; behind
		// that uri is a fixed file name in Pictures.
		try (OutputStream out = activity.getContentResolver().openOutputStream(output))
		{
			out.write(photo);
		}
		// The capture result carries no data, so the file must be found through the uri that was
		// handed out.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fantasia_painter_temporary_camera.jpg");
		assertEquals(taken.getPath() + "\n0", sent("CameraImage"));
		assertArrayEquals(photo, Files.readAllBytes(taken.toPath()));

		activity.getCameraImage();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("NULL", sent("CameraImage"));
	}
}
