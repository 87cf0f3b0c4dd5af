/*
 * Receives the broadcasts delivered to it but does nothing; onReceive is empty, so no work or wake
 * lock is started.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BootCompletedReceiver extends WakefulBroadcastReceiver 
{
  	@Override
  	public void onReceive(Context context, Intent intent) 
  	{
  	}
}
