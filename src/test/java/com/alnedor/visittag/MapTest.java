/*
 * Tests the map screen. Each test prepares a member, memberships, a location and sometimes ready
 * search results, then opens Map and inspects the markers kept by the GoogleMap object in its
 * fragment. Filter popups are driven through the latest popup window, and each reload is awaited
 * through its "count" toast. Marker and info-window clicks are made by calling the listeners the
 * screen registered on the map.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alnedor.bean.AInstitute;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTestBase {

	/** Reads a field of the map stand-in, which keeps what the app hands it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static GoogleMap googleMap(Map map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static List<Marker> markers(Map map) throws Exception {
		return field(googleMap(map), "markers");
	}

	/**
	 * String.valueOf turns a missing title into "null", which is how the cluster marker shows up.
	 * Sorting makes the text independent of the order markers were added.
	 */
	static String titles(Map map) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Marker m : markers(map)) titles.add(String.valueOf(m.getTitle()));
		java.util.Collections.sort(titles);
		return titles.toString();
	}

	/**
	 * Returns the first marker whose title text matches, or null if none does.
	 */
	static Marker marker(Map map, String title) throws Exception {
		for (Marker m : markers(map)) if (String.valueOf(m.getTitle()).equals(title)) return m;
		return null;
	}

	Map open(Intent intent) throws Exception {
		final Map map = Robolectric.buildActivity(Map.class, intent).setup().get();
		// Waiting for both a hidden progress circle and a toast covers the time until markers are
		// placed and counted.
		waitFor(() -> map.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE && ShadowToast.getTextOfLatestToast() != null);
		return map;
	}

	Intent mapIntent(String action, String word, String mine) {
		return new Intent(app, Map.class).putExtra("whichAction", action).putExtra("searchWord", word)
				.putExtra("whichMine", mine).putExtra("whichCategory", "");
	}

	static ListView popupList() {
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListView) popup.getContentView().findViewById(R.id.list);
	}

	@Test
	public void searchResultOnTheMapWithClustersPopupsAndDetail() throws Exception {
		member("mapper");
		// Institute memberships, the location and a prefetched search list are set up first, so
		// the screen starts from MyApplication.institutes.
		new AInstitute().addMembership(MyApplication.SESSION_ID, "2");
		location(true, true, 37.4975, 127.0270);
		MyApplication.latitude = 37.4975;
		MyApplication.longitude = 127.0270;
		ArrayList<AInstitute> found = new ArrayList<AInstitute>();
		new AInstitute().getMyInstitutes(false, MyApplication.SESSION_ID, "searchWord", "해봄", "전체", "", found);
		new AInstitute().getGooglePlace("해봄", MyApplication.latitude, MyApplication.longitude, found);
		MyApplication.institutes = found;

		final Map map = open(mapIntent("searchWord", "해봄", "전체"));
		// Six results become five markers, one of them an untitled cluster with its own icon. The
		// screen takes the shared list and clears MyApplication.institutes.
		assertEquals("명칭 수: 6", ShadowToast.getTextOfLatestToast());
		assertEquals("해봄", text(map, R.id.btnMine));
		assertNull(MyApplication.institutes);
		assertEquals("[null, 해봄 근린공원, 해봄 약국, 해봄카페 강남점, 해운대 해봄식당]", titles(map));
		assertNotNull(field(field(marker(map, "null"), "options"), "icon"));

		GoogleMap.OnMarkerClickListener click = field(googleMap(map), "onMarkerClickListener");
		// Clicking the cluster consumes the event (returns true) and opens a two-row popup; row 1
		// opens DetailInstitute for institute "3".
		assertTrue(click.onMarkerClick(marker(map, "null")));
		waitFor(() -> shadowOf(map.getApplication()).getLatestPopupWindow() != null && popupList().getCount() == 2);
		assertEquals("해봄수학학원", text(row(popupList(), 0), R.id.name));
		shadowOf(popupList()).performItemClick(1);
		Intent picked = next(map);
		assertEquals(DetailInstitute.class.getName(), picked.getComponent().getClassName());
		assertEquals("3", picked.getStringExtra("instituteId"));

		// A single marker returns false, leaving the map's own handling. Its info window opens a
		// place by place_id or an institute by instituteId.
		assertTrue(!click.onMarkerClick(marker(map, "해봄 약국")));
		GoogleMap.OnInfoWindowClickListener info = field(googleMap(map), "onInfoWindowClickListener");
		info.onInfoWindowClick(marker(map, "해봄 약국"));
		assertEquals("gp-pharmacy", next(map).getStringExtra("place_id"));
		info.onInfoWindowClick(marker(map, "해봄카페 강남점"));
		assertEquals("1", next(map).getStringExtra("instituteId"));

		// The ownership popup has three choices; choice 1 narrows the markers to one and relabels
		// the button.
		map.findViewById(R.id.btnMine).performClick();
		assertEquals(3, popupList().getCount());
		shadowOf(popupList()).performItemClick(1);
		waitFor(() -> ShadowToast.getTextOfLatestToast().equals("명칭 수: 1"));
		assertEquals("친구", text(map, R.id.btnMine));
		assertEquals("[해봄수학학원]", titles(map));

		// The category popup has 19 rows; row 8 gives 0 under the current ownership filter. Choice
		// 0 of ownership then gives 2, and category row 0 gives 4.
		map.findViewById(R.id.btnCategory).performClick();
		assertEquals(19, popupList().getCount());
		shadowOf(popupList()).performItemClick(8);
		waitFor(() -> ShadowToast.getTextOfLatestToast().equals("명칭 수: 0"));
		assertEquals("식음료", text(map, R.id.btnCategory));
		map.findViewById(R.id.btnMine).performClick();
		shadowOf(popupList()).performItemClick(0);
		waitFor(() -> ShadowToast.getTextOfLatestToast().equals("명칭 수: 2"));
		assertEquals("[해봄카페 강남점, 해운대 해봄식당]", titles(map));
		map.findViewById(R.id.btnCategory).performClick();
		shadowOf(popupList()).performItemClick(0);
		waitFor(() -> ShadowToast.getTextOfLatestToast().equals("명칭 수: 4"));
		assertEquals("전체", text(map, R.id.btnCategory));

		// An impossible latitude shows that the location button reads the position again
		// (37.4975), reloads the same markers and returns true.
		MyApplication.latitude = -999;
		String shown = titles(map);
		ShadowToast.reset();
		assertTrue(map.onMyLocationButtonClick());
		waitFor(() -> "명칭 수: 4".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shown, titles(map));
		assertEquals(37.4975, MyApplication.latitude, 0.00001);
		// A system back press ends with RESULT_OK, while the screen's own back button later gives
		// RESULT_CANCELED.
		map.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
	}

	@Test
	public void friendsMapAsksTheServerAndLocationOffAsksForSettings() throws Exception {
		member("mapfriend");
		new AInstitute().addMembership(MyApplication.SESSION_ID, "4");
		location(false, false, null, null);
		ActivityController<Map> c = Robolectric.buildActivity(Map.class, mapIntent("", "", "\uce5c\uad6c")).setup();
		// With location off, a dialog appears. Its positive button leads to the location settings
		// once the main looper has run the posted work.
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		dialog.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", next(c.get()).getAction());
		final Map map = c.get();
		waitFor(() -> "명칭 수: 1".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[해운대 해봄식당]", titles(map));

		// a shown marker still opens its institute while another filter loads
		synchronized (server) {
			map.findViewById(R.id.btnCategory).performClick();
			shadowOf(popupList()).performItemClick(8);
			// While the test holds the server object's lock, the category reload stays waiting, so
			// the info-window click is checked mid-load; settle lets it finish after the lock is
			// released.
			waitFor(() -> waitingForServer() == 1);
			GoogleMap.OnInfoWindowClickListener info = field(googleMap(map), "onInfoWindowClickListener");
			info.onInfoWindowClick(marker(map, "해운대 해봄식당"));
			assertEquals("4", next(map).getStringExtra("instituteId"));
		}
		settle();
		map.findViewById(R.id.btnBack).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
	}
}
