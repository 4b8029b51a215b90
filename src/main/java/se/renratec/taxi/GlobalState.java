package se.renratec.taxi;

import android.app.Application;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.Code;
import se.renratec.taxi.model.KnownLocation;

/**
 * The application: starts the error reporter and holds the company code and the known locations.
 * No report address is configured, so ACRA collects reports but sends them nowhere.
 */
@ReportsCrashes(formKey = "")
public class GlobalState extends Application {

	private List<KnownLocation> knownLocations;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}

	public String getCode() {
		return getString(R.string.code);
	}

	/**
	 * Returns the known locations of the company. The first call starts loading them, so the list
	 * is empty until the server has answered; a failed load is tried again on the next call.
	 */
	public List<KnownLocation> getKnownLocations() {
		if (knownLocations == null) {
			knownLocations = new ArrayList<KnownLocation>();
			executeAsyncTask(new GetKnownLocationsTask(), new Code(getCode()));
		}
		return knownLocations;
	}

	/**
	 * Runs the task on the thread pool, so long polling tasks do not hold up the others.
	 */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	private class GetKnownLocationsTask extends AsyncTask<Code, Void, List<KnownLocation>> {

		@Override
		protected List<KnownLocation> doInBackground(Code... params) {
			return JSONHttpClient.getKnownLocations(params[0]);
		}

		@Override
		protected void onPostExecute(List<KnownLocation> result) {
			if (result != null) {
				knownLocations.addAll(result);
			} else {
				knownLocations = null;
			}
		}
	}
}
