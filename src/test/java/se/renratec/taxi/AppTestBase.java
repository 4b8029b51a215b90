package se.renratec.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.User;
import se.renratec.taxi.stub.AppServiceStandIn;
import se.renratec.taxi.stub.PlacesStandIn;
import se.renratec.taxi.task.GetPlacesTask;

/**
 * Runs each test against fresh stand-ins on 127.0.0.1, with the app pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AppServiceStandIn appService;
	protected PlacesStandIn places;

	@Before
	public void startStandIns() throws Exception {
		appService = new AppServiceStandIn();
		places = new PlacesStandIn();
		JSONHttpClient.BASE_URL = appService.start();
		GetPlacesTask.PLACES_URL = places.start();
	}

	@After
	public void stopStandIns() {
		appService.stop();
		places.stop();
	}

	/** Background tasks run on real threads: idles the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity the app started, once it has started one. */
	protected static Intent nextStarted() throws InterruptedException {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A user registered on the stand-in and stored, as after registration. */
	protected static User loggedInUser() {
		User user = new User("TAXI01", 0);
		user.setName("Anna Berg");
		user.setEmail("anna@example.se");
		user.setPhoneNumber("0701234567");
		user.setPassword("secret");
		user.setUserid(JSONHttpClient.createUser(user).getUserid());
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addUser(user);
		db.close();
		return user;
	}
}
