/*
 * Tracks a taxi order in the background by polling its status, and turns status changes into
 * notifications, listener callbacks and database updates. onStartCommand takes the order from the
 * start intent's "order" extra or else the first stored order, and starts a TrackOrderTask only
 * when that order is in progress; otherwise the service stops itself. TrackOrderTask polls on a
 * worker thread and publishes confirmed, car-sent and position-available states to the main
 * thread. A car-sent state also starts a TaxiLocationTask that polls the taxi's coordinates. When
 * tracking ends, onPostExecute stores the final status, deletes stored orders for terminal
 * statuses and posts a last notification, while a bound client reaches the service through
 * MyBinder and registers a TaxiStatusChangeListener with setListener.
 */
package se.renratec.taxi.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;

import org.acra.ACRA;

import se.renratec.taxi.DateTimeDialog;
import se.renratec.taxi.GlobalState;
import se.renratec.taxi.MainActivity;
import se.renratec.taxi.db.DatabaseHandler;
import se.renratec.taxi.dintaxi.R;
import se.renratec.taxi.exception.TrackOrderException;
import se.renratec.taxi.http.JSONHttpClient;
import se.renratec.taxi.model.KnownLocation;
import se.renratec.taxi.model.LocationResult;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.OrderLookupResult;
import se.renratec.taxi.model.OrderQuery;

public class TaxiOrderStatusService extends Service
{
	private final IBinder mBinder = new MyBinder();
	/**
	 * Optional receiver of status, location and error updates; every caller checks it for null,
	 * and it is only called from task callbacks on the main thread.
	 */
	TaxiStatusChangeListener mListener;
	private boolean isBound = false;
	/**
	 * Non-null while a tracking task runs; both task end callbacks clear it, which lets a later
	 * onStartCommand start a new one.
	 */
	private TrackOrderTask trackOrderTask;
	private TaxiLocationTask taxiLocationTask;
	/**
	 * Vibration pattern for notifications: wait 500 ms, then vibrate 500 ms.
	 */
	private long[] pattern = new long[] { 500, 500 };
	/**
	 * Remember which status notifications were already posted, so repeated polls with the same
	 * status update the listener without notifying again; nothing shown resets them to false.
	 */
	private boolean publishedConfirmed = false, publishedCarSent = false, publishedPositionAvailable = false;
	/**
	 * The tracked order, shared by onStartCommand and the task callbacks; the callbacks change its
	 * status and external id in place.
	 */
	private Order order;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TaxiOrderStatusService.class.toString(), "onStartCommand");
		// The system passes a null intent when it recreates a sticky service, so this branch is
		// skipped on such restarts.
		if ((intent != null) && (intent.getExtras() != null))
		{
			order = (Order) intent.getExtras().getSerializable("order");
			if (order != null)
			{
				Log.d(TaxiOrderStatusService.class.toString(), "onStartCommand order from intent=" + order.toString());
			}
		}
		// The field keeps its value from an earlier start, so the database is read only when no
		// order is known after checking the intent.
		if (order == null)
		{
			DatabaseHandler db = new DatabaseHandler(this);
			if ((db.exists()) && (db.getOrderCount() > 0))
			{
				// Only the first stored order is tracked, and its code is replaced with the one
				// held in GlobalState.
				order = db.getAllOrders().get(0);
				order.setCode(((GlobalState) getApplicationContext()).getCode());
			}
			db.close();
			if (order != null)
			{
				Log.d(TaxiOrderStatusService.class.toString(), "onStartCommand order from db=" + order.toString());
			}
		}
		// START_STICKY has the system recreate the service after it is killed, and that restart
		// comes through the database path above.
		int start = START_STICKY;
		if ((order != null) && (order.isOrderInProgress()))
		{
			// Marks the order's present status as already notified, so a restart does not repeat
			// the notification for that status.
			updateNotificationSent(order);
			// A second start while tracking runs only replaces the order field; the running task
			// keeps the query it was started with.
			if (trackOrderTask == null)
			{
				Log.d(TaxiOrderStatusService.class.toString(), "Start new taxiorderTask");
				trackOrderTask = new TrackOrderTask(this);
				GlobalState.executeAsyncTask(trackOrderTask, new OrderQuery[] { new OrderQuery(order.getCode(), order.getOrderId().intValue()) });
			}
		}
		else
		{
			order = null;
			start = START_NOT_STICKY;
			stopSelf();
		}
		return start;
	}

	/** Marks the notifications for the order's current status as already shown. */
	private void updateNotificationSent(Order order)
	{
		// Any status other than these three leaves all flags unchanged.
		switch (order.getOrderStatus())
		{
			case Order.ORDER_STATUS_CONFIRMED:
				publishedConfirmed = true;
				break;
			case Order.ORDER_STATUS_CAR_SENT:
				publishedCarSent = true;
				break;
			case Order.ORDER_STATUS_POSITION_AVAILABLE:
				publishedPositionAvailable = true;
				break;
		}

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TaxiOrderStatusService.class.toString(), "onBind");
		isBound = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log.d(TaxiOrderStatusService.class.toString(), "onRebind");
		isBound = true;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(TaxiOrderStatusService.class.toString(), "onUnbind");
		isBound = false;
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	public void setListener(TaxiStatusChangeListener listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onDestroy()
	{
		Log.d(TaxiOrderStatusService.class.toString(), "onDestroy");
		if (trackOrderTask != null)
		{
			// Cancelling with interruption wakes the worker from its sleep, which ends the polling
			// loop; onCancelled then runs instead of onPostExecute.
			trackOrderTask.cancel(true);
			trackOrderTask = null;
		}
		cancelNotification();
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent intent)
	{
		Log.d(TaxiOrderStatusService.class.toString(), "stopService");
		return super.stopService(intent);
	}

	public class MyBinder extends Binder
	{
		public TaxiOrderStatusService getService()
		{
			return TaxiOrderStatusService.this;
		}
	}

	/**
	 * Every notification uses id 0, so each one replaces the previous one and cancelNotification
	 * removes whichever is showing. Tapping it opens MainActivity with the current order, and
	 * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the extra is up to date.
	 */
	private void notifyTaxiStatus(String contentTitle, String contentText)
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("order", order);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setSmallIcon(R.drawable.ic_taxi_notification);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        n.setLargeIcon(bm)
        	.setVibrate(pattern)
        	.setAutoCancel(true)
        	.setContentIntent(pIntent);
        notificationManager.notify(0, n.build());
	}
	
	private void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	private class TrackOrderTask extends AsyncTask<OrderQuery, OrderLookupResult, Object>
	{
		/**
		 * Loop flag for doInBackground, cleared by terminal statuses, interrupted sleeps and
		 * cancellation.
		 */
		boolean active = true;
		Context mContext;
		/**
		 * Opened in the constructor and closed in whichever end callback runs.
		 */
		DatabaseHandler db;

		public TrackOrderTask(Context context)
		{
			mContext = context;
			db = new DatabaseHandler(context);
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Object doInBackground(OrderQuery... params)
		{
			OrderQuery orderQuery = params[0];
			OrderLookupResult orderLookupResult = null;
			Object result = null;
			// Start time of polling, used for the timeout while the order stays received.
			long time = System.currentTimeMillis();
			try
			{
				while (!isCancelled() && active)
				{
					// One lookup per pass. The pause after it depends on the status: 10 s for
					// confirmed, car sent, received or a null lookup, and 15 s for position
					// available; terminal statuses end the loop without a pause.
					orderLookupResult = JSONHttpClient.lookupOrder(orderQuery);
					if (orderLookupResult != null)
					{
						Log.d(TrackOrderTask.class.toString(), "OrderLookup:" + orderLookupResult.toString());
						switch (orderLookupResult.getLatestOrderValue())
						{
							// Terminal statuses are not published; the loop ends and the result
							// reaches onPostExecute.
							case Order.ORDER_STATUS_MOVED_TO_HISTORY:
								active = false;
								break;
							case Order.ORDER_STATUS_CONFIRMED:
								publishProgress(orderLookupResult);
								try
								{
									Thread.sleep(10000);
								} catch (InterruptedException e)
								{
									active = false;
									e.printStackTrace();
								}
								break;
							case Order.ORDER_STATUS_CAR_SENT:
								publishProgress(orderLookupResult);
								try
								{
									Thread.sleep(10000);
								} catch (InterruptedException e)
								{
									active = false;
									e.printStackTrace();
								}
								break;
							case Order.ORDER_STATUS_RECEIVED:
								// Give up with a timeout status after two minutes without confirmation
								if ((System.currentTimeMillis() - time) > (120000))
								{
									// ORDER_STATUS_TIMEOUT marks the timeout for onPostExecute.
									// With 10 s sleeps, polls run at 0, 10, …, 130 s, so the 14th
									// poll is the first past 120 s.
									orderLookupResult.setLatestOrderValue(Order.ORDER_STATUS_TIMEOUT);
									active = false;
									break;
								}
								try
								{
									Thread.sleep(10000);
								} catch (InterruptedException e)
								{
									active = false;
									e.printStackTrace();
								}
								break;
							case Order.ORDER_STATUS_POSITION_AVAILABLE:
								publishProgress(orderLookupResult);
								try
								{
									Thread.sleep(15000);
								} catch (InterruptedException e)
								{
									active = false;
									e.printStackTrace();
								}
								break;
							case Order.ORDER_STATUS_REJECTED:
								active = false;
								break;
							case Order.ORDER_STATUS_CANCELLED:
								active = false;
								break ;
							case Order.ORDER_STATUS_COMPLETED:
								active = false;
								break;
							// An unknown status ends tracking; onPostExecute shows the exception's
							// message as an error.
							default :
								active = false;
								return new TrackOrderException("Unknown Order status");
						}
					} else
					{
						// A null lookup is reported silently to ACRA and retried after 10 s,
						// without ending the loop.
						Log.e(TrackOrderTask.class.toString(), "LookupOrder returned null");
						ACRA.getErrorReporter().handleSilentException(new Exception("LookupOrder returned null"));
						try
						{
							Thread.sleep(10000);
						} catch (InterruptedException e)
						{
							active = false;
							e.printStackTrace();
						}
					}
				}
				// After a terminal status this is that final lookup, or the result with the
				// timeout status set above.
				result = orderLookupResult;
			} catch (Exception e)
			{
				Log.e(TrackOrderTask.class.toString(), "Track order error", e);
				ACRA.getErrorReporter().handleException(e);
				// Any exception from polling becomes a TrackOrderException with a localized
				// message, not a lookup result.
				result = new TrackOrderException(getResources().getString(R.string.trackingError));
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(OrderLookupResult... progress)
		{
			OrderLookupResult result = progress[0];
			order.setOrderStatus(result.getLatestOrderValue());
			// A null or "0" external number leaves the stored external id as it is.
			if ((result.getExternalOrderNo() != null) && (!result.getExternalOrderNo().equals("0")))
			{
				order.setExternalOrderId(result.getExternalOrderNo());
			}
			
			String orderNrLabel = getResources().getString(R.string.orderNrLabel, order.getExternalOrderId());
			switch (result.getLatestOrderValue())
			{
				case Order.ORDER_STATUS_CONFIRMED:
					// Orders that are not for now show the later pickup time, formatted with
					// DateTimeDialog.DATETIME_FORMAT.
					if (order.isNow())
					{
						if (!publishedConfirmed)
						{
							notifyTaxiStatus(getResources().getString(R.string.waitingNotificationSubject), getResources().getString(R.string.waitingNotificationMessage));

						}
						// The listener is updated on every poll, even when the notification is not
						// repeated.
						if (mListener != null)
						{
							mListener.onTaxiStatusUpdate(orderNrLabel, getResources().getString(R.string.waiting));
						}
					} else
					{
						SimpleDateFormat format = new SimpleDateFormat(DateTimeDialog.DATETIME_FORMAT);
						if (!publishedConfirmed)
						{
							notifyTaxiStatus(getResources().getString(R.string.waitingNotificationSubject), getResources().getString(R.string.waitingForLaterNotificationMessage, format.format(order.getLaterTime())));
						}
						if (mListener != null)
						{
							mListener.onTaxiStatusUpdate(orderNrLabel, getResources().getString(R.string.waitingForLater, format.format(order.getLaterTime())));
						}
					}
					publishedConfirmed = true;
					break;
				case Order.ORDER_STATUS_CAR_SENT:
					if (!publishedCarSent)
					{
						notifyTaxiStatus(getResources().getString(R.string.taxiOnRoute), "");
					}
					if (mListener != null)
					{
						mListener.onTaxiStatusUpdate(orderNrLabel, getResources().getString(R.string.taxiOnRoute));
					}
					publishedCarSent = true;
					// Called on every car-sent poll, but startTaxiLocationTask starts only one
					// location task.
					startTaxiLocationTask();
					break;
				case Order.ORDER_STATUS_POSITION_AVAILABLE:
					if (!publishedPositionAvailable)
					{
						notifyTaxiStatus(getResources().getString(R.string.taxiOnRoute), getResources().getString(R.string.taxiOnRoutePositionAvailable));
					}
					if (mListener != null)
					{
						mListener.onTaxiStatusUpdate(orderNrLabel, getResources().getString(R.string.taxiOnRoute));
					}
					publishedPositionAvailable = true;
					break;
			}
			// Saves status and external id after each published update, so a restart sees the
			// latest state.
			db.updateOrderStatusAndExternalId(order);
		}

		@Override
		protected void onCancelled(Object result)
		{
			Log.d(TrackOrderTask.class.toString(), "TrackOrderTask cancelled");
			active = false;
			cancelTaxiLocationTask();
			if (db != null)
			{
				db.close();
			}
			trackOrderTask = null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Log.d(TrackOrderTask.class.toString(), "result:" + result);
			// Location polling stops however tracking ends.
			cancelTaxiLocationTask();
			if (result instanceof OrderLookupResult)
			{
				OrderLookupResult orderLookupResult = (OrderLookupResult) result;
				order.setOrderStatus(orderLookupResult.getLatestOrderValue());
				if ((orderLookupResult.getExternalOrderNo() != null) && (!orderLookupResult.getExternalOrderNo().equals("0")))
				{
					order.setExternalOrderId(orderLookupResult.getExternalOrderNo());
				}
				db.updateOrderStatusAndExternalId(order);
				if (mListener != null)
				{
					mListener.onTaxiStatusFinished(orderLookupResult.getLatestOrderValue());
				}
				// Deleting the stored orders means a later start finds an order count of 0, leaves
				// the order null and stops the service.
				switch (orderLookupResult.getLatestOrderValue())
				{
					case Order.ORDER_STATUS_TIMEOUT:
						db.deleteAllOrders();
						notifyTaxiStatus(getResources().getString(R.string.orderTimeout), getResources().getString(R.string.orderTimeoutMessage));
						break;
					case Order.ORDER_STATUS_MOVED_TO_HISTORY:
						db.deleteAllOrders();
						notifyTaxiStatus(getResources().getString(R.string.orderCompleted), getResources().getString(R.string.orderCompletedMessage));
						break;
					case Order.ORDER_STATUS_CANCELLED:
						db.deleteAllOrders();
						notifyTaxiStatus(getResources().getString(R.string.orderCancelled), "");
						break;
					case Order.ORDER_STATUS_COMPLETED:
						db.deleteAllOrders();
						notifyTaxiStatus(getResources().getString(R.string.orderCompleted), getResources().getString(R.string.orderCompletedMessage));
						break;
					case Order.ORDER_STATUS_REJECTED:
						db.deleteAllOrders();
						notifyTaxiStatus(getResources().getString(R.string.orderRejected), "");
						break;
				}

			}
			else
			{
				// Any other result is the exception object returned by doInBackground.
				Exception e = (Exception)result;
				notifyTaxiStatus(e.getMessage(), "");
				if (mListener != null)
				{
					mListener.onError(e.getMessage());
				}
			}
			if (db != null)
			{
				db.close();
			}
			// The service is not stopped here; clearing the field lets a later onStartCommand
			// start tracking again.
			trackOrderTask = null;
		}
	}
	
	/**
	 * Runs at most one location task; a call while one is running does nothing.
	 */
	public void startTaxiLocationTask()
	{
		if (taxiLocationTask == null)
		{
			taxiLocationTask = new TaxiLocationTask(this);
			GlobalState.executeAsyncTask(taxiLocationTask, new OrderQuery[] { new OrderQuery(order.getCode(), order.getOrderId().intValue()) });
		}
	}
	
	/**
	 * Cancelling interrupts the location task's sleep, ending its loop; with no task running this
	 * only keeps the field null.
	 */
	public void cancelTaxiLocationTask()
	{
		if (taxiLocationTask != null)
		{
			taxiLocationTask.cancel(true);
		}
		taxiLocationTask = null;
	}


	/**
	 * Polls the taxi's position every 10 s until cancelled or interrupted, publishing each usable
	 * position to the listener. Exceptions are only logged and end the loop, and the task returns
	 * no result.
	 */
	private class TaxiLocationTask extends AsyncTask<OrderQuery, LocationResult, Object>
	{
		boolean active = true;
		Context mContext;

		public TaxiLocationTask(Context context)
		{
			mContext = context;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Object doInBackground(OrderQuery... params)
		{
			OrderQuery orderQuery = params[0];
			try
			{
				while (!isCancelled() && active)
				{
					LocationResult locationResult = JSONHttpClient.getLocation(orderQuery);
					// Results with a latitude or longitude of zero or less are dropped, but the 10
					// s pause still follows.
					if ((locationResult != null) && (locationResult.getLatitude() > 0) && (locationResult.getLongitude() > 0))
					{
						Log.d(TaxiLocationTask.class.toString(), "getLocation:" + locationResult.toString());
						publishProgress(locationResult);
					}
					try
					{
						Thread.sleep(10000);
					} catch (InterruptedException e)
					{
						active = false;
						e.printStackTrace();
					}
				}
			} catch (Exception e)
			{
				Log.d(TaxiLocationTask.class.toString(), "Exception in TaxiLocationTask", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(LocationResult... progress)
		{
			if (mListener != null)
			{
				// KnownLocation is built with longitude first, then latitude.
				mListener.onTaxiLocationUpdate(new KnownLocation(progress[0].getLongitude(), progress[0].getLatitude()));
			}
		}

		@Override
		protected void onCancelled(Object result)
		{
			Log.d(TaxiLocationTask.class.toString(), "TaxiLocationTask cancelled");
			active = false;
		}

		@Override
		protected void onPostExecute(Object result)
		{
		}
	}
	


	/**
	 * Callbacks arrive on the main thread, since they are made only from onProgressUpdate and
	 * onPostExecute.
	 */
	public interface TaxiStatusChangeListener
	{
		/**
		 * orderNr is the formatted order number label, and status is localized text.
		 */
		public void onTaxiStatusUpdate(String orderNr, String status);
		/**
		 * status is the raw status constant from the final lookup, such as the timeout or
		 * cancelled value.
		 */
		public void onTaxiStatusFinished(int status);
		public void onError(String error);
		public void onTaxiLocationUpdate(KnownLocation location);
	}

}
