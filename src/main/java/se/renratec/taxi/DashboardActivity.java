/*
 * Landing screen after login: it shows the signed-in user's email and switches two buttons between
 * ordering a new taxi and following an order in progress. On each resume, checkOrder reads the
 * first stored order. An order still in progress puts the screen into wait mode; otherwise the
 * stored orders are cleared and new-order mode is set. The button handlers repeat that check
 * before starting MainActivity with either the user or the order, and logout clears the local
 * tables before returning to login.
 */
package se.renratec.taxi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.User;

public class DashboardActivity extends Activity {
	private User user;
	private RelativeLayout orderedTaxi;
	private RelativeLayout orderedTaxiStatus;
	private TextView orderTaxiText;
	private TextView orderTaxiStatusText;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DashboardActivity.class.toString(), "onCreate");
		setContentView(R.layout.activity_dashboard);
		ImageView logo = (ImageView) findViewById(R.id.imageLogo);
		logo.setVisibility(View.VISIBLE);
		orderedTaxi = (RelativeLayout) findViewById(R.id.orderTaxiButton);
		orderedTaxiStatus = (RelativeLayout) findViewById(R.id.orderedTaxiStatusButton);
		orderTaxiText = (TextView) findViewById(R.id.orderTaxiText);
		orderTaxiStatusText = (TextView) findViewById(R.id.orderTaxiStatusText);
		// Saved state is read first. The user must come from one of the two sources, since its
		// email is shown right below.
		if (savedInstanceState != null) {
			user = (User) savedInstanceState.getSerializable("user");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				user = (User) extras.getSerializable("user");
			}
		}
		TextView userEmail = (TextView) findViewById(R.id.loggedInUser);
		userEmail.setText(user.getEmail());
	}

	@Override
	public void onResume() {
		Log.d(DashboardActivity.class.toString(), "onResume");
		super.onResume();
		checkOrder();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("user", user);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void checkOrder() {
		DatabaseHandler db = new DatabaseHandler(this);
		// If the database does not exist yet, neither mode is set and the layout's own button
		// state stays.
		if (db.exists()) {
			Log.d(DashboardActivity.class.toString(), "checkOrder");
			if (db.getOrderCount() > 0) {
				// Only the first stored order is checked. A finished order is deleted together
				// with any others, so the next resume finds none.
				order = db.getAllOrders().get(0);
				if (order.isOrderInProgress()) {
					setWaitMode();
				} else {
					setNewOrderMode();
					db.deleteAllOrders();
					order = null;
				}
			} else {
				setNewOrderMode();
				order = null;
			}
		}
		db.close();
	}

	public void setWaitMode() {
		// Wait mode enables the status button and greys out the order button. setNewOrderMode does
		// the reverse, and the click handlers below test the same condition.
		orderedTaxiStatus.setBackgroundResource(R.drawable.button_selector);
		orderedTaxiStatus.setClickable(true);
		orderedTaxiStatus.setEnabled(true);
		orderTaxiStatusText.setTextColor(getResources().getColor(R.color.dashboard_button_text));

		orderedTaxi.setBackgroundResource(R.color.disabled_dashboard_button);
		orderedTaxi.setClickable(false);
		orderedTaxi.setEnabled(false);
		orderTaxiText.setTextColor(getResources().getColor(R.color.disabled_dashboard_button_text));
	}

	public void setNewOrderMode() {
		orderedTaxiStatus.setBackgroundResource(R.color.disabled_dashboard_button);
		orderedTaxiStatus.setClickable(false);
		orderedTaxiStatus.setEnabled(false);
		orderTaxiStatusText.setTextColor(getResources().getColor(R.color.disabled_dashboard_button_text));

		orderedTaxi.setBackgroundResource(R.drawable.button_selector);
		orderedTaxi.setClickable(true);
		orderedTaxi.setEnabled(true);
		orderTaxiText.setTextColor(getResources().getColor(R.color.dashboard_button_text));
	}

	public void orderTaxi(View view) {
		// Guards the click as well as the disabled button: a new order starts only when no order
		// is in progress, and the user is passed on.
		if (order == null || !order.isOrderInProgress()) {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.putExtra("user", user);
			startActivity(i);
		}
	}

	public void callTaxi(View view) {
		Log.d(DashboardActivity.class.toString(), "callTaxi");
		// ACTION_DIAL opens the dialer with the number filled in, and the user still has to start
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.callTaxi)));
		startActivity(intent);
	}

	public void orderedTaxiStatus(View v) {
		Log.d(DashboardActivity.class.toString(), "orderedTaxiStatus");
		if (order != null && order.isOrderInProgress()) {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			// The same MainActivity receives the order instead of the user.
			i.putExtra("order", order);
			startActivity(i);
		}
	}

	public void logout(View v) {
		DatabaseHandler db = new DatabaseHandler(this);
		Intent i = new Intent(this, LoginActivity.class);
		// Users, favourites, orders and previous orders are all removed before LoginActivity
		// starts, and finish() drops the dashboard from the back stack.
		if (db.exists()) {
			db.deleteAllUsers();
			db.deleteAllFavorites();
			db.deleteAllOrders();
			db.deleteAllPreviousOrders();
		}
		db.close();
		startActivity(i);
		finish();
	}

}
