/*
 * Starts TaxiOrderStatusService on every broadcast received, ignoring the intent's action.
 */
package se.renratec.taxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootService extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(BootService.class.toString(), "Trying to start TaxiOrderStatusService");
		// No "order" extra is set, so the service loads its order from the database.
		Intent serviceIntent = new Intent(context, TaxiOrderStatusService.class);
		context.startService(serviceIntent);
	}

}
