/*
 * Keeps app-wide state in static fields that screens read and write directly. When the process
 * starts, it initialises the shared ImageLoader singleton with the default configuration.
 */
package com.alnedor.visittag;

import android.app.Application;

import com.alnedor.bean.AInstitute;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The application: holds the session and the values the screens hand to each other, and sets up
 * the image loader that every list and screen uses.
 */
public class MyApplication extends Application {
	/**
	 * The server session id. It is null until a login sets it, and the tests set it back to null
	 * to make screens log in again.
	 */
	public static String SESSION_ID;
	public static String memberName;
	public static String memberPhoto;
	// -999 means the position is not known
	public static double latitude = -999;
	public static double longitude = -999;
	public static boolean bInstituteModified = false;
	public static String partnerThumbUrl;
	// id of the partner whose chat is open, "" when none
	public static String chatWithWho = "";
	public static ArrayList<AInstitute> institutes;

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialised before any displayImage call, so it is done here, before
		// any activity starts.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
