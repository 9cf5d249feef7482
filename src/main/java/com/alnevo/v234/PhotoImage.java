/*
 * Rotates a photo upright using its EXIF orientation tag, then scales it so the longer side is 800
 * pixels while keeping the aspect ratio; the one-argument overload only scales.
 */
package com.alnevo.v234;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class PhotoImage {
	public static Bitmap	trimImage(ExifInterface exif, Bitmap photoImage)  {
		int		nWidth;
		int		nHeight;

		nWidth = photoImage.getWidth();
		nHeight = photoImage.getHeight();

		// 이미지 돌리기 결정
		Matrix		m;
		m = new Matrix();

		float fDegree;
		fDegree = 0f;
		String szOr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		if( szOr == null ) szOr = "";

		// Only orientation values 6, 3 and 8 map to a rotation; any other value, including a
		// missing tag, leaves 0 degrees.
		if( szOr.equals("6") ) {
			fDegree = 90.0f;
		} else if( szOr.equals("3") ) {
			fDegree = 180.0f;
		} else if( szOr.equals("8") ) {
			fDegree = 270.0f;
		}

		m.postRotate( fDegree );	// 이미지 돌려
		try {
			// If this throws IllegalArgumentException, the unrotated bitmap is kept and scaling
			// still runs on it.
			photoImage = Bitmap.createBitmap( photoImage, 0, 0, nWidth, nHeight, m, true );
		} catch( IllegalArgumentException e ) {
            e.printStackTrace();
		}

		nWidth = photoImage.getWidth();
		nHeight = photoImage.getHeight();

		int nNewWidth;
		int nNewHeight;
		final int nImageSize = 800;
		// For example, 4000x3000 becomes 800x600, while a square image takes the else branch and
		// becomes 800x800; integer division truncates the shorter side.
		if( nWidth > nHeight ) {
			nNewWidth = nImageSize;
			nNewHeight = (nNewWidth * nHeight / nWidth);
		} else {
			nNewHeight = nImageSize;
			nNewWidth = (nNewHeight * nWidth / nHeight);
		}
		return( Bitmap.createScaledBitmap(photoImage, nNewWidth, nNewHeight, true) );
	}

	public static Bitmap	trimImage(Bitmap photoImage)  {
		int		nWidth;
		int		nHeight;

		nWidth = photoImage.getWidth();
		nHeight = photoImage.getHeight();

		int nNewWidth;
		int nNewHeight;
		final int nImageSize = 800;
		if( nWidth > nHeight ) {
			nNewWidth = nImageSize;
			nNewHeight = (nNewWidth * nHeight / nWidth);
		} else {
			nNewHeight = nImageSize;
			nNewWidth = (nNewHeight * nWidth / nHeight);
		}
		return( Bitmap.createScaledBitmap(photoImage, nNewWidth, nNewHeight, true) );
	}
}
