/*
 * Turns push messages into notifications on an IntentService worker thread. onHandleIntent drops
 * messages whose categories are all excluded by the user, requires seven payload fields and a
 * regular message type, then calls showNotification. showNotification picks the target screen from
 * the id, uses a big picture when an image loads and big text otherwise, and applies the stored
 * vibration and ringtone choices. It adds a share action for links and posts. The wakeful
 * receiver's hold is released at the end of every intent.
 */
package agency.aic.wpapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * The name passed to the superclass labels the worker thread that runs onHandleIntent.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void showNotification(Context ctx, String url, String id, String title, String info, String msg, String image, String color) {

        Bitmap remote_picture = null;

        // An empty image field or a single space means no picture; the fetched bitmap, if not
        // null, decides the big picture layout below.
        if (!image.equals("") && !image.equals(" ")) {
            ImageLoader imageLoader = new ImageLoader(ctx);
            remote_picture = imageLoader.fetchBitmap(image);
        }

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        boolean share = false;

        // "-1" opens SecretActivity with the title and text, and "0" opens it with no extras. An
        // id starting with "http" opens FormActivity as a permalink, and any other id is treated
        // as a post for ReadPostActivity. Only the last two get a share action.
        if (id.equals("-1")) {
            intent = new Intent(ctx, SecretActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("texte", msg);

        } else if (id.equals("0")) {
            intent = new Intent(ctx, SecretActivity.class);

        } else if (id.startsWith("http")) {
            intent = new Intent(ctx, FormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("permalink", id);
            share = true;
        } else {
            intent = new Intent(ctx, ReadPostActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ID", id);
            intent.putExtra("preloadTitre", title);
            intent.putExtra("preloadImage", image);
            intent.putExtra("isIntent", "1");
            share = true;
        }


        // The current time as request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.icon_notif;

        } else {
            icon = R.mipmap.ic_launcher;
        }

        NotificationCompat.Builder builder;

        SharedPreferences sh = ctx.getSharedPreferences("vibreur", MODE_PRIVATE);

        // With vibration on, the pattern waits 20 ms and then vibrates for 500 ms; the default
        // preference value of 0 switches to the all-zero pattern.
        long[] noVibration = {0, 0, 0, 0, 0};
        long[] vibrreur = {20, 500, 0, 0, 0};
        if (sh.getInt("vibreur", 0) == 0) {
            vibrreur = noVibration;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences spreferences = ctx.getSharedPreferences("sonnerie", MODE_PRIVATE);
        // The stored ringtone URI is used when present, and the system default notification sound
        // otherwise.
        Uri uri = Uri.parse(spreferences.getString("sonnerie", defaultSoundUri.toString()));

        // An empty or unknown colour leaves the notification in the system's default colour.
        int notificationColor = NotificationCompat.COLOR_DEFAULT;
        try {
            notificationColor = Color.parseColor(color);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (remote_picture != null) {

            builder = new NotificationCompat.Builder(ctx)
                    .setLargeIcon(remote_picture)
                    .setVibrate(vibrreur)
                    .setSound(uri)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setGroup(ctx.getString(R.string.app_uri))
                    .setContentTitle(title)
                    .setContentText(info)
                    .setColor(notificationColor)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remote_picture).setSummaryText(info));

        } else {

            builder = new NotificationCompat.Builder(ctx)
                    .setVibrate(vibrreur)
                    .setSound(uri)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setGroup(ctx.getString(R.string.app_uri))
                    .setContentTitle(title)
                    .setContentText(info)
                    .setColor(notificationColor)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        }

        // The share text is the title, a space, and the url field, sent through a chooser as plain
        // text.
        if (share) {

            Intent intentshare = new Intent(android.content.Intent.ACTION_SEND);
            intentshare.setType("text/plain");
            intentshare.putExtra(android.content.Intent.EXTRA_TEXT, title + " " + url);
            PendingIntent sharePendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), Intent.createChooser(intentshare, ctx.getString(R.string.partager)), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.ic_menu_share, ctx.getString(R.string.partager), sharePendingIntent);

        }

        builder.setContentIntent(pendingIntent);
        // A time-based id makes each push a new notification rather than replacing the last one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok = true;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        SharedPreferences sharedPrefer = this.getSharedPreferences("EXCLUDE_CAT", MODE_PRIVATE);

        if (!extras.isEmpty()) {
            // Excluded categories are stored wrapped in '!', for example "!3!!7!".
            String excludeCat = sharedPrefer.getString("EXCLUDE_CAT", "");
            String cat = "";

            // "silent" holds comma-separated categories, and the message is kept if any one of
            // them is not excluded. With "!3!!7!" excluded, "3,7" is dropped, "3,8" is shown, and
            // a missing field is shown.
            if (extras.getString("silent") != null) {
                cat = extras.getString("silent");
            }

            if (cat != null) {

                if (!cat.equals("")) {
                    String parts[] = cat.split(",");
                    boolean anyIncluded = false;
                    for (String value : parts) {
                        if (!excludeCat.contains("!" + value + "!")) {
                            anyIncluded = true;
                        }
                    }
                    ok = anyIncluded;
                }

            } else {
                ok = false;
            }

            if (ok == true) {

                // All seven fields must be present; "gcm" is the regular message type, so
                // deleted-message and send-error notices post nothing.
                if (extras.containsKey("url") && extras.containsKey("id") && extras.containsKey("title") && extras.containsKey("info") && extras.containsKey("msg") && extras.containsKey("image") && extras.containsKey("color")) {
                    if ("gcm".equals(messageType)) {
                        showNotification(this, extras.getString("url"), extras.getString("id"), extras.getString("title"), extras.getString("info"), extras.getString("msg"), extras.getString("image"), extras.getString("color"));
                    }
                }

            }

        }

        // Runs on every path, including dropped messages, so the wake lock taken by the receiver
        // is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
