package com.aldatia.niceplaygcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Fired by the alarms set in AldaTiaGCMRegister; it shows the saved title and message as a
 * notification with id 1.
 */
public class ScheduledService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("NPGCM","onReceive");
		String title = intent.getStringExtra("title");
		 String msg = intent.getStringExtra("msg");
		 // The id extra defaults to 0 when it is absent and is used only for logging.
		 int id = intent.getIntExtra("id",0);
		 Calendar time = Calendar.getInstance();
		 long nowtime=System.currentTimeMillis();
		 time.setTimeInMillis(nowtime); 
		 Log.e("NPGCM","ID:"+id+" Now Time is "+time.getTime());
		 Log.e("NPGCM","ID:"+id+" Now MilliTime is "+nowtime);

		AldaTiaGcmListenerService.generateNotificationNew(context, 1, msg, title);
		
	}
	
}
