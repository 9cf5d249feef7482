/*
 * Tests DetailInstitute: the fields shown for an institute or a Google place, the board preview
 * tabs, the friend and favourite dialogs, and the chat, call and SMS intents, plus the buttons a
 * guest loses. open waits until the screen has loaded. checkInDialog works the latest alert
 * dialog, and mine reads the member's friend or favourite list from the server to confirm a change
 * was saved. image reports which drawable resource an ImageView was made from, which is how the
 * selected board tab is told apart.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class DetailTest extends AppTestBase {

	DetailInstitute open(Intent intent) throws Exception {
		final DetailInstitute detail = Robolectric.buildActivity(DetailInstitute.class, intent).setup().get();
		// A non-empty name shows the institute was loaded, and the hidden circle shows no request
		// is still running.
		waitFor(() -> text(detail, R.id.name).length() > 0 && detail.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		return detail;
	}

	Intent institute(String index, float distance) {
		// distance is in metres. 1234 shows as "1.2km", 300 as "300m" and -999 as "-".
		return new Intent(app, DetailInstitute.class).putExtra("instituteId", index).putExtra("distance", distance);
	}

	/** Sets the checkbox of the open friend or favourite dialog and applies it. */
	static void checkInDialog(boolean checked) {
		View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(checked);
		dialog.findViewById(R.id.btnLeft).performClick();
	}

	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	ArrayList<AInstitute> mine(String which) {
		ArrayList<AInstitute> list = new ArrayList<AInstitute>();
		// The fifth argument picks the list, "친구" for friends or "즐겨찾기" for favourites, as the
		// tests below pass it.
		new AInstitute().getMyInstitutes(false, MyApplication.SESSION_ID, "", "", which, "", list);
		return list;
	}

	@Test
	public void detailBoardsFriendFavouriteChatAndCalls() throws Exception {
		member("visitor");
		final DetailInstitute detail = open(institute("1", 1234f));
		assertEquals("해봄카페 강남점", text(detail, R.id.name));
		assertEquals(ACategory.getName("08"), text(detail, R.id.category));
		assertEquals("1.2km", text(detail, R.id.distance));
		assertEquals("010-1111-2222", text(detail, R.id.phoneMobile));
		assertEquals("02-555-1234", text(detail, R.id.phoneNumber));
		assertEquals("서울 강남구 테헤란로 101", text(detail, R.id.address));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.absence).getVisibility());
		waitFor(() -> "신메뉴 출시".equals(text(detail, R.id.boardText1)));
		assertEquals("2026-12-01", text(detail, R.id.boardDate1));
		// The notice tab is selected on open. Its image is the round white background, and its
		// first preview row is the notice.
		assertEquals(R.drawable.bg_white_round, image(detail, R.id.ivLookNotice));

		detail.findViewById(R.id.description).performClick();
		assertEquals("http://cafe.example/menu", next(detail).getDataString());
		detail.findViewById(R.id.photo).performClick();
		Intent photo = next(detail);
		assertEquals(WebImage.class.getName(), photo.getComponent().getClassName());
		assertEquals("해봄카페 강남점", photo.getStringExtra("title"));

		// Two clicks start two FAQ loads that are pending together. After settle() lets them
		// finish, the preview holds the single FAQ entry once, with an empty second row.
		synchronized (server) {
			detail.findViewById(R.id.btnLookFaq).performClick();
			detail.findViewById(R.id.btnLookFaq).performClick();
			waitFor(() -> waitingForServer() == 2);
		}
		settle();
		assertEquals("주차 되나요?", text(detail, R.id.boardText1));
		assertEquals("", text(detail, R.id.boardText2));
		assertEquals(R.drawable.bg_white, image(detail, R.id.ivLookFaq));
		assertEquals(R.drawable.tab_left, image(detail, R.id.ivLookNotice));
		// layoutBoard opens the board of the selected tab and passes the instituteId.
		detail.findViewById(R.id.layoutBoard).performClick();
		Intent faq = next(detail);
		assertEquals(Faq.class.getName(), faq.getComponent().getClassName());
		assertEquals("1", faq.getStringExtra("instituteId"));
		detail.findViewById(R.id.btnLookQna).performClick();
		waitFor(() -> image(detail, R.id.ivLookQna) == R.drawable.bg_white_round);
		assertEquals("", text(detail, R.id.boardText1));
		detail.findViewById(R.id.layoutBoard).performClick();
		assertEquals(Qna.class.getName(), next(detail).getComponent().getClassName());

		detail.findViewById(R.id.btnMembership).performClick();
		// Checking the box registers the membership, which the toast and the server's friend list
		// confirm.
		checkInDialog(true);
		waitFor(() -> "친구로 등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.checkbox_c, image(detail, R.id.btnMembership));
		assertEquals(1, mine("친구").size());
		detail.findViewById(R.id.btnMembership).performClick();
		// Unchecking asks for a second confirmation before the membership is removed.
		checkInDialog(false);
		View confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("친구 해지", text(confirm, R.id.title));
		confirm.findViewById(R.id.btnLeft).performClick();
		waitFor(() -> "친구등록이 해지되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, mine("친구").size());

		detail.findViewById(R.id.btnFavorite).performClick();
		checkInDialog(true);
		waitFor(() -> "선택되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, mine("즐겨찾기").size());
		detail.findViewById(R.id.btnFavorite).performClick();
		// Removing a favourite needs no second confirmation, unlike removing a friend.
		checkInDialog(false);
		waitFor(() -> "제외되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, mine("즐겨찾기").size());

		detail.findViewById(R.id.btnChat).performClick();
		Intent chat = next(detail);
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("cafeboss", chat.getStringExtra("partnerId"));
		assertEquals("해봄카페 강남점", chat.getStringExtra("partnerName"));
		detail.findViewById(R.id.btnMobileCall).performClick();
		Intent call = next(detail);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// Numbers are dialled with their dashes removed.
		assertEquals("tel:01011112222", call.getDataString());
		detail.findViewById(R.id.btnSms).performClick();
		assertEquals("sms:01011112222", next(detail).getDataString());
		detail.findViewById(R.id.btnPhoneCall).performClick();
		assertEquals("tel:025551234", next(detail).getDataString());

		detail.findViewById(R.id.btnBack).performClick();
		// Leaving after a change returns RESULT_OK and sets MyApplication.bInstituteModified.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(MyApplication.bInstituteModified);
	}

	@Test
	public void guestAndGooglePlaceGetNoMemberButtons() throws Exception {
		// With PREF_GUEST on, the member-only controls get no listeners, while the board tabs
		// still work.
		prefs.putBoolean("PREF_GUEST", true);
		// cardName is added to the name after " - ".
		DetailInstitute school = open(institute("2", -999f).putExtra("cardName", "정문"));
		assertEquals("해봄수학학원 - 정문", text(school, R.id.name));
		assertEquals("-", text(school, R.id.distance));
		assertEquals(View.VISIBLE, school.findViewById(R.id.absence).getVisibility());
		for (int id : new int[] { R.id.btnChat, R.id.btnMembership, R.id.btnFavorite, R.id.layoutBoard })
			assertFalse(school.findViewById(id).hasOnClickListeners());
		assertTrue(school.findViewById(R.id.btnLookNotice).hasOnClickListeners());
		// Back without a change returns RESULT_CANCELED.
		school.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(school).getResultCode());

		prefs.putBoolean("PREF_GUEST", false);
		// A place_id in place of an instituteId loads a Google place. Its website shows as the
		// description, it has no mobile number, its category comes from its types, and chat is
		// off.
		DetailInstitute park = open(new Intent(app, DetailInstitute.class).putExtra("place_id", "gp-park").putExtra("distance", 300f));
		assertEquals("해봄 근린공원", text(park, R.id.name));
		assertEquals("http://park.example", text(park, R.id.description));
		assertEquals("02-111-2222", text(park, R.id.phoneNumber));
		assertEquals("", text(park, R.id.phoneMobile));
		assertEquals("300m", text(park, R.id.distance));
		assertEquals(ACategory.getName("05"), text(park, R.id.category));
		assertFalse(park.findViewById(R.id.btnChat).hasOnClickListeners());
	}
}
