/*
 * Lets the user choose where the taxi goes from and to, then follows the booked order. The two
 * fields get KnownLocations from a picked suggestion or from the result of FavoritesActivity, and
 * typing in a field clears its choice. bookTaxi builds an Order and passes it to
 * BookingDetailsActivity. The order that comes back, or one given in the intent or saved state,
 * switches to the status panel and starts and binds TaxiOrderStatusService. The service reports
 * back through the TaxiStatusChangeListener methods until onDestroy detaches it and unbinds.
 */
package se.renratec.taxi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;

import se.renratec.taxi.adapter.SearchAdapter;
import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.KnownLocation;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.OrderQuery;
import se.renratec.taxi.model.OrderResult;
import se.renratec.taxi.model.PreviousOrder;
import se.renratec.taxi.model.User;
import se.renratec.taxi.service.TaxiOrderStatusService;
import se.renratec.taxi.task.GetPlacesTask;

/**
 * Where from and where to. Started with the "user" to book a taxi, or with an "order" in progress
 * to follow it through TaxiOrderStatusService.
 */
public class MainActivity extends ActionBarActivity implements TaxiOrderStatusService.TaxiStatusChangeListener {

	/**
	 * Request codes: PICK_FROM and PICK_TO tell onActivityResult which field a favorite fills, and
	 * BOOKING marks the booking details result.
	 */
	private static final int PICK_FROM = 1;
	private static final int PICK_TO = 2;
	private static final int BOOKING = 3;

	private User user;
	private Order order;
	/**
	 * Null until a suggestion is picked or the field is filled; bookTaxi needs both set.
	 */
	private KnownLocation fromLocation;
	private KnownLocation toLocation;
	// Set while a field is filled by the app, so the change is not taken for typing.
	private boolean filling = false;

	private AutoCompleteTextView fromTextView;
	private AutoCompleteTextView toTextView;
	private View bookingPanel;
	private View statusPanel;
	private View cancelButton;
	private TextView orderNr;
	private TextView orderStatus;
	private TextView taxiPosition;

	private TaxiOrderStatusService service;
	/**
	 * True once bindService succeeded; it keeps trackOrder from binding twice and tells onDestroy
	 * to unbind.
	 */
	private boolean bound = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((TaxiOrderStatusService.MyBinder) binder).getService();
			// Status updates reach this activity only after the connection is made and it is set
			// as listener.
			service.setListener(MainActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bound stays true, so onDestroy still unbinds.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		fromTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteFrom);
		toTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTo);
		bookingPanel = findViewById(R.id.bookingPanel);
		statusPanel = findViewById(R.id.statusPanel);
		cancelButton = findViewById(R.id.cancelOrderButton);
		orderNr = (TextView) findViewById(R.id.orderNr);
		orderStatus = (TextView) findViewById(R.id.orderStatus);
		taxiPosition = (TextView) findViewById(R.id.taxiPosition);
		setupLocationField(fromTextView);
		setupLocationField(toTextView);

		// Saved state takes precedence over the launch extras; both use the keys "user" and
		// "order".
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (state != null) {
			user = (User) state.getSerializable("user");
			order = (Order) state.getSerializable("order");
		}
		// An order means tracking mode: the user comes from the order and the booking panel is
		// hidden.
		if (order != null) {
			user = order.getUser();
			trackOrder();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * The status notification brings the order here when this activity is already on top.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later calls to getIntent then return this intent, not the one the activity was started
		// with.
		setIntent(intent);
		Order reopened = (Order) intent.getSerializableExtra("order");
		// The order already followed here keeps the status shown and the service goes on with it;
		// following it again would show it as just received.
		if (reopened != null && (order == null || !reopened.getOrderId().equals(order.getOrderId()))) {
			order = reopened;
			user = order.getUser();
			trackOrder();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("user", user);
		savedInstanceState.putSerializable("order", order);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The listener is detached before unbinding, so the service is not left pointing at this
		// activity.
		if (bound) {
			if (service != null) {
				service.setListener(null);
			}
			unbindService(connection);
			bound = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Suggests the known locations and, for the text typed, the places found; a pick sets the
	 * location of the field, and typing clears it.
	 */
	private void setupLocationField(final AutoCompleteTextView view) {
		// SearchAdapter.setItems clears the list it was built with, so it gets a copy.
		view.setAdapter(new SearchAdapter(this, android.R.layout.simple_dropdown_item_1line,
				new ArrayList<KnownLocation>(((GlobalState) getApplicationContext()).getKnownLocations())));
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Picking a suggestion sets the location; isPerformingCompletion keeps the text
				// change that follows from clearing it again.
				setLocation(view, (KnownLocation) parent.getItemAtPosition(position));
			}
		});
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// fillLocation sets the location itself after setText, so the flag mainly keeps
				// filled text from starting a place search.
				if (filling || view.isPerformingCompletion()) {
					return;
				}
				// Any typed change drops the earlier choice, so the user has to pick a suggestion
				// again before booking.
				setLocation(view, null);
				// Each change at or past the view's threshold starts a new search; with a
				// threshold of 2, "a" starts none and "ab" starts one.
				if (s.length() >= view.getThreshold()) {
					new GetPlacesTask(MainActivity.this, getLastLocation(), view).execute(s.toString());
				}
			}
		});
	}

	private Location getLastLocation() {
		// Without coarse location permission, null is passed to GetPlacesTask in place of a
		// position.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		// getLastKnownLocation returns null when the network provider has no stored fix.
		return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	private void setLocation(AutoCompleteTextView view, KnownLocation location) {
		// Any view other than fromTextView counts as the destination field.
		if (view == fromTextView) {
			fromLocation = location;
		} else {
			toLocation = location;
		}
	}

	private void fillLocation(AutoCompleteTextView view, KnownLocation location) {
		filling = true;
		view.setText(location.displayFormat());
		filling = false;
		setLocation(view, location);
	}

	/**
	 * Builds a KnownLocation from a previous order's fields, turning an empty address into null;
	 * lng comes before lat, as in the KnownLocation constructor.
	 */
	private static KnownLocation location(String address, String city, long lng, long lat) {
		KnownLocation location = new KnownLocation(lng, lat);
		location.setAddress(address.length() > 0 ? address : null);
		location.setCity(city);
		return location;
	}

	public void openFavorites(View view) {
		Intent i = new Intent(this, FavoritesActivity.class);
		i.putExtra("user", user);
		// The button's id picks the request code, so the favorite fills the field next to the
		// pressed button; any button other than the from-favorites one means the destination.
		startActivityForResult(i, view.getId() == R.id.favoritesButtonFrom ? PICK_FROM : PICK_TO);
	}

	/**
	 * Builds the order from both locations and goes on to the booking details.
	 */
	public void bookTaxi(View view) {
		// When both are missing, only the from field is marked.
		if (fromLocation == null || toLocation == null) {
			AutoCompleteTextView missing = fromLocation == null ? fromTextView : toTextView;
			missing.setError(getString(R.string.error_pick_location));
			missing.requestFocus();
			return;
		}
		Order newOrder = new Order(((GlobalState) getApplicationContext()).getCode());
		newOrder.setUser(user);
		newOrder.setFromLocation(fromLocation);
		newOrder.setToLocation(toLocation);
		DatabaseHandler db = new DatabaseHandler(this);
		// An end counts as a favorite when a stored favorite is named exactly like the location's
		// displayFormat text.
		newOrder.setFromFavorite(db.getFavorite(fromLocation.displayFormat()) != null);
		newOrder.setToFavorite(db.getFavorite(toLocation.displayFormat()) != null);
		db.close();
		Intent i = new Intent(this, BookingDetailsActivity.class);
		i.putExtra("order", newOrder);
		startActivityForResult(i, BOOKING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel or Back from either screen changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == BOOKING) {
			order = (Order) data.getSerializableExtra("order");
			trackOrder();
		} else if (data.hasExtra("favorite")) {
			Favorite favorite = (Favorite) data.getSerializableExtra("favorite");
			fillLocation(requestCode == PICK_FROM ? fromTextView : toTextView, favorite.getLocation());
		} else {
			PreviousOrder previous = (PreviousOrder) data.getSerializableExtra("previousOrder");
			fillLocation(fromTextView, location(previous.displayFromAddr(), previous.getFromCity(),
					previous.getFromLong(), previous.getFromLat()));
			fillLocation(toTextView, location(previous.displayToAddr(), previous.getToCity(),
					previous.getToLong(), previous.getToLat()));
		}
	}

	/**
	 * Shows the order's status and has the status service follow it.
	 */
	private void trackOrder() {
		bookingPanel.setVisibility(View.GONE);
		statusPanel.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(order.isOrderInProgress() ? View.VISIBLE : View.GONE);
		// The external order id is shown once there is one, and the app's own order id until then.
		orderNr.setText(getString(R.string.orderNrLabel, order.getExternalOrderId() != null ? order.getExternalOrderId() : order.getOrderId()));
		// The status starts as received; the service replaces it through onTaxiStatusUpdate.
		orderStatus.setText(R.string.orderReceived);
		Intent intent = new Intent(this, TaxiOrderStatusService.class);
		intent.putExtra("order", order);
		// The order is handed over through startService each time. The bind uses no
		// BIND_AUTO_CREATE flag, so it only connects to a service that is running, which is why
		// the service is started first.
		startService(intent);
		if (!bound) {
			bound = bindService(new Intent(this, TaxiOrderStatusService.class), connection, 0);
		}
	}

	@Override
	public void onTaxiStatusUpdate(String orderNrLabel, String status) {
		orderNr.setText(orderNrLabel);
		orderStatus.setText(status);
	}

	@Override
	public void onTaxiStatusFinished(int status) {
		// Keeping the final status on the order means it is saved with the instance state.
		order.setOrderStatus(status);
		cancelButton.setVisibility(View.GONE);
		switch (status) {
		case Order.ORDER_STATUS_CANCELLED:
			orderStatus.setText(R.string.orderCancelled);
			break;
		case Order.ORDER_STATUS_REJECTED:
			orderStatus.setText(R.string.orderRejected);
			break;
		case Order.ORDER_STATUS_TIMEOUT:
			orderStatus.setText(R.string.orderTimeout);
			break;
		// Any other final status shows as completed.
		default:
			orderStatus.setText(R.string.orderCompleted);
		}
	}

	@Override
	public void onError(String error) {
		orderStatus.setText(error);
	}

	@Override
	public void onTaxiLocationUpdate(KnownLocation location) {
		// Latitude is formatted before longitude.
		taxiPosition.setText(getString(R.string.taxiPosition, location.getLat_d(), location.getLng_d()));
	}

	public void cancelOrder(View view) {
		// The request carries only the company code and order id. This task only shows the answer;
		// the panel changes when the service reports a final status.
		new CancelOrderTask().execute(new OrderQuery(order.getCode(), order.getOrderId()));
	}

	private class CancelOrderTask extends AsyncTask<OrderQuery, Void, OrderResult> {

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected OrderResult doInBackground(OrderQuery... params) {
			return JSONHttpClient.cancelOrder(params[0]);
		}

		@Override
		protected void onPostExecute(OrderResult result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// A null result (no answer) shows the generic cancel error, and otherwise the server's
			// message.
			new AlertDialog.Builder(MainActivity.this).setTitle(R.string.cancelOrder)
					.setMessage(result != null ? result.getMessage() : getString(R.string.cancelError))
					.setPositiveButton(R.string.ok, null).show();
		}
	}
}
