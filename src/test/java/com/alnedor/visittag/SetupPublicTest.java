/*
 * Exercises the settings screen against the server: renaming, changing the password, switching on
 * auto-login and checking that a fresh Login honours it, taking a photo through TakeImage and
 * viewing it in WebImage, and the version and share actions. Each step first checks the toasts for
 * rejected input, then waits for the background request to update the views, the preferences or
 * MyApplication's member fields.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnedor.common.SecurityUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SetupPublicTest extends AppTestBase {

	/**
	 * Waits until the profile load has finished (spinner hidden) and the id is shown, so every
	 * test starts on loaded data.
	 */
	SetupPublic open() throws Exception {
		final SetupPublic setup = Robolectric.buildActivity(SetupPublic.class).setup().get();
		waitFor(() -> setup.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE && text(setup, R.id.id).length() > 0);
		return setup;
	}

	/**
	 * The custom view of the newest alert dialog; each button opens a new one, so call this right
	 * after the click.
	 */
	static View dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Fills one field and presses the dialog's left button, which submits it.
	 */
	static void clickInDialog(View dialog, int id, String value) {
		((TextView) dialog.findViewById(id)).setText(value);
		dialog.findViewById(R.id.btnLeft).performClick();
	}

	/**
	 * Reads which drawable resource the auto-login box was built from, so the checked and
	 * unchecked states can be told apart.
	 */
	static int checkbox(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.cbAutoLogin)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void profileNamePasswordPhotoAndAutoLogin() throws Exception {
		member("setter");
		final SetupPublic setup = open();
		assertEquals("setter", text(setup, R.id.id));
		assertEquals("이름setter", text(setup, R.id.name));
		assertEquals(R.drawable.checkbox_u, checkbox(setup));

		setup.findViewById(R.id.btnName).performClick();
		View name = dialog();
		assertEquals("이름setter", text(name, R.id.name));
		// Submitting the unchanged name is refused with a toast, and so is a blank one.
		clickInDialog(name, R.id.name, "이름setter");
		assertEquals("같은 이름입니다.", ShadowToast.getTextOfLatestToast());
		clickInDialog(name, R.id.name, "  ");
		assertEquals("입력하지 않았습니다.", ShadowToast.getTextOfLatestToast());
		clickInDialog(name, R.id.name, "새이름");
		// The label updates asynchronously, so the test waits for it before checking the toast and
		// MyApplication.memberName.
		waitFor(() -> "새이름".equals(text(setup, R.id.name)));
		assertEquals("변경 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("새이름", MyApplication.memberName);

		setup.findViewById(R.id.btnPassword).performClick();
		View pw = dialog();
		((TextView) pw.findViewById(R.id.newPassword)).setText("fresh");
		// A wrong old password is refused even though the new one is acceptable.
		clickInDialog(pw, R.id.oldPassword, "wrong");
		assertEquals("기존 비번이 다릅니다.", ShadowToast.getTextOfLatestToast());
		((TextView) pw.findViewById(R.id.newPassword)).setText(" f ");
		// " f " is refused as shorter than two characters, while untrimmed it has three, so the
		// new password is measured after trimming.
		clickInDialog(pw, R.id.oldPassword, "pwsetter");
		assertEquals("새 비번이 2자리 미만입니다.", ShadowToast.getTextOfLatestToast());
		((TextView) pw.findViewById(R.id.newPassword)).setText("fresh");
		clickInDialog(pw, R.id.oldPassword, "pwsetter");
		// The stored value is the SHA-512 Base64 hash of the new password, written asynchronously,
		// so the test polls the preferences.
		waitFor(() -> SecurityUtil.sha512Base64String("fresh").equals(prefs.getString("PREF_PASSWORD", "")));

		// Tapping the row switches auto-login on, saves it to the preferences and swaps the box to
		// the checked drawable.
		setup.findViewById(R.id.layoutAutoLogin).performClick();
		assertTrue(prefs.getBoolean("PREF_AUTO_LOGIN", false));
		assertEquals(R.drawable.checkbox_c, checkbox(setup));
		// A registration id and app version are saved before Login opens; with auto-login on, the
		// test expects Login to finish by itself and open MainActivity.
		prefs.putString(Login.PROPERTY_REG_ID, "registered");
		prefs.putInt(Login.PROPERTY_APP_VERSION, 1);
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertEquals("새이름", MyApplication.memberName);

		setup.findViewById(R.id.btnPhoto).performClick();
		dialog().findViewById(R.id.btnLeft).performClick();
		// The left button of the photo dialog starts TakeImage for a result, passing the temporary
		// file path relative to external storage.
		ShadowActivity.IntentForResult take = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(TakeImage.class.getName(), take.intent.getComponent().getClassName());
		assertEquals("/VisitTagPhoto.jpg", take.intent.getStringExtra("tempPhoto"));
		// Writes the 64x48 picture that TakeImage would have left, so that handling RESULT_OK has
		// a real JPEG to upload.
		TakeImageTest.jpeg(new File(Environment.getExternalStorageDirectory(), "VisitTagPhoto.jpg"), 64, 48, null);
		shadowOf(setup).receiveResult(take.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> "이미지 수정 OK".equals(ShadowToast.getTextOfLatestToast()));

		final SetupPublic again = open();
		// After the upload, the member's photo URL points into the server's /files/ path.
		assertTrue(MyApplication.memberPhoto.startsWith(server.getBaseUrl() + "/files/"));
		waitFor(() -> ((ImageView) again.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) ((ImageView) again.findViewById(R.id.photo)).getDrawable()).getBitmap());
		// Tapping the photo opens WebImage with that URL and the member name as its title.
		again.findViewById(R.id.photo).performClick();
		Intent viewer = next(again);
		assertEquals(WebImage.class.getName(), viewer.getComponent().getClassName());
		assertEquals(MyApplication.memberPhoto, viewer.getStringArrayExtra("urls")[0]);
		assertEquals("새이름", viewer.getStringExtra("title"));
		WebImage image = Robolectric.buildActivity(WebImage.class, viewer).setup().get();
		assertEquals("새이름", text(image, R.id.title));
	}

	@Test
	public void versionDialogAndShare() throws Exception {
		member("sharer");
		SetupPublic setup = open();
		setup.findViewById(R.id.btnAppInfo).performClick();
		// The version dialog appears only after a background step, so the test waits for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		View version = dialog();
		assertEquals("버전 확인", text(version, R.id.title));
		assertTrue(text(version, R.id.msg).contains("App Version 1.0"));
		// The right button opens the store page for the app's package.
		version.findViewById(R.id.btnRight).performClick();
		assertEquals("market://details?id=com.alnedor.visittag", next(setup).getDataString());

		setup.findViewById(R.id.btnShare).performClick();
		Intent chooser = next(setup);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent carrying a subject and a text that contains the
		// package name.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("해봄", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.alnedor.visittag"));
	}
}
