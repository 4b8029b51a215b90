/*
 * Shows a prepared taxi order for review, lets the user change options, passenger count,
 * instructions, pickup time and favourite flags, and submits it. The order arrives as a
 * serializable extra or from saved state. setBookingDetails copies it into the views on each
 * resume, and updateBookingDetails copies the views back on pause and before sending.
 * CreateOrderTask checks the order window, sends the order and looks it up off the main thread,
 * then stores it locally and returns it to the caller. Favourite ticks change the local database
 * at once and reach the server through two small background tasks.
 */
package se.renratec.taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.exception.OrderException;
import se.renratec.taxi.exception.OrderWindowClosedException;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Code;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.Option;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.OrderLookupResult;
import se.renratec.taxi.model.OrderQuery;
import se.renratec.taxi.model.OrderResult;
import se.renratec.taxi.model.OrderWindowResult;
import se.renratec.taxi.model.Result;
import se.renratec.taxi.model.renratec.RenratecOrder;

/**
 * Acts as its own listener for the options dialog, the date-time dialog and the two favourite
 * checkboxes.
 */
public class BookingDetailsActivity extends ActionBarActivity implements OptionsDialog.OptionsDialogListener,
		DateTimeDialog.DateTimePickerDialogListener, View.OnClickListener {

	private Button orderButton;
	/**
	 * Options currently ticked. They are replaced from the order on each resume and from the
	 * options dialog on confirm, and written back into the order by updateBookingDetails.
	 */
	private List<Option> selectedOptions;
	/**
	 * The order being edited. The same object is refreshed from the views, sent, saved to the
	 * database and returned to the caller.
	 */
	private Order order;
	private LinearLayout layout;
	private TextView noOption;
	private TextView name;
	private TextView telephone;
	/**
	 * Catalogue of options offered in the dialog. Their selected flags are set from the order in
	 * setBookingDetails, and the list is replaced as a whole when the dialog is confirmed.
	 */
	private List<Option> availableOptions;
	private EditText instructions;
	private Spinner spinner;
	private RadioButton now;
	private RadioButton later;
	private CheckBox favoriteFromCheckBox;
	private CheckBox favoriteToCheckBox;
	private AutoCompleteTextView fromTextView;
	private AutoCompleteTextView toTextView;
	/**
	 * Opened in onResume and closed in onPause, so the favourite clicks in onClick rely on the
	 * activity being resumed.
	 */
	private DatabaseHandler db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView. It enables the action-bar progress spinner that the
		// tasks switch on while requests run.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_booking_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fromTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteFrom);
		toTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTo);
		// Addresses are read-only on this screen; they come from the order.
		fromTextView.setEnabled(false);
		fromTextView.setFocusable(false);
		toTextView.setEnabled(false);
		toTextView.setFocusable(false);
		favoriteFromCheckBox = (CheckBox) findViewById(R.id.favoriteFrom);
		favoriteFromCheckBox.setOnClickListener(this);
		favoriteToCheckBox = (CheckBox) findViewById(R.id.favoriteTo);
		favoriteToCheckBox.setOnClickListener(this);
		ImageView favoritesButtonFrom = (ImageView) findViewById(R.id.favoritesButtonFrom);
		ImageView favoritesButtonTo = (ImageView) findViewById(R.id.favoritesButtonTo);
		favoritesButtonFrom.setEnabled(false);
		favoritesButtonTo.setEnabled(false);
		name = (TextView) findViewById(R.id.name);
		telephone = (TextView) findViewById(R.id.telephone);
		spinner = (Spinner) findViewById(R.id.people);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.persons_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		instructions = (EditText) findViewById(R.id.instructions);
		// Done, Next and an unspecified action are handled alike: drop focus and hide the
		// keyboard. Returning true consumes the action, and any other action falls to the default
		// handling.
		instructions.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					instructions.clearFocus();
					InputMethodManager imm = (InputMethodManager) BookingDetailsActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(instructions.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		layout = (LinearLayout) findViewById(R.id.optionsContainer);
		noOption = (TextView) findViewById(R.id.noOption);
		now = (RadioButton) findViewById(R.id.now);
		later = (RadioButton) findViewById(R.id.later);
		// Rebuilt on every create with all flags false, so ticks survive only through the order's
		// own option list.
		availableOptions = new ArrayList<Option>();
		availableOptions.add(new Option("BIL FOR 6 PASSASJERER", R.drawable.ic_6p, "1102", false));
		availableOptions.add(new Option("MILJ\u00d8BIL", R.drawable.ic_env, "1604", false));
		availableOptions.add(new Option("BAGAGEHJELP", R.drawable.ic_luggage, "1503", false));
		orderButton = (Button) findViewById(R.id.orderButton);
		// Saved state wins over the intent, so edits kept in onPause outlive a rotation instead of
		// reverting to the order first passed in.
		if (savedInstanceState != null) {
			order = (Order) savedInstanceState.getSerializable("order");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				order = (Order) extras.getSerializable("order");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setSupportProgressBarIndeterminateVisibility(false);
		// Refreshes every view from the order, which onPause filled from the same views.
		setBookingDetails(order);
		db = new DatabaseHandler(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Copies the views into the order so that later reads of the order, such as
		// onSaveInstanceState or the next onResume, see the current edits.
		order = updateBookingDetails(order);
		db.close();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The order is stored whole as a Serializable under the key onCreate reads back.
		savedInstanceState.putSerializable("order", order);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.booking_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes the screen without setting a result, so the caller gets the default
			// cancelled result and no order.
			super.finish();
			break;
		case R.id.action_order:
			// Unlike the order button, this path does not disable orderButton.
			createOrder();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void openOptionalDialog(View v) {
		// Create an instance of the dialog fragment and show it
		DialogFragment newFragment = new OptionsDialog();
		Bundle args = new Bundle();
		// Passes the full catalogue with its selected flags, so the dialog opens with the current
		// ticks.
		args.putSerializable("options", (Serializable) availableOptions);
		newFragment.setArguments(args);
		newFragment.show(getSupportFragmentManager(), "options");
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Both lists are taken from the dialog, and updateOptions then redraws the icon row from
		// selectedOptions.
		availableOptions = ((OptionsDialog) dialog).getOptions();
		selectedOptions = ((OptionsDialog) dialog).getSelectedOptions();
		updateOptions();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	// Called when the user clicks on the buttons
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		// When now is checked this breaks. Otherwise control falls into the later case, whose own
		// checked test then does nothing.
		case R.id.now:
			if (checked)
				// Should be default
				break;
		case R.id.later:
			if (checked) {
				// Create an instance of the dialog fragment and show it
				DialogFragment newFragment = new DateTimeDialog();
				Bundle args = new Bundle();
				// The label holds either the default text or the last chosen time in
				// DATETIME_FORMAT.
				args.putString("datetime", (String) later.getText());
				newFragment.setArguments(args);
				newFragment.show(getSupportFragmentManager(), "datetime");
				break;
			}
		}
	}

	@Override
	public void onDateTimeDialogPositiveClick(DialogFragment dialog) {
		Date datetime = ((DateTimeDialog) dialog).getDateTime();
		Date nowDate = new Date();
		Log.d(BookingDetailsActivity.class.toString(), "Datetime:" + datetime.toString());
		Log.d(BookingDetailsActivity.class.toString(), "nowDate:" + nowDate.toString());
		// Only strictly future times are kept. A time equal to or before the current instant shows
		// an error, resets the label and switches back to now; for example, picking 14:00 at 14:05
		// is rejected.
		if (datetime.after(nowDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat(DateTimeDialog.DATETIME_FORMAT);
			later.setText(sdf.format(datetime));
		} else {
			showError(getResources().getString(R.string.laterError));
			later.setText(getResources().getString(R.string.later));
			now.setChecked(true);
		}
	}

	@Override
	public void onDateTimeDialogNegativeClick(DialogFragment dialog) {
	}

	private void updateOptions() {
		// Also removes noOption, which is added back below when nothing is selected.
		layout.removeAllViews();
		if (selectedOptions.size() > 0) {
			for (Option option : selectedOptions) {
				ImageView image = new ImageView(this);
				image.setImageResource(option.getImagId());
				layout.addView(image);
			}
		} else {
			layout.addView(noOption);
		}
	}

	private void setBookingDetails(Order order) {
		fromTextView.setText(order.getFromLocation().displayFormat());
		toTextView.setText(order.getToLocation().displayFormat());
		favoriteFromCheckBox.setChecked(order.isFromFavorite());
		favoriteToCheckBox.setChecked(order.isToFavorite());
		name.setText(order.getUser().getName());
		telephone.setText(order.getUser().getPhoneNumber());
		// Marks each catalogue option that equals one of the order's options, and the inner break
		// stops at the first match. This loop only sets flags, never clears them.
		selectedOptions = order.getOptions();
		for (Option option : selectedOptions) {
			for (Option avOption : availableOptions) {
				if (option.equals(avOption)) {
					avOption.setSelected(true);
					break;
				}
			}
		}
		updateOptions();
		// Spinner positions are zero-based, so a count of 1 selects position 0.
		// updateBookingDetails parses the chosen item text back into the count, so the array
		// entries must be the numbers themselves.
		spinner.setSelection(order.getNrOfPeople() - 1);
		instructions.setText(order.getInstructions());
		if (order.isNow()) {
			now.setChecked(true);
		} else {
			later.setChecked(true);
			SimpleDateFormat sdf = new SimpleDateFormat(DateTimeDialog.DATETIME_FORMAT);
			// Uses the same format that updateBookingDetails parses back. With no time picked yet
			// the label keeps its text.
			if (order.getLaterTime() != null) later.setText(sdf.format(order.getLaterTime()));
		}
	}

	private Order updateBookingDetails(Order order) {
		order.setOptions(selectedOptions);
		// setBookingDetails sets the checkboxes from these flags, so they must follow the ticks.
		order.setFromFavorite(favoriteFromCheckBox.isChecked());
		order.setToFavorite(favoriteToCheckBox.isChecked());
		// Parses the spinner's item text, for example "3" becomes 3. A non-numeric entry would
		// throw NumberFormatException.
		order.setNrOfPeople(Integer.parseInt((String) spinner.getSelectedItem()));
		order.setInstructions(instructions.getText().toString());
		if (now.isChecked()) {
			order.setNow(true);
			// Clears any earlier chosen time, so an order for now carries none.
			order.setLaterTime(null);
		} else {
			order.setNow(false);
			// If the label does not parse, for example when it still holds the default text,
			// laterTime is cleared, so no earlier time is sent; RenratecOrder then uses the time of
			// sending.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(DateTimeDialog.DATETIME_FORMAT);
				order.setLaterTime(sdf.parse(later.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
				order.setLaterTime(null);
			}
		}
		return order;
	}

	public void createOrder() {
		// Pulls the latest view values into the order before it is handed to the task.
		order = updateBookingDetails(order);
		new CreateOrderTask(this).execute(order);
	}

	public void createOrder(View view) {
		// Disabled to block a second submit. onPostExecute enables it again whatever the outcome.
		orderButton.setEnabled(false);
		createOrder();
	}

	public void showOrderResultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.orderReceived));
		// Not cancelable, so the only way out is OK. OK returns the updated order with RESULT_OK
		// and closes the screen.
		builder.setMessage(getResources().getString(R.string.orderInfo)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						Intent data = new Intent();
						data.putExtra("order", order);
						setResult(RESULT_OK, data);
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showError(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.errorDialogTitle));
		alert.setMessage(msg);
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Returns either an OrderLookupResult or an Exception as a plain Object, since doInBackground
	 * runs off the UI thread. onPostExecute tells the two apart with instanceof.
	 */
	private class CreateOrderTask extends AsyncTask<Order, Void, Object> {

		Context mContext;

		public CreateOrderTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Object doInBackground(Order... params) {
			Object result;
			try {
				Order order = params[0];
				// The code kept in GlobalState is used both for the window check and for the
				// lookup query.
				Code code = new Code(((GlobalState) getApplicationContext()).getCode());
				OrderWindowResult windowResult = JSONHttpClient.checkOrderWindow(code);
				// When the order window is closed, nothing is sent and the server's message is
				// returned in an OrderWindowClosedException.
				if (windowResult.isOrderWindowOpenCheck()) {
					RenratecOrder haldOrder = new RenratecOrder(order);
					OrderResult orderResult = JSONHttpClient.createOrder(haldOrder);
					// Status 1 is the only accepted answer. The order is then looked up by the
					// returned id to learn its latest status.
					if (orderResult != null && orderResult.getStatus() == 1) {
						result = JSONHttpClient.lookupOrder(new OrderQuery(code.getId(), orderResult.getOrderId()));
					} else {
						Exception e;
						// A rejected order yields the server's message and a null answer yields
						// the generic text. Either one is also reported through ACRA.
						if (orderResult != null) {
							e = new OrderException(orderResult.getMessage());
							result = e;
						} else {
							e = new OrderException(getResources().getString(R.string.orderError));
							result = e;
						}
						ACRA.getErrorReporter().handleException(e);
					}
				} else {
					result = new OrderWindowClosedException(windowResult.getMessage());
				}
			} catch (Exception e) {
				// Any thrown failure, including a network one, is logged, reported and turned into
				// the generic error, so the UI always gets a message.
				Log.e(CreateOrderTask.class.toString(), "Order Error", e);
				ACRA.getErrorReporter().handleException(e);
				result = new OrderException(getResources().getString(R.string.orderError));
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Re-enabled on every outcome, so the user can retry after an error.
			orderButton.setEnabled(true);
			Log.d(MainActivity.class.toString(), "result:" + result);
			// A null result can only come from lookupOrder, since every other path in
			// doInBackground returns an object.
			if (result != null) {
				if (result instanceof OrderLookupResult) {
					OrderLookupResult orderLookupResult = (OrderLookupResult) result;
					// Only the received and confirmed statuses store the order and confirm it. Every
					// other value shows the generic error.
					if (orderLookupResult.getLatestOrderValue() == Order.ORDER_STATUS_RECEIVED
							|| orderLookupResult.getLatestOrderValue() == Order.ORDER_STATUS_CONFIRMED) {
						// Updates the activity's order, the same object that was sent, so the
						// stored row and the returned extra carry the server's id and status.
						order.setOrderId(orderLookupResult.getOrderId());
						order.setOrderStatus(orderLookupResult.getLatestOrderValue());
						// A separate handler is opened for this write, apart from the field that
						// onPause closes.
						DatabaseHandler db = new DatabaseHandler(mContext);
						db.addOrder(order);
						db.close();
						showOrderResultDialog();
					} else {
						showError(getResources().getString(R.string.orderError));
					}
				} else {
					// Any other result is one of the exceptions built in doInBackground, shown by
					// its message.
					showError(((Exception) result).getMessage());
				}
			} else {
				showError(getResources().getString(R.string.orderError));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favoriteFrom:
			// The checkbox has already toggled when this runs, so checked means the user just
			// ticked it. A favourite is added locally and sent to the server only when none of
			// that name exists, so repeated ticks add no duplicate.
			if (favoriteFromCheckBox.isChecked()) {
				Favorite favorite = new Favorite(((GlobalState) getApplicationContext()).getCode(), order.getUser()
						.getUserid(), order.getFromLocation());
				Favorite fav = db.getFavorite(favorite.getName());
				if (fav == null) {
					db.addFavorite(favorite);
					new SaveFavoriteTask(this).execute(favorite);
				}
			} else {
				Favorite favorite = new Favorite();
				favorite.setCode(((GlobalState) getApplicationContext()).getCode());
				favorite.setUserid(order.getUser().getUserid());
				// Lookup and delete use the text shown in the field, which setBookingDetails
				// filled from the location's displayFormat().
				favorite.setName(fromTextView.getText().toString());
				Favorite fav = db.getFavorite(favorite.getName());
				if (fav != null) {
					// The local row is removed first, and the server delete runs afterwards in the
					// background.
					db.deleteFavorite(favorite);
					new DeleteFavoriteTask(this).execute(favorite);
				}
			}
			break;
		case R.id.favoriteTo:
			if (favoriteToCheckBox.isChecked()) {
				Favorite favorite = new Favorite(((GlobalState) getApplicationContext()).getCode(), order.getUser()
						.getUserid(), order.getToLocation());
				Favorite fav = db.getFavorite(favorite.getName());
				if (fav == null) {
					db.addFavorite(favorite);
					new SaveFavoriteTask(this).execute(favorite);
				}
			} else {
				Favorite favorite = new Favorite();
				favorite.setCode(((GlobalState) getApplicationContext()).getCode());
				favorite.setUserid(order.getUser().getUserid());
				favorite.setName(toTextView.getText().toString());
				Favorite fav = db.getFavorite(favorite.getName());
				if (fav != null) {
					db.deleteFavorite(favorite);
					new DeleteFavoriteTask(this).execute(favorite);
				}
			}
			break;
		}
	}

	/**
	 * The server result is only logged, and the local database was already changed by onClick.
	 */
	private class SaveFavoriteTask extends AsyncTask<Favorite, Void, Result> {

		Context mContext;

		public SaveFavoriteTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Result doInBackground(Favorite... params) {
			return JSONHttpClient.saveFavorite(params[0]);
		}

		@Override
		protected void onPostExecute(Result result) {
			Log.d(MainActivity.class.toString(), "result:" + result);
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Mirrors SaveFavoriteTask for removal, and its result is likewise only logged.
	 */
	private class DeleteFavoriteTask extends AsyncTask<Favorite, Void, Result> {

		Context mContext;

		public DeleteFavoriteTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Result doInBackground(Favorite... params) {
			return JSONHttpClient.deleteFavorite(params[0]);
		}

		@Override
		protected void onPostExecute(Result result) {
			Log.d(FavoritesActivity.class.toString(), "result:" + result);
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

}
