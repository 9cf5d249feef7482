/*
 * Lets the user pick an image from the gallery or take one with the camera, shows it, and writes
 * it as a JPEG into external storage under the name given by the tempPhoto extra. The camera
 * writes to a RESULT_FILENAME + ".tmp" file, and onActivityResult rebuilds that URI instead of
 * reading returned data. trimPhotoImage decodes the image and applies PhotoImage.trimImage with
 * the EXIF data, which getRealPathFromURI locates by file path. The upload button is enabled after
 * a pick is saved and returns RESULT_OK with an empty intent.
 */
package com.alnedor.visittag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alnevo.v234.PhotoImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakeImage extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;

	private ImageView photoImageView;
	Button cameraBtn, galleryBtn, uploadBtn;
	String what;
	private Uri tempUri;
	String myId;
	private Bitmap photoImage = null;
	/**
	 * Both the camera's .tmp file and the saved JPEG are named from this value.
	 */
	private String RESULT_FILENAME;

	String nickName = "1";

	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.fromGalleryBtn: {
				doTakeAlbumAction();
				break;
			}
			case R.id.fromCameraBtn: {
				doTakePhotoAction();
				break;
			}
			// Greys and disables the button before closing; the result intent is empty, and the
			// image exists only in the file written in onActivityResult.
			case R.id.uploadBtn: {
				uploadBtn.setClickable(false);
				uploadBtn.setTextColor(Color.GRAY);
				setResult(RESULT_OK, new Intent());
				finish();
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeimage);

		// 이미지 기초작업
		RESULT_FILENAME = getIntent().getStringExtra("tempPhoto");

		// 버튼 기초작업
		galleryBtn = (Button) findViewById(R.id.fromGalleryBtn);
		cameraBtn = (Button) findViewById(R.id.fromCameraBtn);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
		galleryBtn.setOnClickListener(btnListener);
		cameraBtn.setOnClickListener(btnListener);
		uploadBtn.setOnClickListener(btnListener);

		photoImageView = (ImageView) findViewById(R.id.photoImageView);

	}

	private void doTakePhotoAction() {
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		tempUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), RESULT_FILENAME + ".tmp"));
		// The camera app writes the captured image to this file URI.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	private void doTakeAlbumAction() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the previous preview and the upload button as they
		// were.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case PICK_FROM_ALBUM: {
			tempUri = data.getData();
			break;
		}

		case PICK_FROM_CAMERA: {
			// The returned data is not read; the URI is rebuilt from the same .tmp name that
			// doTakePhotoAction passed as EXTRA_OUTPUT.
			tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), RESULT_FILENAME + ".tmp"));
			break;
		}

		default:
			return;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + RESULT_FILENAME);
		} catch (IOException e) {
			e.printStackTrace();
			// If the output file cannot be opened, nothing is decoded and the preview and button
			// stay unchanged.
			return;
		}

		Environment.getExternalStorageDirectory().mkdir();

		trimPhotoImage();
		photoImageView.setImageBitmap(photoImage);
		// Quality 100 is the highest JPEG setting; with a null bitmap, the output file is left
		// empty.
		if (photoImage != null) photoImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		uploadBtn.setClickable(true);
		uploadBtn.setTextColor(Color.BLACK);
	}

	/**
	 * A URI whose path contains RESULT_FILENAME is the camera file and is used as is; a gallery
	 * content URI is looked up through the MediaStore DATA column to get a file path that
	 * ExifInterface can open.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String filePath;
		if (contentUri.getPath().contains(RESULT_FILENAME)) {
			filePath = contentUri.getPath();
		} else {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Reads tempUri twice: as a content stream for the pixels and by file path for the EXIF data.
	 */
	private void trimPhotoImage() {
		try {
			// If opening fails, photoImage keeps its previous value, and if decoding fails it is
			// null and nothing is saved. If only the EXIF read fails, the untrimmed bitmap remains.
			// Decoded as stored, so that only the EXIF orientation read below turns it
			photoImage = BitmapFactory.decodeStream(getContentResolver().openInputStream(tempUri));
			ExifInterface exif = new ExifInterface(getRealPathFromURI(tempUri));
			if (photoImage != null) photoImage = PhotoImage.trimImage(exif, photoImage);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
