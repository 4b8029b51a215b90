/*
 * Drives the login and registration screens under Robolectric against the local services the base
 * class starts. The tests check field validation, error dialogs, and which activity each button
 * leads to. Tests that need an existing account call loggedInUser and then empty the local user
 * table. The account then exists only on the service, so login and registration must ask it.
 */
package se.renratec.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.model.User;

public class AccountTest extends AppTestBase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when the field shows no error, which the tests use to show that a field passed
	 * validation.
	 */
	private static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/**
	 * Opens the register screen with the intent the login screen's link actually started, rather
	 * than a new one. Phone and password always get the same fixed values.
	 */
	private RegisterActivity fillRegisterForm(String name, String email) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registerLink).performClick();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, nextStarted()).setup().get();
		type(register, R.id.registerName, name);
		type(register, R.id.registerEmail, email);
		type(register, R.id.registerPhone, "0701234567");
		type(register, R.id.registerPassword, "secret");
		return register;
	}

	@Test
	public void newUserRegistersAndTheNextStartGoesStraightToTheDashboard() throws Exception {
		fillRegisterForm("Anna Berg", "anna@example.se").findViewById(R.id.registerButton).performClick();

		// Registration finishes on a background thread, so the test waits for the started intent
		// instead of reading it at once.
		Intent toDashboard = nextStarted();
		assertEquals(DashboardActivity.class.getName(), toDashboard.getComponent().getClassName());
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard).setup().get();
		assertEquals("anna@example.se", ((TextView) dashboard.findViewById(R.id.loggedInUser)).getText().toString());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals("anna@example.se", ((User) nextStarted().getSerializableExtra("user")).getEmail());
	}

	@Test
	public void registerFormRefusesEmptyFieldsBadEmailAndATakenEmail() throws Exception {
		// This first click fails on client checks alone: the empty name and the email without an @
		// are flagged, while the filled phone field shows no error.
		RegisterActivity register = fillRegisterForm("", "anna.example.se");
		register.findViewById(R.id.registerButton).performClick();
		assertEquals(register.getString(R.string.error_field_required), error(register, R.id.registerName));
		assertEquals(register.getString(R.string.error_invalid_email), error(register, R.id.registerEmail));
		assertNull(error(register, R.id.registerPhone));

		// The account is created on the service and removed locally, so the second attempt passes
		// the client checks and is refused by the service. The email typed with upper-case letters
		// still counts as taken.
		loggedInUser();
		new DatabaseHandler(register).deleteAllUsers();
		type(register, R.id.registerName, "Anna Berg");
		type(register, R.id.registerEmail, "ANNA@example.se");
		register.findViewById(R.id.registerButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(register.getString(R.string.errorRegistrationDialogMessage), shadowOf(dialog).getMessage());
		// A refused registration must not start any activity.
		assertNull(shadowOf(register.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void loginChecksThePasswordAndRegisterLeadsBackToLogin() throws Exception {
		loggedInUser();
		new DatabaseHandler(getApplication()).deleteAllUsers();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty form flags the email field as required before any request is made.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.loginEmail));
		type(login, R.id.loginEmail, "anna@example.se");
		type(login, R.id.loginPassword, "wrong");
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.errorLoginDialogMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// With the right password, the dashboard receives the user fetched from the service, and
		// the local user table holds the account again.
		type(login, R.id.loginPassword, "secret");
		login.findViewById(R.id.loginButton).performClick();
		Intent toDashboard = nextStarted();
		assertEquals(DashboardActivity.class.getName(), toDashboard.getComponent().getClassName());
		assertEquals("Anna Berg", ((User) toDashboard.getSerializableExtra("user")).getName());
		assertEquals("anna@example.se", new DatabaseHandler(login).getUser().getEmail());

		// The register screen's login link must start the login screen and finish itself, so
		// pressing back does not return to registration.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.loginLink).performClick();
		Intent back = nextStarted();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(register.isFinishing());
	}

	private static android.app.Application getApplication() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
