/*
 * Follows a placed order from booking to its end. placeOrder creates the order over HTTP, looks it
 * up and stores it. openTracking starts MainActivity while playing the system's part for the
 * TaxiOrderStatusService the activity starts and binds. The tests then poll posted() until a
 * notification with the expected title appears. Each poll adds new notifications, status texts and
 * taxi positions to the three lists, so the assertions compare the whole sequence the user saw.
 * The service controller is kept in a field so it is destroyed after each test.
 */
package se.renratec.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.KnownLocation;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.OrderLookupResult;
import se.renratec.taxi.model.OrderQuery;
import se.renratec.taxi.model.renratec.RenratecOrder;
import se.renratec.taxi.service.BootService;
import se.renratec.taxi.service.TaxiOrderStatusService;

public class TrackingTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TaxiOrderStatusService> statusService;
	// What the user saw, in order: notifications posted, statuses and taxi positions shown.
	private final List<String> posted = new ArrayList<>(), shown = new ArrayList<>(), positions = new ArrayList<>();
	/**
	 * Compared by reference, so each new notification is recorded once however often it is polled.
	 */
	private Notification last;

	@After
	public void stopStatusService() {
		if (statusService != null) {
			statusService.destroy();
		}
	}

	/** An order placed and stored as BookingDetailsActivity does (status 2000). */
	private Order placeOrder() {
		Order order = new Order("TAXI01");
		order.setUser(loggedInUser());
		order.setFromLocation(new KnownLocation("Centralstationen", "Centralplan 15", "Stockholm", 1805800, 5933060));
		order.setToLocation(new KnownLocation("Arlanda", "Terminal 5", "Arlanda", 1792300, 5964900));
		// The looked-up id and latest status are what get stored. With AppServiceStandIn
		// answering, this first LookupOrder reports 2000 and moves the order on to 2001, so the
		// service's later lookups continue from there.
		int id = JSONHttpClient.createOrder(new RenratecOrder(order)).getOrderId();
		OrderLookupResult lookup = JSONHttpClient.lookupOrder(new OrderQuery("TAXI01", id));
		order.setOrderId(lookup.getOrderId());
		order.setOrderStatus(lookup.getLatestOrderValue());
		new DatabaseHandler(app).addOrder(order);
		return order;
	}

	/** The intent of the status service the app started last. */
	private Intent startedStatusService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(TaxiOrderStatusService.class.getName(), intent.getComponent().getClassName());
		// getNextStartedService takes one intent; clearing the rest means the next call sees only
		// services started after this point.
		shadowOf(app).clearStartedServices();
		return intent;
	}

	/** Opens MainActivity with the order, playing the system: the service it starts runs and binds. */
	private ActivityController<MainActivity> openTracking(Intent toMain) {
		// The service is created first so its binder is registered for the component before
		// MainActivity binds. The start command is delivered only after setup, with the intent the
		// activity itself started.
		statusService = Robolectric.buildService(TaxiOrderStatusService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxiOrderStatusService.class),
				statusService.get().onBind(toMain));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
		note(shown, text(main.get(), R.id.orderStatus));
		statusService.withIntent(startedStatusService()).startCommand(0, 1);
		return main;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Skips empty text and any repeat of the last entry, so repeated polling records each change
	 * once. With [Waiting] stored, noting Waiting again or "" adds nothing, while On route is
	 * appended.
	 */
	private static void note(List<String> list, String value) {
		if (!value.isEmpty() && (list.isEmpty() || !list.get(list.size() - 1).equals(value))) {
			list.add(value);
		}
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Notes what is shown; true once the notification posted last has this title. */
	private boolean posted(MainActivity main, int title) {
		Notification n = notification();
		if (n != null && n != last) {
			last = n;
			posted.add(n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (main != null) {
			note(shown, text(main, R.id.orderStatus));
			note(positions, text(main, R.id.taxiPosition));
		}
		// A null main skips the screen notes, as after boot, when no activity exists.
		return n != null && app.getString(title).equals(n.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void orderOpenedFromTheDashboardIsFollowedUntilTheTaxiArrives() throws Exception {
		Order order = placeOrder();
		Intent withUser = new Intent(app, DashboardActivity.class).putExtra("user", order.getUser());
		Robolectric.buildActivity(DashboardActivity.class, withUser).setup().get()
				.findViewById(R.id.orderedTaxiStatusButton).performClick();
		ActivityController<MainActivity> controller = openTracking(nextStarted());
		MainActivity main = controller.get();

		waitFor(() -> posted(main, R.string.waitingNotificationSubject));
		// The number shown is 70000 plus the order id, the external number AppServiceStandIn
		// reports once the status has left 2000.
		assertEquals(app.getString(R.string.orderNrLabel, String.valueOf(70000 + order.getOrderId())), text(main, R.id.orderNr));
		Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		assertEquals(order.getOrderId(), ((Order) reopen.getSerializableExtra("order")).getOrderId());
		// The single-top notification intent goes to the open activity, and tracking has to carry
		// on to completion after it.
		controller.newIntent(reopen);

		waitFor(() -> posted(main, R.string.orderCompleted));
		String onRoute = app.getString(R.string.taxiOnRoute);
		// The on-route notification comes twice, first with no text and then with the position
		// message, following the statuses 3003 and then 5021.
		assertEquals(Arrays.asList(app.getString(R.string.waitingNotificationSubject) + " / " + app.getString(R.string.waitingNotificationMessage),
				onRoute + " / ", onRoute + " / " + app.getString(R.string.taxiOnRoutePositionAvailable),
				app.getString(R.string.orderCompleted) + " / " + app.getString(R.string.orderCompletedMessage)), posted);
		assertEquals(Arrays.asList(app.getString(R.string.orderReceived), app.getString(R.string.waiting), onRoute,
				app.getString(R.string.orderCompleted)), shown);
		// Halfway from the stand-in's start (59.34000, 18.03000) to the pickup.
		assertEquals(app.getString(R.string.taxiPosition, 59.3353, 18.044), positions.get(0));
		assertEquals(View.GONE, main.findViewById(R.id.cancelOrderButton).getVisibility());

		// A completed order leaves the local table, so a fresh dashboard opens in new-order mode.
		assertEquals(0, new DatabaseHandler(app).getOrderCount());
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, withUser).setup().get();
		assertTrue(dashboard.findViewById(R.id.orderTaxiButton).isEnabled());
		assertFalse(dashboard.findViewById(R.id.orderedTaxiStatusButton).isEnabled());
	}

	@Test
	public void cancelShowsTheServiceAnswerAndEndsTracking() throws Exception {
		Order order = placeOrder();
		MainActivity main = openTracking(new Intent(app, MainActivity.class).putExtra("order", order)).get();
		waitFor(() -> posted(main, R.string.waitingNotificationSubject));
		View cancel = main.findViewById(R.id.cancelOrderButton);
		assertEquals(View.VISIBLE, cancel.getVisibility());

		// No answer from the service: the app's own message.
		appService.stop();
		cancel.performClick();
		assertEquals(app.getString(R.string.cancelError), nextDialogMessage());
		// start() returns the address the restarted service listens on, which need not be the old
		// one, so BASE_URL is set again.
		JSONHttpClient.BASE_URL = appService.start();

		cancel.performClick();
		assertEquals("Order " + order.getOrderId() + " is cancelled", nextDialogMessage());
		// Tapped again before the service has seen it: the refusal.
		cancel.performClick();
		assertEquals("Order " + order.getOrderId() + " can not be cancelled any more", nextDialogMessage());

		waitFor(() -> posted(main, R.string.orderCancelled));
		assertEquals(app.getString(R.string.orderCancelled), text(main, R.id.orderStatus));
		assertEquals(View.GONE, cancel.getVisibility());
		assertEquals(0, new DatabaseHandler(app).getOrderCount());
	}

	private String nextDialogMessage() throws InterruptedException {
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The answer arrives off the main thread, so this waits for any dialog other than the one
		// shown before. Comparison is by reference, so two dialogs with the same message still
		// count as two.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void bootRestartsTrackingOnlyOfAStoredOrderInProgress() throws Exception {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest must register BootService as the receiver of the boot broadcast.
		assertEquals(BootService.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);

		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		TaxiOrderStatusService nothingStored = Robolectric.buildService(TaxiOrderStatusService.class,
				startedStatusService()).create().startCommand(0, 1).get();
		// With no order stored, the service started after boot stops itself.
		assertTrue(shadowOf(nothingStored).isStoppedBySelf());

		Order order = placeOrder();
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		statusService = Robolectric.buildService(TaxiOrderStatusService.class, startedStatusService()).create().startCommand(0, 1);
		waitFor(() -> posted(null, R.string.waitingNotificationSubject));
		Order stored = new DatabaseHandler(app).getAllOrders().get(0);
		// The service has written the later status and the external number back to the stored
		// order.
		assertEquals(Integer.valueOf(Order.ORDER_STATUS_CONFIRMED), stored.getOrderStatus());
		assertEquals(String.valueOf(70000 + order.getOrderId()), stored.getExternalOrderId());
		assertNotNull(ACRA.getErrorReporter());
	}
}
