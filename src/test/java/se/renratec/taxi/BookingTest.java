/*
 * Exercises the booking flow under Robolectric: choosing pickup and destination in MainActivity,
 * then setting options, passenger count, time and favourites in BookingDetailsActivity. It also
 * covers placing an order and the paths where the service refuses one. Helpers hide the view
 * plumbing: pick types and waits for a suggestion, dialog and ok drive dialog fragments by tag,
 * and stored opens and closes a DatabaseHandler around one read. Network calls and suggestion
 * filtering run on real threads, so every check that depends on them goes through waitFor rather
 * than asserting at once.
 */
package se.renratec.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.KnownLocation;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.User;
import se.renratec.taxi.service.TaxiOrderStatusService;

public class BookingTest extends AppTestBase {
	private static final String STORTORGET = "Stortorget 1, Stockholm";
	/**
	 * Its display format must equal STORTORGET, as the first assertion on the details screen
	 * checks.
	 */
	private static final KnownLocation STORTORGET_PLACE = new KnownLocation("Stortorget", "Stortorget 1", "Stockholm", 1807100, 5932500);

	/**
	 * Runs queued main-thread work, such as dialog fragment commits and results posted by
	 * background tasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads every suggestion the adapter currently holds as display text. Each item must be a
	 * KnownLocation or the cast fails.
	 */
	private static List<String> shown(AutoCompleteTextView field) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			texts.add(((KnownLocation) field.getAdapter().getItem(i)).displayFormat());
		}
		return texts;
	}

	/** Types into the field and picks the suggestion with that text from its list. */
	private static void pick(Activity activity, int id, String typed, String wanted) throws Exception {
		AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(id);
		field.setText(typed);
		waitFor(() -> shown(field).contains(wanted));
		// The selection is by position in the current list, so the wanted text must be present;
		// the wait above ensures that. performCompletion then replaces the typed text with that
		// item.
		field.setListSelection(shown(field).indexOf(wanted));
		field.performCompletion();
	}

	/** MainActivity as the dashboard starts it, once the known locations are loaded. */
	private static MainActivity main(User user) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("user", user)).setup().get();
		// Suggestions and the first test's degree check read this app-wide list, so nothing may
		// run until the service has filled it.
		waitFor(() -> !((GlobalState) main.getApplication()).getKnownLocations().isEmpty());
		return main;
	}

	/** An order from the given place to Arlanda, as MainActivity builds it. */
	private static Intent details(User user, KnownLocation from) {
		// The order carries only the code, the user and both locations. No order id or time is
		// set, so the details screen starts from its defaults.
		Order order = new Order("TAXI01");
		order.setUser(user);
		order.setFromLocation(from);
		order.setToLocation(new KnownLocation("Arlanda", "Terminal 5", "Arlanda", 1792300, 5964900));
		return new Intent(RuntimeEnvironment.getApplication(), BookingDetailsActivity.class).putExtra("order", order);
	}

	private static ActivityController<BookingDetailsActivity> open(Intent intent) {
		return Robolectric.buildActivity(BookingDetailsActivity.class, intent).setup();
	}

	private static AlertDialog dialog(BookingDetailsActivity details, String tag) {
		// Idling first commits the shown DialogFragment so it can be found by tag. A wrong tag
		// yields a null fragment and a NullPointerException.
		idle();
		return (AlertDialog) ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click applies the dialog's result to the activity before the caller
		// asserts.
		idle();
	}

	/** Taps the given rows of the options dialog and presses OK. */
	private static void tapOptions(BookingDetailsActivity details, int... rows) {
		details.findViewById(R.id.optionsButton).performClick();
		AlertDialog dialog = dialog(details, "options");
		ListView list = (ListView) shadowOf(dialog).getView();
		// Each tap toggles the row's selection. With rows 0, 1, 1, 2, row 1 is toggled twice and
		// ends as it was, so only rows 0 and 2 change.
		for (int row : rows) {
			list.performItemClick(null, row, row);
		}
		ok(dialog);
	}

	private static void pickLater(BookingDetailsActivity details, Calendar time) {
		details.findViewById(R.id.later).performClick();
		AlertDialog dialog = dialog(details, "datetime");
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH),
				time.get(Calendar.DAY_OF_MONTH));
		TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
		timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(time.get(Calendar.MINUTE));
		ok(dialog);
	}

	/**
	 * A negative count gives a past time, which the details test uses to trigger the refusal.
	 */
	private static Calendar hoursFromNow(int hours) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, hours);
		return time;
	}

	/**
	 * The handler is closed even when the read throws, so each check gets a fresh connection.
	 */
	private static <T> T stored(Function<DatabaseHandler, T> read) {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		try {
			return read.apply(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Favourite names on the service are the locations' display formats, as set by the Favorite
	 * constructor.
	 */
	private static List<String> favoritesOnServer(User user) {
		return JSONHttpClient.getFavorites(user).stream().map(Favorite::getName).collect(Collectors.toList());
	}

	/**
	 * This throws if no alert dialog has been shown yet, so callers wait for one first.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void typedTextOffersKnownLocationsAndPlacesAndBothPicksLeadToBookingDetails() throws Exception {
		User user = loggedInUser();
		MainActivity main = main(user);
		// Known locations read from the service give their coordinates in degrees too.
		assertEquals(59.3306, ((GlobalState) main.getApplication()).getKnownLocations().get(0).getLat_d(), 1e-9);
		AutoCompleteTextView from = (AutoCompleteTextView) main.findViewById(R.id.autoCompleteFrom);
		AutoCompleteTextView to = (AutoCompleteTextView) main.findViewById(R.id.autoCompleteTo);

		// The asserted list is exact in content and order, so any change in how suggestions are
		// merged or sorted breaks it. Index 1 then picks the second entry.
		from.setText("sto");
		waitFor(() -> shown(from).contains("Stockholm"));
		assertEquals(List.of("Stockholm", "Storgatan, Stockholm", "Stora torget, Uppsala", STORTORGET, "Storgatan 5, Uppsala"),
				shown(from));
		from.setListSelection(1);
		from.performCompletion();
		assertEquals("Storgatan, Stockholm", from.getText().toString());

		// Typed text without a pick is no location.
		to.setText("Centralplan 15, Stockholm");
		main.findViewById(R.id.nextButton).performClick();
		assertEquals(main.getString(R.string.error_pick_location), to.getError());
		assertNull(shadowOf(main).peekNextStartedActivity());

		// This favourite is stored locally before the destination pick; the order built later
		// reports its destination as a favourite and its pickup as not.
		DatabaseHandler db = new DatabaseHandler(main);
		db.addFavorite(new Favorite("TAXI01", user.getUserid(), ((GlobalState) main.getApplication()).getKnownLocations().get(0)));
		db.close();
		pick(main, R.id.autoCompleteTo, "cen", "Centralplan 15, Stockholm");
		// The places found for the from field are not offered here.
		assertEquals(List.of("Centralplan 15, Stockholm"), shown(to));
		main.findViewById(R.id.nextButton).performClick();
		// MainActivity starts the details screen for a result, which the third test later feeds
		// back through receiveResult.
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BookingDetailsActivity.class.getName(), next.getComponent().getClassName());
		Order order = (Order) next.getSerializableExtra("order");
		assertEquals("TAXI01", order.getCode());
		assertEquals("Anna Berg", order.getUser().getName());
		assertEquals("Storgatan, Stockholm", order.getFromLocation().displayFormat());
		assertEquals("Centralplan 15, Stockholm", order.getToLocation().displayFormat());
		assertFalse(order.isFromFavorite());
		assertTrue(order.isToFavorite());
	}

	@Test
	public void detailsKeepChoicesAcrossAPauseRefuseAPastTimeAndKeepFavouritesInStep() throws Exception {
		User user = loggedInUser();
		ActivityController<BookingDetailsActivity> controller = open(details(user, STORTORGET_PLACE));
		BookingDetailsActivity details = controller.get();
		assertEquals(STORTORGET, text(details, R.id.autoCompleteFrom));
		assertEquals("Terminal 5, Arlanda", text(details, R.id.autoCompleteTo));
		// Name and phone come from the user carried inside the order.
		assertEquals("Anna Berg", text(details, R.id.name));
		assertEquals("0701234567", text(details, R.id.telephone));

		// Rows 0 and 2 end up selected, and they show as the six-seat and luggage icons after the
		// pause.
		tapOptions(details, 0, 1, 1, 2);
		Spinner people = (Spinner) details.findViewById(R.id.people);
		// Position 2 must read back as "3" after the pause.
		people.setSelection(2);
		Calendar inAnHour = hoursFromNow(1);
		pickLater(details, inAnHour);
		CheckBox favoriteFrom = (CheckBox) details.findViewById(R.id.favoriteFrom);
		favoriteFrom.performClick();

		// Pausing and resuming checks that options, passenger count, time and the favourite box
		// survive. The checkbox click has already saved the favourite.
		controller.pause().resume();
		LinearLayout icons = (LinearLayout) details.findViewById(R.id.optionsContainer);
		assertEquals(2, icons.getChildCount());
		assertEquals(R.drawable.ic_6p, shadowOf(((ImageView) icons.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_luggage, shadowOf(((ImageView) icons.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals("3", people.getSelectedItem());
		RadioButton later = (RadioButton) details.findViewById(R.id.later);
		assertTrue(later.isChecked());
		assertEquals(new SimpleDateFormat(DateTimeDialog.DATETIME_FORMAT).format(inAnHour.getTime()), later.getText().toString());
		assertTrue(favoriteFrom.isChecked());
		// The local copy is written at once, but the service copy is sent in the background, hence
		// the wait on the next line.
		assertNotNull(stored(db -> db.getFavorite(STORTORGET)));
		waitFor(() -> favoritesOnServer(user).equals(List.of(STORTORGET)));

		// The dialog opens with the current choices: tapping them again leaves none.
		tapOptions(details, 0, 2);
		// With no option selected, the container holds only the placeholder view.
		assertEquals(1, icons.getChildCount());
		assertEquals(R.id.noOption, icons.getChildAt(0).getId());

		// A past time is refused with a message; the choice falls back to Now and the Later label
		// loses its time.
		pickLater(details, hoursFromNow(-1));
		assertEquals(details.getString(R.string.laterError), latestMessage());
		assertTrue(((RadioButton) details.findViewById(R.id.now)).isChecked());
		assertEquals(details.getString(R.string.later), later.getText().toString());

		// Later with no time picked, across a pause: the screen comes back as it was left.
		details.findViewById(R.id.later).performClick();
		// Cancelling the dialog leaves Later checked with no time set.
		dialog(details, "datetime").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		controller.pause().resume();
		assertTrue(later.isChecked());
		assertEquals(details.getString(R.string.later), later.getText().toString());

		// Unchecking removes the favourite locally at once and from the service in the background.
		favoriteFrom.performClick();
		assertNull(stored(db -> db.getFavorite(STORTORGET)));
		waitFor(() -> favoritesOnServer(user).isEmpty());
	}

	@Test
	public void anOrderInTheWindowIsStoredConfirmedAndTrackedByMainActivity() throws Exception {
		MainActivity main = main(loggedInUser());
		pick(main, R.id.autoCompleteFrom, "sto", STORTORGET);
		pick(main, R.id.autoCompleteTo, "ter", "Terminal 5, Arlanda");
		main.findViewById(R.id.nextButton).performClick();
		Intent request = nextStarted();
		// The order is not yet in progress before it is placed.
		assertFalse(((Order) request.getSerializableExtra("order")).isOrderInProgress());
		BookingDetailsActivity details = open(request).get();
		details.findViewById(R.id.orderButton).performClick();
		// Placing the order is a network call, so the confirmation dialog appears only after the
		// wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(details.getString(R.string.orderReceived), shadowOf(confirmation).getTitle());
		assertEquals(details.getString(R.string.orderInfo), latestMessage());
		List<Order> stored = stored(DatabaseHandler::getAllOrders);
		assertEquals(1, stored.size());
		// The stored order carries id 1001 and the received status; the tracking service must
		// receive the same id.
		assertEquals(1001, (int) stored.get(0).getOrderId());
		assertEquals(Order.ORDER_STATUS_RECEIVED, (int) stored.get(0).getOrderStatus());

		// Confirming finishes the details screen with RESULT_OK.
		ok(confirmation);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Robolectric does not route results between separately built activities, so the test
		// hands the details result to MainActivity itself.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		// The result swaps the booking panel for the status panel and starts the tracking service
		// with the placed order.
		assertEquals(View.VISIBLE, main.findViewById(R.id.statusPanel).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bookingPanel).getVisibility());
		Intent tracking = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(TaxiOrderStatusService.class.getName(), tracking.getComponent().getClassName());
		assertEquals(1001, (int) ((Order) tracking.getSerializableExtra("order")).getOrderId());
	}

	@Test
	public void aDateSentInTheServiceFormReadsBackAsTheSameTime() throws Exception {
		// Port 0 lets the system pick a free port. The echo server returns the request body
		// unchanged, so the response is exactly what makeRequest sent.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			Date time = hoursFromNow(1).getTime();
			// The expected Date is built from getOriginalDateTime(time), so the sent and parsed
			// form must agree with that conversion rather than with time itself.
			assertEquals(new Date(JSONHttpClient.getOriginalDateTime(time)), JSONHttpClient.makeRequest(
					"http://127.0.0.1:" + echo.getAddress().getPort() + "/", time, Date.class, false));
		} finally {
			// A delay of 0 stops the server without waiting for open exchanges.
			echo.stop(0);
		}
	}

	@Test
	public void aClosedWindowOrARefusedOrderShowsTheServiceMessageAndStoresNothing() throws Exception {
		User user = loggedInUser();
		// With opening and closing hour both 3, the order is refused and the service's message is
		// shown word for word.
		appService.setOpeningHours(3, 3);
		BookingDetailsActivity details = open(details(user, STORTORGET_PLACE)).get();
		details.findViewById(R.id.orderButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Orders are taken between 03:00 and 03:00", latestMessage());
		// After a refusal the order button is enabled again, so the order can be retried.
		assertTrue(details.findViewById(R.id.orderButton).isEnabled());

		// Hours 0 to 24 let the next order past the hours check, so this refusal comes from the
		// location, which has only a name.
		appService.setOpeningHours(0, 24);
		KnownLocation nameOnly = new KnownLocation();
		nameOnly.setName("Hemma");
		details = open(details(user, nameOnly)).get();
		// The earlier dialog is kept so the wait below can tell when a new one has appeared.
		AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
		details.findViewById(R.id.orderButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != closed);
		assertEquals("The pickup address is missing", latestMessage());
		// Neither refusal leaves an order in the local database.
		assertTrue(stored(DatabaseHandler::getAllOrders).isEmpty());
	}
}
