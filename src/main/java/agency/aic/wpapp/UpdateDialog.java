/*
 * Offers a restart once an update has been flagged. It appears only in demo mode (empty site
 * string) and only when "needupdate" is "1", a flag ApiClient raises from a server version header.
 * Refresh clears the flag and restarts StartActivity without animation. Later leaves the flag set,
 * so the dialog shows again on the next call.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import appcfeenergiescom.wpapp.R;

public class UpdateDialog {
    private final Activity activity;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    public void showUpdateDialog() {
        // Don't display if site is setup
        if (!activity.getString(R.string.site).equals("")) return;
        // Only display when an update has been flagged
        if (!new PreferenceStore(activity).loadString("needupdate").equals("1")) return;
        (new AlertDialog.Builder(activity)).setPositiveButton(activity.getString(R.string.refresh), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                new PreferenceStore(activity).saveString("needupdate", "0");
                Intent intent = new Intent(activity, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces the flags added on the line above; CLEAR_TOP is kept alongside
                // NO_ANIMATION.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }).setNeutralButton(activity.getString(R.string.plustard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setTitle(activity.getString(R.string.update)).show();
    }
}
