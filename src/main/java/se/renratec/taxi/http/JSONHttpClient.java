package se.renratec.taxi.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import se.renratec.taxi.model.Base;
import se.renratec.taxi.model.Code;
import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.KnownLocation;
import se.renratec.taxi.model.LocationResult;
import se.renratec.taxi.model.OrderLookupResult;
import se.renratec.taxi.model.OrderQuery;
import se.renratec.taxi.model.OrderResult;
import se.renratec.taxi.model.OrderWindowResult;
import se.renratec.taxi.model.PreviousOrder;
import se.renratec.taxi.model.Result;
import se.renratec.taxi.model.User;
import se.renratec.taxi.model.renratec.RenratecOrder;

/**
 * Utility class to assist in making web service requests and converting the JSON response
 * to POJOs
 */
public class JSONHttpClient {
    /**
     * Base URL of the web service; not final so it can be changed at runtime
     */
    public static String BASE_URL = "http://appservices.example:8083/Dintaxi_ny/appService.svc";
	
	public static String TIMEZONE = "Europe/Stockholm";

    /**
     * Service paths, appended to BASE_URL
     */
    public static String CREATE_USER_PATH = "/CreateUser/";
    public static String LOGIN_USER_PATH = "/LoginUser/";
    public static String KNOWN_LOCATIONS_PATH = "/GetKnownLocations/";
    public static String GET_FAVORITES_PATH = "/GetFavorites/";
    public static String DELETE_FAVORITE_PATH = "/DeleteFavorite/";
    public static String SAVE_FAVORITE_PATH = "/SetFavorites/";
    public static String CREATE_ORDER_PATH = "/PlaceOrder/";
    public static String CHECK_ORDER_WINDOW_PATH = "/CheckOrderWindow/";
    public static String LOOKUP_ORDER_PATH = "/LookupOrder/";
    public static String PREVIOUS_ORDER_PATH = "/PreviousOrders/";
    public static String CANCEL_ORDER_PATH = "/CancelOrder/";
    public static String GET_LOCATION_PATH = "/GetLocation/";

    private static int connectionTimeOutSec = 10;
    private static int socketTimeoutSec = 10;
    
    /**
     * Makes a JSON POST request with the given data object, and returns the response using the
     * specified type
     * 
     * @param uri
     *            the full uri of the service
     * @param data
     *            the request data object
     * @param type
     *            the type of object to return from the response
     * @param possibleStringResponse
     *            whether the service may answer with a plain string instead of JSON
     * @return a new object of the given type, containing the values of the response, or null on failure
     */
    public static <T> Object makeRequest(String uri, Object data, Type type,
            boolean possibleStringResponse) {
    	
        /*
         * Custom serializer formatting dates as "/Date(millis+zone)/", using the offset of the
         * service timezone
         */
    	JsonSerializer<Date> ser = new JsonSerializer<Date>() {
    		@Override
            public JsonElement serialize(Date src, Type typeOfSrc,
                        JsonSerializationContext context) 
            {
    			// Hämta in korrekt tid
                Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                Date timeNow = gmtCalendar.getTime();
                SimpleDateFormat format = new SimpleDateFormat("Z");
                TimeZone stockholm = TimeZone.getTimeZone(TIMEZONE);
                format.setTimeZone(stockholm);
                
                String zoneOffset = format.format(timeNow);
                
                return src == null ? null : new JsonPrimitive("/Date(" + getOriginalDateTime(src) + zoneOffset + ")/");
            }
        };
        
        JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT,
                    JsonDeserializationContext context) throws JsonParseException {
            	// Reads both plain millis and the "/Date(millis+zone)/" form that ser writes
            	return json == null ? null : new Date(Long.parseLong(json.getAsString().replaceAll("^/Date\\((-?\\d+).*$", "$1")));
            }
        };
        
        Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, ser)
                        .registerTypeAdapter(Date.class, deser)
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();

        String flat = gson.toJson(data);
        Log.d(JSONHttpClient.class.toString(), "Flat="+flat);
        HttpPost httpPost = new HttpPost(uri);
        StringBuilder builder = new StringBuilder();
        Object result = null;
        try {

            httpPost.setEntity(new StringEntity(flat, "UTF-8"));
            httpPost.setHeader("Accept", "application/json; charset=utf-8");
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            
            // Set the connection and socket timeouts
        	HttpParams httpParameters = httpClient.getParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeOutSec * 1000);
        	HttpConnectionParams.setSoTimeout(httpParameters, socketTimeoutSec * 1000);

            /* Execute the post request */
            HttpResponse response = httpClient.execute(httpPost);

            /* Get the http status code */
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                Log.e(JSONHttpClient.class.toString(), "Request failed with status code="
                        + statusCode);
                InputStream content = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                Log.e(JSONHttpClient.class.toString(), "Request failed with message="
                        + builder.toString());
                httpClient.getConnectionManager().shutdown();
                return result;
            }

            InputStream content = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));

            if (possibleStringResponse) {
                // The service may answer either with a JSON object or with a plain message
                // string. A plain string is wrapped in an OrderResult for the queried order.
                // Currently only the CancelOrder service is called this way.
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                if (builder.toString().contains("{")) {
                    result = gson.fromJson(builder.toString(), type);
                } else {
                    result = new OrderResult(((OrderQuery) data).getOrderid(), 1,
                            builder.toString());
                }
            } else {
                result = gson.fromJson(reader, type);
            }
            httpClient.getConnectionManager().shutdown();
        } catch (UnsupportedEncodingException e) {
            Log.e(JSONHttpClient.class.toString(), e.getMessage(), e);
        } catch (ClientProtocolException e) {
            Log.e(JSONHttpClient.class.toString(), e.getMessage(), e);
        } catch (IOException e) {
            Log.e(JSONHttpClient.class.toString(), e.getMessage(), e);
        }

        return result;
    }

    /**
     * Calls the create user service of the web service
     * 
     * @param user
     *            the user object to be created
     * @return the response object
     */
    public static Base createUser(User user) {
        return (Base) makeRequest(BASE_URL + CREATE_USER_PATH, user, new TypeToken<Base>() {
        }.getType(), false);
    }

    /**
     * Calls the login user service of the web service
     * 
     * @param user
     *            the user object to log in
     * @return the response object
     */
    public static User loginUser(User user) {
        return (User) makeRequest(BASE_URL + LOGIN_USER_PATH, user, new TypeToken<User>() {
        }.getType(), false);
    }

    /**
     * Calls the get known locations service of the web service
     * 
     * @param code
     *            the code object to be used as request body
     * @return the response object
     */
    @SuppressWarnings("unchecked")
    public static List<KnownLocation> getKnownLocations(Code code) {
        return (List<KnownLocation>) makeRequest(BASE_URL + KNOWN_LOCATIONS_PATH, code,
                new TypeToken<List<KnownLocation>>() {
                }.getType(), false);
    }

    /**
     * Calls the get user favorites service of the web service
     * 
     * @param user
     *            the user object to be used as request body
     * @return the response object
     */
    @SuppressWarnings("unchecked")
    public static List<Favorite> getFavorites(User user) {
        return (List<Favorite>) makeRequest(BASE_URL + GET_FAVORITES_PATH, user,
                new TypeToken<List<Favorite>>() {
                }.getType(), false);
    }

    /**
     * Calls the get user previous orders service of the web service
     * 
     * @param user
     *            the user object to be used as request body
     * @return the response object
     */
    @SuppressWarnings("unchecked")
    public static List<PreviousOrder> getPreviousOrders(User user) {
        return (List<PreviousOrder>) makeRequest(BASE_URL + PREVIOUS_ORDER_PATH, user,
                new TypeToken<List<PreviousOrder>>() {
                }.getType(), false);
    }

    /**
     * Calls the delete favorite service of the web service
     * 
     * @param favorite
     *            the favorite object to delete
     * @return the result
     */
    public static Result deleteFavorite(Favorite favorite) {
        return (Result) makeRequest(BASE_URL + DELETE_FAVORITE_PATH, favorite,
                new TypeToken<Result>() {
                }.getType(), false);
    }

    /**
     * Calls the save favorite service of the web service
     * 
     * @param favorite
     *            the favorite object to save on the web server
     * @return the result
     */
    public static Result saveFavorite(Favorite favorite) {
        return (Result) makeRequest(BASE_URL + SAVE_FAVORITE_PATH, favorite,
                new TypeToken<Result>() {
                }.getType(), false);
    }

    /**
     * Calls the check order window service of the web service
     * 
     * @param code
     *            the code object to be used as request body
     * @return the response object
     */
    public static OrderWindowResult checkOrderWindow(Code code) {
        return (OrderWindowResult) makeRequest(BASE_URL + CHECK_ORDER_WINDOW_PATH, code,
                new TypeToken<OrderWindowResult>() {
                }.getType(), false);
    }

    /**
     * Calls the create order service of the web service
     * 
     * @param order
     *            the order object to create on the server
     * @return the OrderResult object
     */
    public static OrderResult createOrder(RenratecOrder order) {
        return (OrderResult) makeRequest(BASE_URL + CREATE_ORDER_PATH, order, new TypeToken<OrderResult>() {
        }.getType(), false);
    }

    /**
     * Calls the lookup order service of the web service
     * 
     * @param orderQuery
     *            the object that holds the necessary information to look up the order
     * @return the object with the current state of the order
     */
    public static OrderLookupResult lookupOrder(OrderQuery orderQuery) {
        return (OrderLookupResult) makeRequest(BASE_URL + LOOKUP_ORDER_PATH, orderQuery,
                new TypeToken<OrderLookupResult>() {
                }.getType(), false);
    }

    /**
     * Calls the cancel order service of the web service
     * 
     * @param orderQuery
     *            the order query with the order id to cancel
     * @return the result; a plain string answer is wrapped with result code 1
     */
    public static OrderResult cancelOrder(OrderQuery orderQuery) {
        return (OrderResult) makeRequest(BASE_URL + CANCEL_ORDER_PATH, orderQuery,
                new TypeToken<OrderResult>() {
                }.getType(), true);
    }

    /**
     * Calls the get location poll service of the web service
     * 
     * @param orderQuery
     *            the order query used as request body
     * @return the result
     */
    public static LocationResult getLocation(OrderQuery orderQuery) {
        return (LocationResult) makeRequest(BASE_URL + GET_LOCATION_PATH, orderQuery,
                new TypeToken<LocationResult>() {
                }.getType(), false);
    }
    
    /**
     * Reinterprets the local wall-clock time of the given date (to the minute) in the service
     * timezone and returns its milliseconds
     */
    public static long getOriginalDateTime (Date dateTime)
    {
    	
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(dateTime);
    	
        Calendar orgCal = GregorianCalendar.getInstance();
        orgCal.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
        orgCal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        orgCal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        orgCal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        orgCal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        orgCal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        orgCal.set(Calendar.SECOND, 0);
        orgCal.set(Calendar.MILLISECOND, 0);
        
        return orgCal.getTimeInMillis();
    }
      
}
