/*
 * Fetches address suggestions for the typed text on a background thread and merges them with the
 * app's stored known locations into the dropdown of an AutoCompleteTextView. doInBackground builds
 * a request URL from the default locale, the optional device location and the input, then reads
 * the JSON reply and turns each prediction with two or three terms into a GooglePlacesLocation.
 * onPostExecute runs on the UI thread. It lists these places before the known locations, gives the
 * list to the view's SearchAdapter, filters it again by the current text and shows the dropdown.
 */
package se.renratec.taxi.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.renratec.taxi.GlobalState;
import se.renratec.taxi.adapter.SearchAdapter;
import se.renratec.taxi.model.GooglePlacesLocation;
import se.renratec.taxi.model.KnownLocation;

public class GetPlacesTask extends AsyncTask<String, Void, ArrayList<GooglePlacesLocation>> {

    /**
     * URL of the Places autocomplete service; not final so it can be changed at runtime
     */
    public static String PLACES_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    private Context context;
    private Location location;
    private final String KEY = "YOUR_API_KEY";
    private final long RADIUS = 100000; //100km

    private final String sv_SE = "sv_SE";
    private final String nb_NO = "nb_NO";
    private final String en_US = "en_US";

    private final String SV = "sv";
    private final String NO = "no";
    private final String EN = "en";

    private AutoCompleteTextView autoCompleteTextView;

    public GetPlacesTask(Context context, Location location, AutoCompleteTextView autoCompleteTextView) {
        this.context = context;
        this.location = location;
        this.autoCompleteTextView = autoCompleteTextView;
    }

    @Override
    protected ArrayList<GooglePlacesLocation> doInBackground(String... params) {
        // Only sv_SE, nb_NO and en_US map to their own language code; any other locale, such as
        // de_DE, falls back to Swedish "sv".
        String locale = Locale.getDefault().toString();
        if(sv_SE.equals(locale)) locale = SV;
        else if(nb_NO.equals(locale)) locale = NO;
        else if(en_US.equals(locale)) locale = EN;
        else locale = SV;
        Log.d(GetPlacesTask.class.toString(), "Locale="+locale);
        // The task must be executed with the search text as its first argument, or this throws
        // ArrayIndexOutOfBoundsException.
        String s = params[0];
        ArrayList<String> predictionsArr = new ArrayList<>();
        ArrayList<GooglePlacesLocation> locations = new ArrayList<>();
        // On a network or JSON failure the error is only logged, and the locations parsed before
        // the failure are still returned, so the result is never null.
        try {
            String url = PLACES_URL + "?" +
                    "input=" + URLEncoder.encode(s, "UTF-8")
                    + "&types=geocode&language=" +locale + "&sensor=true";
            // With a known position the request carries its latitude, longitude and the 100 km
            // radius; without one these parameters are omitted.
            if(location != null)
                url += "&location="+location.getLatitude()+","+location.getLongitude()+"&radius="+RADIUS;
            url += "&key=" + KEY;

            // the API key is masked in the log
            Log.d(GetPlacesTask.class.toString(), "URL : " + url.replace(KEY, "***"));

            URL googlePlaces = new URL(url);
            URLConnection tc = googlePlaces.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    tc.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            Log.d(GetPlacesTask.class.toString(), "Data:" + sb.toString());

            JSONObject predictions = new JSONObject(sb.toString());

            JSONArray ja = new JSONArray(predictions.getString("predictions"));
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = (JSONObject) ja.get(i);

                // A prediction with three terms gives address from the first term and city from
                // the second, and the third is ignored; with two terms the first becomes the city.
                // For example, [street, town, country] gives address=street and city=town.
                // Predictions with any other term count add no location.
                JSONArray terms = new JSONArray(jo.getString("terms"));


                if(terms.length()==3) {
                    GooglePlacesLocation loc = new GooglePlacesLocation();
                    loc.setAddress(((JSONObject)terms.get(0)).getString("value"));
                    loc.setCity(((JSONObject)terms.get(1)).getString("value"));
                    locations.add(loc);
                }
                if(terms.length()==2) {
                    GooglePlacesLocation loc = new GooglePlacesLocation();
                    loc.setCity(((JSONObject)terms.get(0)).getString("value"));
                    locations.add(loc);
                }


                // These descriptions are used only for the debug log after the loop.
                predictionsArr.add(jo.getString("description"));
            }


        } catch (IOException e) {
            Log.e(GetPlacesTask.class.toString(), "GetPlaces : doInBackground", e);
        } catch (JSONException e) {
            Log.e(GetPlacesTask.class.toString(), "GetPlaces : doInBackground", e);
        }

        for (String place : predictionsArr) {
            Log.d(GetPlacesTask.class.toString(), "Place : " + place);
        }
        return locations;
    }

    @Override
    protected void onPostExecute(ArrayList<GooglePlacesLocation> places){
        for(KnownLocation location : places){
            Log.d(GetPlacesTask.class.toString(), "GooglePlacesLocation :" + places.toString());
        }
        Log.d(GetPlacesTask.class.toString(), "onPostExecute : " + places.size());
        // Requires the application context to be a GlobalState, or this cast throws
        // ClassCastException.
        List<KnownLocation> locations = ((GlobalState) context.getApplicationContext()).getKnownLocations();
        List<KnownLocation> suggestions = new ArrayList<>();
        // Google results go first, so they appear above the stored known locations in the
        // dropdown.
        suggestions.addAll(places);
        Log.d(GetPlacesTask.class.toString(), "places : " + places.size());
        suggestions.addAll(locations);
        Log.d(GetPlacesTask.class.toString(), "locations : "+locations.size());
        ((SearchAdapter) autoCompleteTextView.getAdapter()).setItems(suggestions);
        ((SearchAdapter) autoCompleteTextView.getAdapter()).getFilter().filter(autoCompleteTextView.getText().toString());
        autoCompleteTextView.showDropDown();
        autoCompleteTextView.bringToFront();

    }
}
