package se.renratec.taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Base;
import se.renratec.taxi.model.User;

/**
 * Activity which displays a register screen to the user, and allows user registration to the system.
 */
public class RegisterActivity extends ActionBarActivity {

	/**
	 * Keep track of the register task to avoid starting it twice.
	 */
	private UserRegisterTask mAuthTask = null;

	// Values entered at the time of the registration attempt.
	private User user;

	// UI references.
	private EditText mNameView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mPhoneView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the progress feature cannot be requested.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_reigster);

		// Set up the register form.
		mNameView = (EditText) findViewById(R.id.registerName);
		mEmailView = (EditText) findViewById(R.id.registerEmail);
		mPhoneView = (EditText) findViewById(R.id.registerPhone);
		mPasswordView = (EditText) findViewById(R.id.registerPassword);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Handles the custom register action, Done, and IME_NULL, which is sent
						// when Enter is pressed on a hardware keyboard.
						if (id == R.id.register || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
							attemptRegistration();
							return true;
						}
						return false;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any spinner still showing when the screen comes back.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates nothing, so the action bar shows no menu items.
		return true;
	}

	public void login(View view) {
		Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
		// Reuses a LoginActivity already on the stack and drops the screens above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void register(View view) {
		attemptRegistration();
	}

	/**
	 * Attempts to register the account specified by the register form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual registration attempt is made.
	 */
	public void attemptRegistration() {
		// Only one registration request runs at a time. The task clears mAuthTask when it finishes
		// or is cancelled.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mNameView.setError(null);
		mEmailView.setError(null);
		mPhoneView.setError(null);
		mPasswordView.setError(null);

		user = new User();
		user.setCode(((GlobalState) getApplicationContext()).getCode());
		user.setName(mNameView.getText().toString());
		user.setEmail(mEmailView.getText().toString());
		user.setPhoneNumber(mPhoneView.getText().toString());
		user.setPassword(mPasswordView.getText().toString());

		boolean cancel = false;
		View focusView = null;

		// Check if empty
		if (TextUtils.isEmpty(user.getName())) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(user.getPhoneNumber())) {
			mPhoneView.setError(getString(R.string.error_field_required));
			focusView = mPhoneView;
			cancel = true;
		}
		if (TextUtils.isEmpty(user.getPassword())) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(user.getEmail())) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!user.getEmail().contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt registration and focus the
			// last checked form field with an error.
			focusView.requestFocus();
		} else {
			// Kick off a background task to perform the user register attempt.
			mAuthTask = new UserRegisterTask(this);
			mAuthTask.execute(user);
		}
	}
	
	public void showError(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
		alert.setTitle(getResources().getString(R.string.errorRegistrationDialogTitle));
		alert.setMessage(msg);
		alert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		alert.show();
	}

	/**
	 * Represents an asynchronous registration task used to create
	 * the user.
	 */
	public class UserRegisterTask extends AsyncTask<User, Void, User> {
		
		Context mContext = null;
		
		public UserRegisterTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected User doInBackground(User... params) {
			User user = params[0];
			
			Base result = JSONHttpClient.createUser(user);
			// A positive user id is the only sign of success. Anything else becomes null for
			// onPostExecute.
			if(result != null && result.getUserid() > 0) {
				user.setUserid(result.getUserid());
			}
			else {
				user = null;
			}
			return user;
		}

		@Override
		protected void onPostExecute(User returnedUser) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Cleared before the result is handled, so the user can retry after an error.
			mAuthTask = null;

			if (returnedUser != null && returnedUser.getUserid() > 0) {
				//save user
				DatabaseHandler db = new DatabaseHandler(mContext);
				db.addUser(returnedUser);
				db.close();
				
				//goto firstpage
				Intent i = new Intent(RegisterActivity.this, DashboardActivity.class);
				// Opens the dashboard with the new user. The stored copy lets later sessions find
				// it in the database.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("user", returnedUser);
				startActivity(i);
				finish();
			} else {
				showError(getResources().getString(R.string.errorRegistrationDialogMessage));
			}
		}

		@Override
		protected void onCancelled() {
			setSupportProgressBarIndeterminateVisibility(false);
			mAuthTask = null;
		}
	}
}
