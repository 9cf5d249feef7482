/*
 * Covers the member home screen: its five-page pager, the tab titles and icons, the popup menu,
 * the tag button, the double back press, restoring after recreation, and guest and notification
 * entry. open waits for the pager's adapter because the pages are attached only after loading. The
 * base class's member and location helpers prepare the user and position before the screen is
 * built.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnedor.bean.AMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	MainActivity open() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.viewPager) != null && ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter() != null);
		return main;
	}

	/**
	 * Returns the drawable resource an ImageView was created from, so the selected (_c) and
	 * unselected (_u) tab icons can be compared.
	 */
	static int icon(MainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guestLooksAroundWithTheMemberTabsClosed() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		// "Look around" from Login sets the guest flag and opens MainActivity, whose title then
		// shows the guest marker on page 0.
		login.findViewById(R.id.btnLookAround).performClick();
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(prefs.getBoolean("PREF_GUEST", false));

		MainActivity main = open();
		assertEquals("(비회원)", text(main, R.id.title));
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		main.findViewById(R.id.btnChats).performClick();
		// By this point three toasts have been shown; the latest is the guest notice, yet the
		// title still changes to the chats tab.
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("비회원입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("대화함", text(main, R.id.title));

		// For a guest, the member-only controls on the settings screen get no click listener,
		// while app info, share and back keep theirs.
		prefs.putBoolean("PREF_GUEST", true);
		SetupPublic setup = Robolectric.buildActivity(SetupPublic.class).setup().get();
		for (int id : new int[] { R.id.btnPhoto, R.id.btnName, R.id.btnPassword, R.id.layoutAutoLogin, R.id.photo })
			assertTrue(!setup.findViewById(id).hasOnClickListeners());
		for (int id : new int[] { R.id.btnAppInfo, R.id.btnShare, R.id.btnBack })
			assertTrue(setup.findViewById(id).hasOnClickListeners());
	}

	@Test
	public void tabsPagesAndMenu() throws Exception {
		member("tabber");
		MainActivity main = open();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("검색", text(main, R.id.title));
		assertEquals(R.drawable.tab_home_c, icon(main, R.id.ivHome));

		// The Log button jumps to page 4 and swaps which icon is selected.
		main.findViewById(R.id.btnLog).performClick();
		assertEquals(4, pager.getCurrentItem());
		assertEquals("출결현황", text(main, R.id.title));
		assertEquals(R.drawable.tab_log_c, icon(main, R.id.ivLog));
		assertEquals(R.drawable.tab_home_u, icon(main, R.id.ivHome));

		// Setting the page directly updates the title and icons just as a button does, so they
		// follow the pager's page.
		pager.setCurrentItem(1);
		assertEquals("친구", text(main, R.id.title));
		assertEquals(R.drawable.tab_member_c, icon(main, R.id.ivMember));
		assertEquals(R.drawable.tab_log_u, icon(main, R.id.ivLog));

		main.findViewById(R.id.btnMenu).performClick();
		// The popup list has four rows in AMenu.getMenus order. The first three open BoardPublic
		// and the last opens SetupPublic, each passing the item's url and name.
		ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		assertEquals(4, menu.getCount());
		for (int i = 0; i < 4; i++) {
			AMenu m = AMenu.getMenus().get(i);
			assertEquals(m.name, text(row(menu, i), R.id.name));
			shadowOf(menu).performItemClick(i);
			Intent intent = next(main);
			assertEquals(i < 3 ? BoardPublic.class.getName() : SetupPublic.class.getName(), intent.getComponent().getClassName());
			assertEquals(m.url, intent.getStringExtra("url"));
			assertEquals(m.name, intent.getStringExtra("title"));
			if (i == 0) assertEquals(m.name, text(Robolectric.buildActivity(BoardPublic.class, intent).setup().get(), R.id.title));
		}

		// The tag button passes whereFrom as the string "Tag", whereas the notification entry
		// below passes an int.
		main.findViewById(R.id.btnTag).performClick();
		Intent tag = next(main);
		assertEquals(ReadNfc.class.getName(), tag.getComponent().getClassName());
		assertEquals("Tag", tag.getStringExtra("whereFrom"));

		// The first back press only warns, and the second finishes.
		main.onBackPressed();
		assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void pagesComeBackWhenTheSystemRecreatesTheScreen() throws Exception {
		member("restored");
		location(false, false, null, null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> pageList(c.get(), 1) != null && pageList(c.get(), 1).getAdapter() != null);
		// a new process: the pages' static context is gone, and newInstance is not called again
		FragmentHome.context = FragmentMember.context = FragmentFavorite.context = FragmentChats.context = FragmentLog.context = null;
		c.recreate();
		final MainActivity main = c.get();
		waitFor(() -> pageList(main, 1) != null && pageList(main, 1).getAdapter() != null);
		// The search click still gives its prompt after recreation, without the cleared static
		// contexts being set again.
		main.findViewById(R.id.btnSearch).performClick();
		assertEquals("검색할 명칭을 입력하세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStoredUserTheScreenCloses() throws Exception {
		// With no stored user, the screen shows a toast asking the user to log in again and
		// finishes itself.
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> c.get().isFinishing());
		assertEquals("로그인을 다시하세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openedFromAChatNotificationShowsTheChatsTab() throws Exception {
		member("chatter");
		// whereFrom 3 selects pager page 3, the chats tab, and makes its icon visible.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("whereFrom", 3)).setup().get();
		waitFor(() -> "대화함".equals(text(main, R.id.title)));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivChats).getVisibility());
	}
}
