/*
 * Checks saving an image to a place chosen with the document picker. saveImageToCustomLocation
 * first keeps the data in a temp file, then starts ACTION_CREATE_DOCUMENT. On the result the data
 * is written to the chosen document, the temp file is deleted, the saved file is scanned, and the
 * engine gets OK with the path, CANCEL, or EXCEPTION followed by error text. Documents is a small
 * provider under the external storage documents authority that maps ids to files, so the saved
 * bytes can be read back from disk.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class SaveTest extends Host
{
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	/**
	 * A few bytes; each saved copy is compared with them byte for byte.
	 */
	private final byte[] png = { (byte)0x89, 'P', 'N', 'G', 1, 2, 3 };

	/** The document picker's storage: "primary:<path>" is a file below the external storage root. */
	public static class Documents extends ContentProvider
	{
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Strips the prefix and opens the rest relative to the external storage root in the
			// mode asked for; a missing folder makes the open throw.
			String path = DocumentsContract.getDocumentId(uri).substring("primary:".length());
			return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), path), ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * Only openFile does work here, and the other calls return true, null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Before
	public void startWithDocuments()
	{
		// The provider is registered before start so the activity's resolver can reach it.
		Robolectric.setupContentProvider(Documents.class, AUTHORITY);
		start();
	}

	private static Intent chosen(String documentId)
	{
		// Builds the uri that the picker would return for a document id.
		return new Intent().setData(DocumentsContract.buildDocumentUri(AUTHORITY, documentId));
	}

	@Test
	public void imageIsWrittenToTheChosenPlaceAndScanned() throws Exception
	{
		assertTrue(activity.canSaveImageToCustomLocation());
		activity.saveImageToCustomLocation("art.png", png);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		assertEquals("art.png", request.intent.getStringExtra(Intent.EXTRA_TITLE));
		// The data is already on disk in the temp file before any answer arrives.
		File temp = new File(activity.getSaveImageTempDataFilePath());
		assertArrayEquals(png, Files.readAllBytes(temp.toPath()));

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, chosen("primary:Pictures/art.png"));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "art.png");
		assertEquals("OK\n" + saved.getPath(), sent("CompletedSaveImageToCustomLocation"));
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
		// A successful save removes the temp file.
		assertFalse(temp.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
	}

	@Test
	public void cancelDropsTheData() throws Exception
	{
		activity.saveImageToCustomLocation("art.png", png);
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("CANCEL", sent("CompletedSaveImageToCustomLocation"));
		assertFalse(new File(activity.getSaveImageTempDataFilePath()).exists());
	}

	@Test
	public void recreatedActivityReadsTheDataBackAndKeepsTheName() throws Exception
	{
		File data = new File(activity.getCacheDir(), "engine.img");
		Files.write(data.toPath(), png);
		// This overload takes a path to data already on disk instead of bytes.
		activity.saveImageToCustomLocation("kept.png", data.getPath());
		int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;

		// The result goes straight to the recreated instance with the earlier request code, so the
		// pending name and data have to outlive the old instance.
		activity = controller.recreate().get();
		activity.onActivityResult(requestCode, Activity.RESULT_OK, chosen("primary:kept.png"));
		// The document id has no folder, so the file lands at the storage root.
		File saved = new File(Environment.getExternalStorageDirectory(), "kept.png");
		assertEquals("OK\n" + saved.getPath(), sent("CompletedSaveImageToCustomLocation"));
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
		// The scan of the kept name uses image/png.
		assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/png"));
	}

	@Test
	public void unwritablePlaceReportsTheException() throws Exception
	{
		activity.saveImageToCustomLocation("art.png", png);
		// The missing folder makes the provider's open fail, and the error text follows EXCEPTION.
		answer(Activity.RESULT_OK, chosen("primary:missing/art.png"));
		assertTrue(sent("CompletedSaveImageToCustomLocation").startsWith("EXCEPTION\n"));
	}
}
