/*
 * Checks how TakeImage and PhotoImage turn camera and gallery pictures into the saved upload file:
 * the EXIF orientation is applied, the longer side is scaled to 800, and the result is written as
 * JPEG to the temporary path. MediaFiles serves the "media" authority and maps content URIs to
 * plain files. This lets both the camera's output URI and the gallery's picked URI resolve to
 * files the test writes itself. jpeg() builds inputs with ImageIO and ExifInterface, and size()
 * reads the results back. The last test checks that unreadable pictures and unwritable targets
 * leave the screen open.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.alnevo.v234.PhotoImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Native graphics, so BitmapFactory decodes real JPEG pixels and sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeImageTest extends AppTestBase {

	/** A real JPEG of the given size, with the EXIF orientation when it is not null. */
	static File jpeg(File file, int width, int height, String orientation) throws Exception {
		// A new TYPE_INT_RGB image is all black; most checks care only about its size and
		// orientation.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (orientation != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// Orientation is the EXIF value as a string: "1" upright, "3" turned 180 degrees, "6"
			// needs 90 clockwise, "8" needs 270.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file;
	}

	static BitmapFactory.Options size(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Fills only the width, height and MIME type, without decoding pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		return o;
	}

	/** The device's media store: files under content://media, as the gallery and the camera use it. */
	public static class MediaFiles extends ContentProvider {
		static Uri uri(File file) {
			// Uri.encode also escapes "/", so the whole absolute path stays one segment and file()
			// gets it back through getLastPathSegment.
			return Uri.parse("content://media/external/images/" + Uri.encode(file.getAbsolutePath()));
		}

		static File file(Uri uri) {
			return new File(uri.getLastPathSegment());
		}

		/**
		 * Turns the path given in arg into a media URI returned under EXTRA_STREAM; method and
		 * extras are ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri(new File(arg)));
			return out;
		}

		/**
		 * Answers any query with one row whose DATA column holds the file's path, whatever
		 * projection or selection was asked for.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getAbsolutePath() });
			return cursor;
		}

		/**
		 * Opens read-only whatever mode is asked; a file that does not exist throws
		 * FileNotFoundException.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	TakeImage open() {
		Robolectric.setupContentProvider(MediaFiles.class, "media");
		return Robolectric.buildActivity(TakeImage.class,
				new Intent(app, TakeImage.class).putExtra("tempPhoto", "/VisitTagPhoto.jpg")).setup().get();
	}

	@Test
	public void cameraAndGalleryPicturesAreTurnedScaledAndSaved() throws Exception {
		File saved = new File(Environment.getExternalStorageDirectory(), "VisitTagPhoto.jpg");
		TakeImage take = open();
		take.findViewById(R.id.fromCameraBtn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(take).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File tmp = new File(Environment.getExternalStorageDirectory(), "VisitTagPhoto.jpg.tmp");
		// The camera is told to write to the target path plus ".tmp", next to the final file.
		assertEquals(tmp, MediaFiles.file(output));
		// 1600x1200 with "6" is turned to 1200x1600, then scaled so the longer side is 800, giving
		// 600x800.
		jpeg(tmp, 1600, 1200, "6");
		shadowOf(take).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(600, size(saved).outWidth);
		assertEquals(800, size(saved).outHeight);
		assertEquals("image/jpeg", size(saved).outMimeType);

		// 300x1200 with "8" is turned to 1200x300, then scaled to 800x200.
		File picked = jpeg(new File(app.getCacheDir(), "gallery.jpg"), 300, 1200, "8");
		take.findViewById(R.id.fromGalleryBtn).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(take).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery picture overwrites the same saved file the camera picture used.
		shadowOf(take).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(MediaFiles.uri(picked)));
		assertEquals(800, size(saved).outWidth);
		assertEquals(200, size(saved).outHeight);

		take.findViewById(R.id.uploadBtn).performClick();
		// Upload only returns RESULT_OK and finishes; the screen that started TakeImage does the
		// sending.
		assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
		assertTrue(take.isFinishing());
	}

	@Test
	public void photoImageTurnsByOrientationAndScalesTheLongerSideTo800() throws Exception {
		// Each case holds orientation, expected width and expected height; a fourth entry only
		// makes the source 1200 high instead of 600. For example, 1600x600 with "6" turns to
		// 600x1600 and halves to 300x800; 1600x1200 turns to 1200x1600 and becomes 600x800; "1" or
		// no tag keeps 1600x600 and gives 800x300.
		String[][] cases = { { "6", "300", "800" }, { "6", "600", "800", "1200" }, { "8", "300", "800" }, { "1", "800", "300" }, { null, "800", "300" } };
		for (String[] c : cases) {
			File f = jpeg(new File(app.getCacheDir(), "p.jpg"), 1600, c.length > 3 ? 1200 : 600, c[0]);
			Bitmap out = PhotoImage.trimImage(new ExifInterface(f.getAbsolutePath()), BitmapFactory.decodeFile(f.getAbsolutePath()));
			assertEquals(Integer.parseInt(c[1]), out.getWidth());
			assertEquals(Integer.parseInt(c[2]), out.getHeight());
		}
		File half = new File(app.getCacheDir(), "half.jpg");
		BufferedImage left = new BufferedImage(1600, 600, BufferedImage.TYPE_INT_RGB);
		// Fills the left half with the graphics' default colour, which the checks below expect to
		// be bright.
		left.getGraphics().fillRect(0, 0, 800, 600);
		ImageIO.write(left, "jpg", half);
		ExifInterface upsideDown = new ExifInterface(half.getAbsolutePath());
		upsideDown.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
		upsideDown.saveAttributes();
		// Orientation 3 turns the picture 180 degrees, so after scaling to 800 wide the filled
		// half lies on the right: x=700 is bright and x=100 dark, which proves the pixels are
		// moved and not just the sizes swapped.
		Bitmap turned = PhotoImage.trimImage(new ExifInterface(half.getAbsolutePath()), BitmapFactory.decodeFile(half.getAbsolutePath()));
		assertEquals(800, turned.getWidth());
		assertTrue(Color.red(turned.getPixel(100, 150)) < 50);
		assertTrue(Color.red(turned.getPixel(700, 150)) > 200);
		// The overload without EXIF scales a 100x100 square up to 800x800, so small pictures are
		// enlarged too.
		Bitmap square = PhotoImage.trimImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertEquals(800, square.getWidth());
		assertEquals(800, square.getHeight());
	}

	@Test
	public void aPictureThatCantBeReadOrSavedLeavesTheScreenAsItWas() throws Exception {
		TakeImage take = open();
		File note = new File(app.getCacheDir(), "note.jpg");
		// Text bytes under a .jpg name, which BitmapFactory cannot decode.
		Files.write(note.toPath(), "not a picture".getBytes());
		take.findViewById(R.id.fromGalleryBtn).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(take).getNextStartedActivityForResult();
		shadowOf(take).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(MediaFiles.uri(note)));
		// The image view keeps a BitmapDrawable with no bitmap, and the screen stays open.
		assertNull(((BitmapDrawable) ((ImageView) take.findViewById(R.id.photoImageView)).getDrawable()).getBitmap());
		assertFalse(take.isFinishing());

		// The temporary path lies in a folder that does not exist, so saving must fail.
		TakeImage nowhere = Robolectric.buildActivity(TakeImage.class,
				new Intent(app, TakeImage.class).putExtra("tempPhoto", "/no/such/folder/photo.jpg")).setup().get();
		File picked = jpeg(new File(app.getCacheDir(), "gallery.jpg"), 300, 1200, null);
		nowhere.findViewById(R.id.fromGalleryBtn).performClick();
		gallery = shadowOf(nowhere).getNextStartedActivityForResult();
		shadowOf(nowhere).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(MediaFiles.uri(picked)));
		// Nothing is written, and the screen stays open when the save fails.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "no/such/folder/photo.jpg").exists());
		assertFalse(nowhere.isFinishing());
	}
}
