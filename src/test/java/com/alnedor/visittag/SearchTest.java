/*
 * Drives the search flow under Robolectric against the server that AppTestBase provides. The home
 * tab's search box starts SearchResult, which fills its list from a background request and shows
 * name, category, address, distance and badges for each row. Rows then open detail or map screens,
 * and the list reloads when a detail screen returns OK. The other two tests search with location
 * switched off or with no fix, and there the distance column shows a dash.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	/**
	 * Opens SearchResult directly with the given word, skipping the home tab; setup() has already
	 * created, started and resumed it before it returns.
	 */
	SearchResult search(String word) {
		return Robolectric.buildActivity(SearchResult.class, new Intent(app, SearchResult.class).putExtra("searchWord", word)).setup().get();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	@Test
	public void searchFromTheHomeTabWithALocationFix() throws Exception {
		member("finder");
		location(true, true, 37.4975, 127.0270);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The pager's pages and the search box appear only after setup returns, so the test polls
		// for both.
		waitFor(() -> ((ViewPager) main.findViewById(R.id.viewPager)).getChildCount() > 0 && main.findViewById(R.id.searchWord) != null);
		// An empty box shows a toast and starts nothing.
		main.findViewById(R.id.btnSearch).performClick();
		assertEquals("검색할 명칭을 입력하세요.", ShadowToast.getTextOfLatestToast());
		((TextView) main.findViewById(R.id.searchWord)).setText(" 해봄 ");
		// The padded input " 해봄 " reaches the next screen trimmed, as the assertion below checks.
		main.findViewById(R.id.btnSearch).performClick();
		Intent intent = next(main);
		assertEquals("해봄", intent.getStringExtra("searchWord"));

		final SearchResult result = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
		assertEquals("해봄", text(result, R.id.title));
		// The rows arrive from a background request, so the test polls until all six are present.
		waitFor(() -> list(result) != null && list(result).getAdapter() != null && list(result).getCount() == 6);
		String[] names = { "해봄카페 강남점", "해봄수학학원", "해봄작은도서관", "해운대 해봄식당", "해봄 약국", "해봄 근린공원" };
		for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(list(result), i), R.id.name));
		View cafe = row(list(result), 0);
		assertEquals(ACategory.getName("08"), text(cafe, R.id.category));
		assertEquals("서울 강남구 테헤란로 101", text(cafe, R.id.address));
		// The first row is matched only by shape, whole metres under a kilometre; its exact value
		// depends on the fix set above.
		assertTrue(text(cafe, R.id.distance).matches("\\d+m"));
		// The fourth row is far from the fix, so it shows whole kilometres with no decimal.
		assertEquals("322km", text(row(list(result), 3), R.id.distance));
		assertEquals(View.INVISIBLE, cafe.findViewById(R.id.membership).getVisibility());
		assertEquals(View.VISIBLE, cafe.findViewById(R.id.chat).getVisibility());
		assertEquals(View.INVISIBLE, row(list(result), 4).findViewById(R.id.chat).getVisibility());

		shadowOf(list(result)).performItemClick(0);
		ShadowActivity.IntentForResult detail = shadowOf(result).getNextStartedActivityForResult();
		// A listed institute opens its detail by instituteId and carries no place_id; row 4
		// carries a place_id instead.
		assertEquals("1", detail.intent.getStringExtra("instituteId"));
		assertNull(detail.intent.getStringExtra("place_id"));
		shadowOf(list(result)).performItemClick(4);
		assertEquals("gp-pharmacy", shadowOf(result).getNextStartedActivityForResult().intent.getStringExtra("place_id"));

		// Marks institute 1 as a favourite on the server directly, so the reload below must show
		// the star on row 0.
		new AInstitute().addFavorite(MyApplication.SESSION_ID, "1");
		synchronized (server) {
			shadowOf(result).receiveResult(detail.intent, Activity.RESULT_OK, new Intent());
		}
		joinWorkers(SearchResult.class);
		// Right after the OK result the list is empty, and a later request refills it with six
		// rows, this time with the favourite mark.
		assertEquals(0, list(result).getAdapter().getCount());
		waitFor(() -> list(result).getCount() == 6 && row(list(result), 0).findViewById(R.id.favorite).getVisibility() == View.VISIBLE);

		result.findViewById(R.id.btnMap).performClick();
		Intent map = shadowOf(result).getNextStartedActivityForResult().intent;
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		assertEquals("searchWord", map.getStringExtra("whichAction"));
		assertEquals("전체", map.getStringExtra("whichMine"));
		// The map screen gets the same objects the adapter holds, through
		// MyApplication.institutes, not copies.
		assertSame(list(result).getAdapter().getItem(5), MyApplication.institutes.get(5));
	}

	@Test
	public void withLocationOffTheDialogSearchesWithoutIt() throws Exception {
		// Providers off and no fix; as a guest the screen asks about location through a dialog as
		// soon as it opens.
		location(false, false, null, null);
		prefs.putBoolean("PREF_GUEST", true);
		final SearchResult result = search("학원");
		View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("위치정보 이용", text(dialog, R.id.title));
		// The right button goes on without location, so the one match shows "-" for distance.
		dialog.findViewById(R.id.btnRight).performClick();
		waitFor(() -> list(result).getAdapter() != null);
		assertEquals(1, list(result).getCount());
		assertEquals("해봄수학학원", text(row(list(result), 0), R.id.name));
		assertEquals("-", text(row(list(result), 0), R.id.distance));
	}

	@Test
	public void withProvidersOnButNoFixItSearchesWithoutLocation() throws Exception {
		// Providers are on but there is no last known fix: no dialog appears, only a toast, and
		// the search runs without location.
		location(true, false, null, null);
		final SearchResult result = search("약국");
		waitFor(() -> list(result).getAdapter() != null);
		assertTrue(ShadowToast.showedToast("위치정보 없이 검색합니다."));
		assertEquals(1, list(result).getCount());
		assertEquals("해봄 약국", text(row(list(result), 0), R.id.name));
		assertEquals("-", text(row(list(result), 0), R.id.distance));
	}
}
