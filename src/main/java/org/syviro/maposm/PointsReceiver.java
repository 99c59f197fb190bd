/*
 * Relays a track export broadcast: for the action org.syviro.jogginggps.EXPORT it starts
 * MainActivity with action org.syviro.maposm.EXPORT_POINTS, copying the latitude and longitude
 * arrays unchanged.
 */
package org.syviro.maposm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PointsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("test", "receive");
		// Test si l'intent recu comporte la liste des points : way des sentiers
        if (intent.getAction().equals("org.syviro.jogginggps.EXPORT")) {
        	

            Intent intentSend = new Intent(context, MainActivity.class);
			intentSend.setAction("org.syviro.maposm.EXPORT_POINTS");
			// Needed because a receiver's context is not an activity.
			intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentSend.putExtra("listLatitudes", intent.getDoubleArrayExtra("listLatitudes"));
			intentSend.putExtra("listLongitudes", intent.getDoubleArrayExtra("listLongitudes"));
			context.startActivity(intentSend);
        } 
	}
}
