/*
 * Reacts only to intents whose action equals WidgetRefreshScheduler.ACTION_REFRESH, handing the
 * redraw to refreshNow. Any other action is ignored.
 */
package cz.cybevex.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the inexact 06:30 alarm set by WidgetRefreshScheduler and redraws every widget.
 */
public class WidgetRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WidgetRefreshScheduler.ACTION_REFRESH.equals(intent.getAction())) {
            WidgetRefreshScheduler.refreshNow(context);
        }
    }
}
