/*
 * Launcher screen. onCreate reads the stored user first, and when there is one it opens the
 * dashboard without building the form. Otherwise attemptLogin validates the email and password and
 * runs UserLoginTask with the company code. A successful answer is stored locally and opens
 * DashboardActivity, and this activity finishes. mAuthTask prevents a second request while one is
 * running.
 */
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
import se.renratec.taxi.model.User;

/**
 * The launcher: a user already stored goes straight to the dashboard, anyone else logs in here
 * or goes on to register.
 */
public class LoginActivity extends ActionBarActivity {

	/**
	 * Non-null while a login request is running; attemptLogin returns early then, and the task
	 * clears it when it ends or is cancelled.
	 */
	private UserLoginTask mAuthTask = null;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this comes first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		DatabaseHandler db = new DatabaseHandler(this);
		User storedUser = db.exists() ? db.getUser() : null;
		db.close();
		if (storedUser != null) {
			openDashboard(storedUser);
			// Returning here skips setContentView, so the form views stay null on this path.
			return;
		}

		setContentView(R.layout.activity_login);
		mEmailView = (EditText) findViewById(R.id.loginEmail);
		mPasswordView = (EditText) findViewById(R.id.loginPassword);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The custom login action, a hardware Enter (IME_NULL) and Done all submit the
				// form from the password field.
				if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears a spinner still showing when the user comes back to this screen.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void login(View view) {
		attemptLogin();
	}

	public void register(View view) {
		startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
	}

	/**
	 * Checks the form like the register screen does, then logs in in the background.
	 */
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}

		// Earlier errors are cleared so only the current ones show.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		User user = new User();
		user.setCode(((GlobalState) getApplicationContext()).getCode());
		user.setEmail(mEmailView.getText().toString());
		user.setPassword(mPasswordView.getText().toString());

		View focusView = null;
		// The password is checked before the email, so when both fail the focus ends on the email
		// field. For example, empty email and password mark both fields and focus the email.
		if (TextUtils.isEmpty(user.getPassword())) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
		}
		if (TextUtils.isEmpty(user.getEmail())) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
		} else if (!user.getEmail().contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else {
			mAuthTask = new UserLoginTask(this);
			mAuthTask.execute(user);
		}
	}

	private void openDashboard(User user) {
		Intent i = new Intent(LoginActivity.this, DashboardActivity.class);
		// With CLEAR_TOP and finish, Back from the dashboard does not return to the login form.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("user", user);
		startActivity(i);
		finish();
	}

	public void showError(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
		alert.setTitle(getResources().getString(R.string.errorLoginDialogTitle));
		alert.setMessage(msg);
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			// An empty listener: the button only dismisses the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Logs the user in; a user with a positive user id is stored and opens the dashboard.
	 */
	public class UserLoginTask extends AsyncTask<User, Void, User> {

		/**
		 * The activity, used to open the local database when the answer arrives.
		 */
		Context mContext = null;

		public UserLoginTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected User doInBackground(User... params) {
			return JSONHttpClient.loginUser(params[0]);
		}

		@Override
		protected void onPostExecute(User returnedUser) {
			setSupportProgressBarIndeterminateVisibility(false);
			mAuthTask = null;

			// A null answer (no response) and a user id of zero or less are both treated as a
			// failed login and show the same message.
			if (returnedUser != null && returnedUser.getUserid() > 0) {
				DatabaseHandler db = new DatabaseHandler(mContext);
				// Storing the user lets the next launch skip the form through getUser in onCreate.
				db.addUser(returnedUser);
				db.close();
				openDashboard(returnedUser);
			} else {
				showError(getResources().getString(R.string.errorLoginDialogMessage));
			}
		}

		@Override
		protected void onCancelled() {
			setSupportProgressBarIndeterminateVisibility(false);
			// Clearing the guard lets a new attempt start.
			mAuthTask = null;
		}
	}
}
