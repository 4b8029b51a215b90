/*
 * Drives DashboardActivity under Robolectric, opened as the launcher does: LoginActivity runs
 * first, and the dashboard is built from the intent that LoginActivity started. The tests seed the
 * order, favourite and previous-order tables through a DatabaseHandler, click buttons, then read
 * the intents the application recorded. A stored confirmed order switches the dashboard from
 * booking a new taxi to showing the ordered one, and a completed one switches it back on resume.
 */
package se.renratec.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.*;

public class DashboardTest extends AppTestBase {
	private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

	/** The dashboard the launcher opens for the stored user. */
	private static ActivityController<DashboardActivity> dashboard() throws Exception {
		// LoginActivity is set up only for the intent it starts; nextStarted() supplies that
		// intent, so the dashboard gets whatever extras the login put in it. This is why each test
		// calls loggedInUser() first.
		Robolectric.buildActivity(LoginActivity.class).setup();
		return Robolectric.buildActivity(DashboardActivity.class, nextStarted()).setup();
	}

	/**
	 * New-order mode means the book button is enabled and the status button disabled, and the
	 * other mode is the exact reverse. A screen with both buttons enabled, or both disabled, fails
	 * in either mode.
	 */
	private static void assertNewOrderMode(Activity a, boolean newOrder) {
		assertEquals(newOrder, a.findViewById(R.id.orderTaxiButton).isEnabled());
		assertEquals(!newOrder, a.findViewById(R.id.orderedTaxiStatusButton).isEnabled());
	}

	private Order storeOrder(int status) {
		Order order = new Order("TAXI01");
		order.setOrderId(1001);
		order.setOrderStatus(status);
		db.addOrder(order);
		return order;
	}

	/**
	 * Takes the next activity intent the application recorded. Null means the last click started
	 * nothing, which is how a disabled button is checked.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void withNoOrderTheDashboardBooksAndCallsATaxi() throws Exception {
		loggedInUser();
		DashboardActivity dashboard = dashboard().get();
		assertNewOrderMode(dashboard, true);

		dashboard.findViewById(R.id.orderTaxiButton).performClick();
		Intent toMain = started();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals("anna@example.se", ((User) toMain.getSerializableExtra("user")).getEmail());
		dashboard.findViewById(R.id.orderedTaxiStatusButton).performClick();
		assertNull(started());

		dashboard.findViewById(R.id.callTaxiButton).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL + " tel:" + dashboard.getString(R.string.callTaxi), dial.getAction() + " " + dial.getData());
	}

	@Test
	public void theStoredOrderSetsTheModeOnEveryResumeAndAFinishedOneIsRemoved() throws Exception {
		loggedInUser();
		Order order = storeOrder(Order.ORDER_STATUS_CONFIRMED);
		ActivityController<DashboardActivity> controller = dashboard();
		DashboardActivity dashboard = controller.get();
		assertNewOrderMode(dashboard, false);
		dashboard.findViewById(R.id.orderTaxiButton).performClick();
		assertNull(started());
		dashboard.findViewById(R.id.orderedTaxiStatusButton).performClick();
		Intent toMain = started();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(Integer.valueOf(1001), ((Order) toMain.getSerializableExtra("order")).getOrderId());

		// The status is changed only in the database, behind the activity's back. The pause and
		// resume that follow show that resume rereads the stored order and deletes a completed
		// one.
		order.setOrderStatus(Order.ORDER_STATUS_COMPLETED);
		db.updateOrderStatusAndExternalId(order);
		controller.pause().resume();
		assertNewOrderMode(dashboard, true);
		assertEquals(0, db.getOrderCount());
		dashboard.findViewById(R.id.orderTaxiButton).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void logoutEmptiesEveryTableAndShowsLogin() throws Exception {
		User user = loggedInUser();
		storeOrder(Order.ORDER_STATUS_CAR_SENT);
		// One row goes into each table besides the user, so the emptiness checks after logout mean
		// something.
		db.addFavorite(new Favorite("TAXI01", user.getUserid(), new KnownLocation(1792300L, 5964900L)));
		db.addPreviousOrder(new PreviousOrder());
		DashboardActivity dashboard = dashboard().get();

		dashboard.findViewById(R.id.logoutButton).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
		assertNull(db.getUser());
		assertEquals(0, db.getOrderCount());
		assertTrue(db.getAllFavorites().isEmpty());
		assertTrue(db.getAllPreviousOrders().isEmpty());
	}
}
