/*
 * Checks MainActivity's camera and photos permission calls: checks read the granted permissions,
 * requests go out through the activity, and the answers reach the engine as true or false. answer
 * replays the last recorded request into onRequestPermissionsResult with the given results, in
 * place of the system dialog.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionsTest extends Host
{
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	@Before
	public void startActivity()
	{
		start();
	}

	private void answer(int... results)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void permissionsAreCheckedRequestedAndAnswered()
	{
		assertFalse(activity.hasCameraPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting external storage writing alone makes the photos check pass, while the camera
		// check still fails.
		assertTrue(activity.hasPhotosPermission());
		assertFalse(activity.hasCameraPermission());

		activity.requestCameraPermission();
		// The camera request asks for storage as well, in this order.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		answer(GRANTED, GRANTED);
		assertEquals("true", sent("CameraPermissionRequestCompleted"));

		activity.requestPhotosPermission();
		answer(GRANTED);
		assertEquals("true", sent("PhotosPermissionRequestCompleted"));
	}

	@Test
	public void oneDeniedOrAnEmptyAnswerIsFalse()
	{
		activity.requestCameraPermission();
		answer(GRANTED, DENIED);
		// Every result must be granted, so one denial gives false; an empty result array, as
		// Android gives when the request is interrupted, also gives false.
		assertEquals("false", sent("CameraPermissionRequestCompleted"));
		activity.requestPhotosPermission();
		answer();
		assertEquals("false", sent("PhotosPermissionRequestCompleted"));
	}
}
