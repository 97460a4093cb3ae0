/*
 * Walks the store locator screens: a map with one pin per store, a region search list with prefix
 * filtering, a region's store list, and a store's address page with call and directions. Every
 * screen is reached by tapping through from home. Each test therefore depends on the stub server's
 * store data loading before pins appear, which is why openMap waits for nine pins. The rows helper
 * asks the adapter for every position, so assertions see the filtered contents, not just rows laid
 * out on screen.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Enum.BUNDLE_KEY;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/** Home's store button, then the map once the stores' pins are on it. */
	private static StoreLocatorMap openMap() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_btn_store_location).performClick();
		StoreLocatorMap map = Flow.next(home, StoreLocatorMap.class);
		// Pins are added once store data arrives, so the test polls until all nine are drawn.
		Flow.await(() -> pins(map).getChildCount() == 9);
		return map;
	}

	private static StoreLocatorSearch openSearch() {
		StoreLocatorMap map = openMap();
		map.findViewById(R.id.store_btn_list).performClick();
		return Flow.next(map, StoreLocatorSearch.class);
	}

	/** The map's pins, as the map view (inside the fragment's wrapper) draws them. */
	private static ViewGroup pins(FragmentActivity activity) {
		ViewGroup wrapper = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.stores_map).getView();
		// The pins sit two levels down: the wrapper's first child, then that child's first child.
		return (ViewGroup) ((ViewGroup) wrapper.getChildAt(0)).getChildAt(0);
	}

	/** The rows' texts as the list's adapter draws them. */
	private static List<String> rows(ListView list, int id) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a fresh row for each
			// position.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return names;
	}

	private static void type(StoreLocatorSearch search, String text) {
		((EditText) search.findViewById(R.id.store_search_edt_search)).setText(text);
	}

	@Test
	public void mapPinsOpenTheirStoreAndListOpensSearch() throws Exception {
		StoreLocatorMap map = openMap();
		Flow.png(map, "store_map");
		// Pin 2 belongs to Ratchada, whose address screen opens on tap.
		pins(map).getChildAt(2).performClick();
		assertEquals("Ratchada", Flow.text(Flow.next(map, StoreLocatorAddress.class), R.id.store_address_txt_title));
		map.findViewById(R.id.store_btn_list).performClick();
		assertEquals(StoreLocatorSearch.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchShowsRegionsAndTypedNameOpensItsStore() throws Exception {
		StoreLocatorSearch search = openSearch();
		ListView list = search.findViewById(R.id.store_search_lv);
		Flow.png(search, "store_search");
		// With no text typed, the search list shows the seven regions.
		assertEquals("[Bangkok, Central, North, East, West, South, North East]", rows(list, R.id.item_store_locator_search_txt_title).toString());
		type(search, "Hua");
		// After typing, position 0 is a matching store, so the tap opens its address page rather
		// than a region.
		list.performItemClick(null, 0, 0);
		assertEquals("Hua Hin", Flow.text(Flow.next(search, StoreLocatorAddress.class), R.id.store_address_txt_title));
	}

	@Test
	public void addressShowsStoreCallsAndGivesDirections() throws Exception {
		StoreLocatorSearch search = openSearch();
		((ListView) search.findViewById(R.id.store_search_lv)).performItemClick(null, 0, 0);
		StoreLocatorList region = Flow.next(search, StoreLocatorList.class);
		Flow.png(region, "store_list");
		((ListView) region.findViewById(R.id.store_list_lv)).performItemClick(null, 1, 0);
		StoreLocatorAddress address = Flow.next(region, StoreLocatorAddress.class);
		Flow.png(address, "store_address");
		assertEquals("Rama 9", Flow.text(address, R.id.store_address_txt_title));
		assertEquals("Rama 9 Road, Bangkok", Flow.text(address, R.id.store_address_txt_address));
		assertEquals("021110002", Flow.text(address, R.id.store_address_txt_tel));
		// A store with no fax shows a dash.
		assertEquals("-", Flow.text(address, R.id.store_address_txt_fax));
		address.findViewById(R.id.store_address_btn_call).performClick();
		Intent call = shadowOf(address).getNextStartedActivity();
		// The call button starts a direct call to the shown number as a tel URI.
		assertEquals(Intent.ACTION_CALL + " tel:021110002", call.getAction() + " " + call.getData());
		address.findViewById(R.id.store_address_btn_get_direction).performClick();
		Intent way = shadowOf(address).getNextStartedActivity();
		// Directions are a VIEW intent from 0.0,0.0 to the store's coordinates, in driving mode.
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=0.0,0.0&daddr=13.7576,100.5653&mode=driving",
				way.getAction() + " " + way.getData());
	}

	@Test
	public void storeMapShowsItsMarkerAndListButtonSaysSo() throws Exception {
		StoreMapActivity map = Robolectric.buildActivity(StoreMapActivity.class).setup().get();
		Flow.await(() -> pins(map).getChildCount() == 1);
		Flow.png(map, "store_map_activity");
		// This screen draws one fixed marker, and its list button only shows the connection
		// timeout toast.
		assertEquals("Marker in Sydney", ((TextView) pins(map).getChildAt(0)).getText().toString());
		map.findViewById(R.id.store_btn_list).performClick();
		assertEquals(map.getString(R.string.alert_connection_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachRegionListsOnlyItsAreasStores() throws Exception {
		StoreLocatorSearch search = openSearch();
		// Region order follows the search list, so position i gives areas[i].
		String[] areas = {"[Rama 2, Rama 9, Ratchada]", "[Nonthaburi]", "[Chiang Mai]", "[Pattaya]", "[Hua Hin]", "[Phuket]", "[Khon Kaen]"};
		for (int i = 0; i < areas.length; i++) {
			((ListView) search.findViewById(R.id.store_search_lv)).performItemClick(null, i, 0);
			StoreLocatorList region = Flow.next(search, StoreLocatorList.class);
			assertEquals(areas[i], rows(region.findViewById(R.id.store_list_lv), R.id.item_store_locator_list_txt_title).toString());
		}
		// recreated without the stores it was handed, the list stays empty
		StoreLocatorList.jsStore = null;
		// After the static store data is cleared, the region screen gets only an area extra and
		// must leave its list without an adapter.
		StoreLocatorList none = Robolectric.buildActivity(StoreLocatorList.class, new Intent().putExtra(BUNDLE_KEY.KEY_AREA.getValue(), 1)).setup().get();
		assertNull(((ListView) none.findViewById(R.id.store_list_lv)).getAdapter());
	}

	@Test
	public void searchMatchesTheStartOfNamesInAnyCase() throws Exception {
		StoreLocatorSearch search = openSearch();
		ListView list = search.findViewById(R.id.store_search_lv);
		// Matching is case-insensitive on the start of each name: "ra" and "RAMA 9" match, while
		// "ama" matches nothing even though it occurs inside "Rama".
		String[][] cases = {{"ra", "[Rama 2, Rama 9, Ratchada]"}, {"Rama", "[Rama 2, Rama 9]"}, {"RAMA 9", "[Rama 9]"}, {"ama", "[]"}};
		for (String[] c : cases) {
			type(search, c[0]);
			// While text is typed, rows carry the store-list title id, so the search list is
			// showing stores.
			assertEquals(c[0], c[1], rows(list, R.id.item_store_locator_list_txt_title).toString());
		}
		// Clearing the text brings back the seven regions, and tapping the first opens its three
		// stores.
		type(search, "");
		assertEquals(7, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		StoreLocatorList region = Flow.next(search, StoreLocatorList.class);
		assertEquals("[Rama 2, Rama 9, Ratchada]", rows(region.findViewById(R.id.store_list_lv), R.id.item_store_locator_list_txt_title).toString());
	}
}
