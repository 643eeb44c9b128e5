/*
 * Checks the screen a push notification opens. A push message is handed straight to the app's
 * message service, the content intent of the last notification posted is started as a tap would,
 * and the screen's action bar title, the HTML in its web view and its Up button are checked. Id
 * "0" shows the welcome page kept from the site's settings, while id "-1" shows the message's own
 * HTML with a night style appended when night mode is on.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import appcfeenergiescom.wpapp.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SecretActivityTest {
    /**
     * Without a site base class, the application context comes straight from Robolectric.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Hands a push message to the app's service and opens the screen its notification names, as a tap does. */
    private Activity tapNotification(String id, String title, String msg) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("url", "").putExtra("id", id).putExtra("title", title).putExtra("info", "")
                .putExtra("msg", msg).putExtra("image", "").putExtra("color", "#03A9F4");
        // onHandleIntent is called directly on a created service, so the notification is already
        // posted when the manager is read.
        Robolectric.buildIntentService(GcmIntentService.class).create().get().onHandleIntent(push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The last notification is the one this push posted; its saved intent is started as a tap
        // would.
        return Phone.start(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
    }

    private static String page(Activity secret) {
        return shadowOf((WebView) secret.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    private static CharSequence title(Activity secret) {
        return ((AppCompatActivity) secret).getSupportActionBar().getTitle();
    }

    @Test
    public void welcomeNotificationOpensTheStoredWelcomePage() throws Exception {
        SiteServer site = SiteServer.start(0);
        // The site is entered once, then stopped, so the welcome page shown afterwards cannot come
        // from a live request.
        Phone.firstRun(site);
        site.stop();
        Activity welcome = tapNotification("0", "Nouveau", "");
        assertEquals(welcome.getString(R.string.bienvenue), title(welcome));
        assertEquals("<!DOCTYPE html><html><body>" + site.setting("page_welcome") + "</body></html>", page(welcome));
        // Drains intents the list screens started earlier, so the check after Up sees only what Up
        // starts.
        while (Phone.nextStarted() != null) {
            // what the lists started before
        }
        shadowOf(welcome).clickMenuItem(android.R.id.home);
        assertTrue(welcome.isFinishing());
        // Up from the welcome page only finishes the screen; it starts nothing.
        assertNull(Phone.nextStarted());
    }

    @Test
    public void pageWithItsOwnContentShowsItAtNightAndGoesHomeOnUp() throws Exception {
        // Night mode is set before the push, so the page gets the black-background style.
        app.getSharedPreferences("NIGHTMODE", 0).edit().putInt("NIGHTMODE", 1).commit();
        Activity message = tapNotification("-1", "Fermeture exceptionnelle", "<p>La médiathèque ferme lundi.</p>");
        assertEquals("Fermeture exceptionnelle", title(message));
        assertEquals("<!DOCTYPE html><html><body><p>La médiathèque ferme lundi.</p>"
                + "<style type='text/css'>body{background:#000;color:white!important}</style></body></html>", page(message));
        shadowOf(message).clickMenuItem(android.R.id.home);
        assertTrue(message.isFinishing());
        // Up from a message screen finishes it and starts StartActivity.
        assertEquals(StartActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
    }
}
