/*
 * Drives the sign-up screen under Robolectric. Each test builds a Join activity with a chosen SIM
 * line number, types into its fields, clicks its buttons, and then checks the latest toast, the
 * next started intent or the field text. A confirm only passes after a successful duplicate check
 * for the exact ID in the field, so checkId has to run before the final confirm.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnedor.bean.AUser;
import com.alnedor.common.SecurityUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class JoinTest extends AppTestBase {

	/**
	 * The line number goes on the telephony shadow before the activity is built, because setup
	 * runs onCreate, which reads it to fill the three number fields.
	 */
	Join open(String simNumber) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(simNumber);
		return Robolectric.buildActivity(Join.class).setup().get();
	}

	static void type(Join join, int id, String s) {
		((TextView) join.findViewById(id)).setText(s);
	}

	/**
	 * The duplicate check answers later, so the expected toast is awaited instead of asserted
	 * right after the click.
	 */
	void checkId(final Join join, String id, final String toast) throws Exception {
		type(join, R.id.id, id);
		join.findViewById(R.id.btnDuplicate).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The toast is asserted right after the click, so each refusal checked here must be shown
	 * within the click itself.
	 */
	void confirm(Join join, String toast) {
		join.findViewById(R.id.btnConfirm).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpAfterADuplicateCheckGoesBackToLogin() throws Exception {
		final Join join = open("+821098765432");
		assertEquals("010", text(join, R.id.number1));
		assertEquals("9876", text(join, R.id.number2));
		assertEquals("5432", text(join, R.id.number3));

		confirm(join, "ID \uc911\ubcf5 \ud655\uc778 \ub2e4\uc2dc \ud558\uc138\uc694.");
		// Confirm is refused with no check, after a taken ID, and after the checked ID is changed
		// to newbie2. Typing newbie back makes the ID pass again, since the next refusal is about
		// the password.
		checkId(join, "cafeboss", "아이디가 중복됩니다.");
		confirm(join, "ID \uc911\ubcf5 \ud655\uc778\ud558\uc138\uc694.");
		checkId(join, "newbie", "\uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
		type(join, R.id.id, "newbie2");
		confirm(join, "ID \uc911\ubcf5 \ud655\uc778 \ub2e4\uc2dc \ud558\uc138\uc694.");
		type(join, R.id.id, "newbie");
		// A one-character password, and then a one-character name, are each refused. Each field is
		// checked only after the ones before it pass.
		type(join, R.id.pw, "x");
		confirm(join, "\ube44\ubc88\uc740 2\uc790\ub9ac \uc774\uc0c1\uc73c\ub85c \ud558\uc138\uc694.");
		type(join, R.id.pw, "pass99");
		type(join, R.id.name, "홍");
		confirm(join, "\uc774\ub984\uc740 2\uc790\ub9ac \uc774\uc0c1\uc73c\ub85c \ud558\uc138\uc694.");
		type(join, R.id.name, "홍길동");
		// Success finishes the screen asynchronously, so this click is not routed through confirm;
		// the screen then opens Login and stores the new ID.
		join.findViewById(R.id.btnConfirm).performClick();
		waitFor(() -> join.isFinishing());
		assertEquals(Login.class.getName(), next(join).getComponent().getClassName());
		assertEquals("newbie", prefs.getString("PREF_USER_ID", ""));

		// The account is proved by logging in with the SHA-512 Base64 hash of the password, which
		// also sets the member name. Reopening the screen then shows the same ID as taken.
		AUser user = new AUser();
		user.id = "newbie";
		user.password = SecurityUtil.sha512Base64String("pass99");
		assertEquals("true", user.login(app)[0]);
		assertEquals("홍길동", MyApplication.memberName);
		checkId(open(null), "newbie", "아이디가 중복됩니다.");
	}

	@Test
	public void termsAndPrivacyOpenWebPage() {
		Join join = open(null);
		join.findViewById(R.id.btnRule).performClick();
		Intent rule = next(join);
		assertEquals("\uc774\uc6a9\uc57d\uad00", rule.getStringExtra("title"));
		assertEquals("http://service.example/module/npage/index.php?categ=1010", rule.getStringExtra("url"));
		join.findViewById(R.id.btnPrivate).performClick();
		Intent privacy = next(join);
		assertEquals(WebPage.class.getName(), privacy.getComponent().getClassName());
		assertEquals("http://service.example/module/npage/index.php?categ=1009", privacy.getStringExtra("url"));

		WebPage page = Robolectric.buildActivity(WebPage.class, privacy).setup().get();
		assertEquals(privacy.getStringExtra("title"), text(page, R.id.title));
		assertEquals(privacy.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.findViewById(R.id.btnBack).performClick();
		assertEquals(true, page.isFinishing());
	}

	@Test
	public void phoneNumberIsSplitAfterTheCountryCode() {
		// Each row holds the SIM number and the three expected parts. For example, "+82212345"
		// loses its country code and gains a 0, giving 0212345, which splits into 021, 234 and 5.
		// "123456" leaves all three fields empty.
		String[][] cases = {
				{ "821012345678", "010", "1234", "5678" },
				{ "0311234567", "031", "123", "4567" },
				{ "+82212345", "021", "234", "5" },
				{ "123456", "", "", "" },
		};
		for (String[] c : cases) {
			Join join = open(c[0]);
			// The SIM number is the failure message, so a failing row names itself; the joined
			// text also covers the third field.
			assertEquals(c[0], c[1] + c[2] + c[3], text(join, R.id.number1) + text(join, R.id.number2) + text(join, R.id.number3));
			assertEquals(c[1], text(join, R.id.number1));
			assertEquals(c[2], text(join, R.id.number2));
		}
	}

	@Test
	public void idAndPasswordTakeLettersAndDigitsOnly() {
		Join join = open(null);
		// The underscore and the Hangul character are dropped by the field's input rule while
		// letters and digits stay, so "ab1"+"Z9" gives "ab1Z9". Deleting index 4 to 5 then removes
		// the "9", which shows deletion is not blocked.
		for (int id : new int[] { R.id.id, R.id.pw }) {
			EditText field = (EditText) join.findViewById(id);
			field.getText().append("ab1");
			field.getText().append("_");
			field.getText().append("한");
			field.getText().append("Z9");
			assertEquals("ab1Z9", field.getText().toString());
			field.getText().delete(4, 5);
			assertEquals("ab1Z", field.getText().toString());
		}
	}
}
