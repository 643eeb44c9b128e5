/*
 * Broadcast receiver that starts ActivatePush through the application context. On SDK levels above
 * Honeycomb it always does so; on older levels it does so only when the intent data's
 * scheme-specific part equals this package name.
 */
package agency.aic.wpapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AfterUpgrade extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                || context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {

            Intent pushIntent = new Intent(context, ActivatePush.class);
            context.getApplicationContext().startService(pushIntent);

        }

    }
}
