/*
 * Checks that MainActivity's friends tab (page 1) and favourites tab (page 2) list the member's
 * institutes and open DetailInstitute from a row. It also checks that both tabs reload on resume
 * after that detail screen changed something, and that overlapping resumes still show each list
 * once. names joins each row's name with ';', as BoardTest.titles does for titles.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alnedor.bean.AInstitute;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InstituteListsTest extends AppTestBase {

	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) sb.append(text(row(list, i), R.id.name)).append(";");
		return sb.toString();
	}

	@Test
	public void friendsAndFavouritesTabsReloadAfterADetailChange() throws Exception {
		member("friend");
		location(false, false, null, null);
		// Two friends and one favourite are set up on the server before the screen opens.
		new AInstitute().addMembership(MyApplication.SESSION_ID, "2");
		new AInstitute().addMembership(MyApplication.SESSION_ID, "4");
		new AInstitute().addFavorite(MyApplication.SESSION_ID, "3");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		waitFor(() -> pageList(main, 1) != null && pageList(main, 1).getAdapter() != null && pageList(main, 1).getCount() == 2);
		assertEquals("해봄수학학원;해운대 해봄식당;", names(pageList(main, 1)));

		main.findViewById(R.id.btnFavorite).performClick();
		waitFor(() -> pageList(main, 2) != null && pageList(main, 2).getAdapter() != null && pageList(main, 2).getCount() == 1);
		assertEquals("해봄작은도서관;", names(pageList(main, 2)));

		shadowOf(pageList(main, 2)).performItemClick(0);
		Intent detailIntent = next(main);
		assertEquals("3", detailIntent.getStringExtra("instituteId"));
		// A row from the favourites tab opens the detail with favorite set to true.
		assertTrue(detailIntent.getBooleanExtra("favorite", false));
		final DetailInstitute detail = Robolectric.buildActivity(DetailInstitute.class, detailIntent).setup().get();
		waitFor(() -> detail.findViewById(R.id.btnMembership).hasOnClickListeners());
		detail.findViewById(R.id.btnMembership).performClick();
		DetailTest.checkInDialog(true);
		// The button's tag turning TRUE marks the membership as saved.
		waitFor(() -> Boolean.TRUE.equals(detail.findViewById(R.id.btnMembership).getTag()));
		detail.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// On this resume, after the detail returned RESULT_OK, the friends list reloads and now
		// includes the third institute.
		controller.pause().resume();
		waitFor(() -> pageList(main, 1).getCount() == 3);
		assertEquals("해봄수학학원;해봄작은도서관;해운대 해봄식당;", names(pageList(main, 1)));

		// resumed again before the reloads have answered: each list is shown once
		synchronized (server) {
			// Two resumes while the server is held leave four loads pending, two per tab. Once
			// they settle, each tab still lists each institute once.
			controller.pause().resume();
			controller.pause().resume();
			waitFor(() -> waitingForServer() == 4);
		}
		settle();
		assertEquals("해봄수학학원;해봄작은도서관;해운대 해봄식당;", names(pageList(main, 1)));
		assertEquals("해봄작은도서관;", names(pageList(main, 2)));

		((View) pageList(main, 1).getParent()).findViewById(R.id.btnMap).performClick();
		// The map button on each tab passes that tab's list name in whichMine.
		Intent map = next(main);
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		assertEquals("\uce5c\uad6c", map.getStringExtra("whichMine"));
		((View) pageList(main, 2).getParent()).findViewById(R.id.btnMap).performClick();
		assertEquals("즐겨찾기", next(main).getStringExtra("whichMine"));
	}
}
