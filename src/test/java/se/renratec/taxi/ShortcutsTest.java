/*
 * Checks that MainActivity's two shortcut buttons open FavoritesActivity for a result, and that a
 * row picked there fills the booking. FavoritesActivity loads its two tabs with AsyncTasks.
 * countTasks routes them through a counting executor, so shortcuts() can wait until none is
 * running and then drain the main looper so the results reach the lists. pick() checks a tab,
 * clicks its row and passes the result back to MainActivity by hand. assertBooks then reads the
 * fields and the Order sent on by the next button.
 */
package se.renratec.taxi;

import static org.junit.Assert.*;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.*;
import se.renratec.taxi.model.renratec.RenratecOrder;

public class ShortcutsTest extends AppTestBase {
	private static final KnownLocation STATION = new KnownLocation(null, "Centralplan 15", "Stockholm", 1805800, 5933060);
	private static final KnownLocation AIRPORT = new KnownLocation(null, "Terminal 5", "Arlanda", 1792300, 5964900);
	private static final KnownLocation STORGATAN = new KnownLocation(null, "Storgatan 5", "Uppsala", 1763900, 5985800);
	/**
	 * Counts the tasks handed to the executor that have not finished yet; zero means both tabs
	 * have loaded.
	 */
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * Request intent of the shortcuts opened last, kept so pick() can return the result against
	 * the same request.
	 */
	private Intent opened;

	private static MainActivity main(User user) {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, start.putExtra("user", user)).setup().get();
	}

	@Before
	public void countTasks() { // still run on real threads, so that waitFor can tell when they are done
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			// The decrement sits in finally, so a task that throws still counts as done; without
			// it, waitFor would never see zero.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> { try { task.run(); } finally { running.decrementAndGet(); } });
		});
	}

	/** Opens the shortcuts from the given button and waits for both tabs' tasks. */
	private FavoritesActivity shortcuts(MainActivity main, int button) throws Exception {
		main.findViewById(button).performClick();
		// Robolectric only records a start for result, so the picker is built by hand from the
		// captured intent.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		FavoritesActivity shortcuts = Robolectric.buildActivity(FavoritesActivity.class, opened).setup().get();
		waitFor(() -> running.get() == 0);
		// AsyncTask results are posted to the main thread, so the lists fill only when the looper
		// is idled after the workers end.
		shadowOf(Looper.getMainLooper()).idle();
		return shortcuts;
	}

	/** Shows the tab with its row (null: empty view); picks it and hands the result to main. */
	private void pick(MainActivity main, FavoritesActivity shortcuts, int tab, String shown) {
		shortcuts.findViewById(tab).performClick();
		int index = tab == R.id.favoritesTab ? 0 : 1;
		assertEquals(index, ((ViewPager) shortcuts.findViewById(R.id.pager)).getCurrentItem());
		// android:switcher:<pager id>:<index> is the tag FragmentPagerAdapter gives each page's
		// fragment, which is how the view of the shown page is reached.
		View page = shortcuts.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
		ListView list = page.findViewById(index == 0 ? R.id.favoritesListView : R.id.previousOrdersListView);
		// The empty view is visible exactly when no row is expected, and an expected row means a
		// list of one.
		assertEquals(shown == null, page.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
		assertEquals(shown == null ? 0 : 1, list.getCount());
		if (shown != null) {
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(shown, index == 0 ? text(row, android.R.id.text1) : text(row, R.id.from) + " > " + text(row, R.id.to));
			list.performItemClick(row, 0, 0);
			assertTrue(shortcuts.isFinishing());
			assertEquals(RESULT_OK, shadowOf(shortcuts).getResultCode());
			// Results are not delivered by themselves here, so MainActivity's result handling is
			// fed the picker's result intent by hand.
			shadowOf(main).receiveResult(opened, RESULT_OK, shadowOf(shortcuts).getResultIntent());
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String place(KnownLocation l) {
		// City, then both coordinates, ending in a semicolon, so both ends of a booking compare as
		// one string.
		return l.getCity() + l.getLat() + "," + l.getLng() + ";";
	}

	/** The fields show the locations, and the booking gets their cities and coordinates. */
	private static void assertBooks(MainActivity main, KnownLocation from, KnownLocation to) {
		View form = main.findViewById(R.id.bookingPanel);
		assertEquals(from.displayFormat() + " > " + to.displayFormat(), text(form, R.id.autoCompleteFrom) + " > " + text(form, R.id.autoCompleteTo));
		form.findViewById(R.id.nextButton).performClick();
		Order order = (Order) shadowOf(main).getNextStartedActivityForResult().intent.getSerializableExtra("order");
		assertEquals(place(from) + place(to), place(order.getFromLocation()) + place(order.getToLocation()));
	}

	@Test
	public void aPreviousOrderAndAFavouriteFillTheBooking() throws Exception {
		User user = loggedInUser();
		Order placed = new Order("TAXI01");
		placed.setUser(user);
		placed.setFromLocation(STATION);
		placed.setToLocation(AIRPORT);
		JSONHttpClient.createOrder(new RenratecOrder(placed));
		JSONHttpClient.saveFavorite(new Favorite("TAXI01", user.getUserid(), STORGATAN));
		MainActivity main = main(user);

		// A previous booking picked from the from-button fills both ends. The favourite picked
		// from the to-button then replaces only the destination, as the STATION kept in the next
		// check shows.
		pick(main, shortcuts(main, R.id.favoritesButtonFrom), R.id.previousBookingsTab, "Centralplan 15, Stockholm > Terminal 5, Arlanda");
		assertBooks(main, STATION, AIRPORT);
		pick(main, shortcuts(main, R.id.favoritesButtonTo), R.id.favoritesTab, "Storgatan 5, Uppsala");
		assertBooks(main, STATION, STORGATAN);
	}

	@Test
	public void emptyTabsShowTheEmptyViewAndStoredShortcutsStayWithoutTheService() throws Exception {
		User user = loggedInUser();
		MainActivity main = main(user);
		FavoritesActivity shortcuts = shortcuts(main, R.id.favoritesButtonFrom);
		pick(main, shortcuts, R.id.previousBookingsTab, null);
		pick(main, shortcuts, R.id.favoritesTab, null);

		DatabaseHandler db = new DatabaseHandler(main);
		db.addFavorite(new Favorite("TAXI01", user.getUserid(), STORGATAN));
		PreviousOrder previous = new PreviousOrder();
		previous.setToCity("Arlanda");
		db.addPreviousOrder(previous);
		db.close();
		// BASE_URL now points at port 1 on the loopback address, from which the test expects no
		// answer. The tabs must therefore show the local rows; the previous order has no from
		// part, hence the leading " > ".
		JSONHttpClient.BASE_URL = "http://127.0.0.1:1/appService.svc";
		pick(main, shortcuts(main, R.id.favoritesButtonTo), R.id.previousBookingsTab, " > Arlanda");
		pick(main, shortcuts(main, R.id.favoritesButtonFrom), R.id.favoritesTab, "Storgatan 5, Uppsala");
	}
}
