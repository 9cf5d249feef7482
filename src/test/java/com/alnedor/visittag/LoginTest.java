/*
 * Exercises the login screen. start builds it and waits for the progress circle to hide, which
 * marks the end of its startup work, including storing the registration ID. Tests prefill
 * preferences or type credentials, click login, and check toasts, preferences, the next intent and
 * the static session fields of MyApplication. Accounts are made with register before the screen
 * starts.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnedor.common.SecurityUtil;
import com.alnedor.net.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	Login start() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Until the circle hides, the registration ID and app version may not be stored yet.
		waitFor(() -> login.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		return login;
	}

	Login typeAndLogin(String id, String pw) throws Exception {
		Login login = start();
		((TextView) login.findViewById(R.id.id)).setText(id);
		((TextView) login.findViewById(R.id.pw)).setText(pw);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void startStoresRegistrationIdThenAutoLoginOpensMain() throws Exception {
		Login login = start();
		// The first start stores a non-empty registration ID with app version 1. With no stored
		// user, no next screen opens.
		String regId = prefs.getString(Login.PROPERTY_REG_ID, "");
		assertFalse(regId.isEmpty());
		assertEquals(1, prefs.getInt(Login.PROPERTY_APP_VERSION, 0));
		assertNull(next(login));

		register("kim", "secret", "김철수");
		// A stored ID, hashed password and auto-login flag make a fresh start log in with no input
		// and open MainActivity. The registration ID stays the same because the stored version
		// already matches.
		prefs.putString("PREF_USER_ID", "kim");
		prefs.putString("PREF_PASSWORD", SecurityUtil.sha512Base64String("secret"));
		prefs.putBoolean("PREF_AUTO_LOGIN", true);
		final Login again = Robolectric.buildActivity(Login.class).setup().get();
		waitFor(() -> again.isFinishing());
		assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
		assertEquals(regId, prefs.getString(Login.PROPERTY_REG_ID, ""));
		assertEquals("김철수", MyApplication.memberName);
	}

	@Test
	public void loginWithTypedIdAndPassword() throws Exception {
		register("lee", "secret", "이영희");
		final Login login = start();
		// The click turns auto-login on, as the stored flag shows afterwards. The ID " lee " still
		// logs in, so surrounding spaces are ignored.
		login.findViewById(R.id.autoLogin).performClick();
		((TextView) login.findViewById(R.id.id)).setText(" lee ");
		((TextView) login.findViewById(R.id.pw)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals("로그인 되었습니다.", ShadowToast.getTextOfLatestToast());
		Intent main = next(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(4, main.getIntExtra("whereFrom", -1));
		assertEquals(SecurityUtil.sha512Base64String("secret"), prefs.getString("PREF_PASSWORD", ""));
		assertTrue(prefs.getBoolean("PREF_AUTO_LOGIN", false));
		assertFalse(prefs.getBoolean("PREF_GUEST", true));
		assertNotEquals(null, MyApplication.SESSION_ID);
	}

	@Test
	public void shortInputIsRefusedBeforeAnyRequest() throws Exception {
		// A one-character ID is refused and the button stays enabled. " x " is also refused even
		// though it has three characters. No session ID is set, so no login request succeeded.
		Login login = typeAndLogin("a", "secret");
		assertEquals("아이디를 입력하세요", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		((TextView) login.findViewById(R.id.id)).setText("abc");
		((TextView) login.findViewById(R.id.pw)).setText(" x ");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("비밀번호를 입력하세요", ShadowToast.getTextOfLatestToast());
		assertNull(MyApplication.SESSION_ID);
	}

	@Test
	public void unknownIdAndWrongPasswordShowTheServerWords() throws Exception {
		// An unknown ID shows the server's text for RESULT_NO_ID, and a wrong password shows its
		// own text. The screen stays open and the guest flag stays true.
		register("park", "secret", "박");
		final Login login = typeAndLogin("nobody", "secret");
		waitFor(() -> Server.getMsgText(Server.RESULT_NO_ID).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) login.findViewById(R.id.id)).setText("park");
		((TextView) login.findViewById(R.id.pw)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> "비밀번호가 틀립니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertTrue(prefs.getBoolean("PREF_GUEST", false));
	}

	@Test
	public void registrationIdIsRenewedWhenNoneOrAnOtherAppVersionIsStored() throws Exception {
		// A stored version of 0 differs from the current 1, so the old ID is replaced; the second
		// start keeps the renewed one.
		prefs.putString(Login.PROPERTY_REG_ID, "old-id");
		prefs.putInt(Login.PROPERTY_APP_VERSION, 0);
		start();
		String renewed = prefs.getString(Login.PROPERTY_REG_ID, "");
		assertNotEquals("old-id", renewed);
		assertEquals(1, prefs.getInt(Login.PROPERTY_APP_VERSION, 0));

		start();
		assertEquals(renewed, prefs.getString(Login.PROPERTY_REG_ID, ""));
	}
}
