package tj.fsociety.zk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the play and next buttons of PlanA's notification and hands them to the running PlanA.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlanA planA = (PlanA) AdConfig.activity;
        if ("tj.fsociety.zk.ACTION_PLAY".equals(intent.getAction()))
            planA.PlayClick(null);
        else
            planA.NextClick(null);
    }
}
