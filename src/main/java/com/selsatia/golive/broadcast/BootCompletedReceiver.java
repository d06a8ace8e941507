package com.selsatia.golive.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.selsatia.golive.service.RestoreEpgRemindersService;

/**
 * The alarms of stored reminders are lost at reboot, so once the device has booted this starts
 * RestoreEpgRemindersService to set them again; from Android O as a foreground service.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, RestoreEpgRemindersService.class));
    }
}
