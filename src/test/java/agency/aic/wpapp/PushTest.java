/*
 * Robolectric tests of push: registering the device with the site after the config load, boot and
 * package upgrade, and turning GCM message broadcasts into notifications that open posts, pages or
 * forms. setUp gives the phone a fixed ANDROID_ID, which keys the site's registrations; tests that
 * enable PlayServicesPresent through @Config see the Play services check succeed, the others do
 * not. push builds and sends the RECEIVE broadcast, starts the service the receiver asks for,
 * waits for the wake lock to be released and returns only the notifications that broadcast added.
 * drainTasks lets background registration finish before the site is checked.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import appcfeenergiescom.wpapp.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import site.SiteServer;

/** Push: registration with the site, and GCM messages turned into notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends SiteTest {
    /** The host's part: a phone with Play services. The app still asks through its own check. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // Answering success here is all the app's own availability check needs to go on to
            // register.
            return 0; // ConnectionResult.SUCCESS
        }
    }

    /** The phone's ANDROID_ID, which Robolectric leaves unset. */
    private static final String DEVICE = "3f2a9c4be1d07756";
    /**
     * The test application context, used for settings, preferences, broadcasts and system
     * services.
     */
    private Context app;
    /** The colour the next message carries. */
    private String color = "#3F51B5";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registrations on the site are looked up by this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /** The system's boot broadcast and package upgrade broadcast, each starting ActivatePush. */
    private void bootAndUpgrade() throws Exception {
        // Each broadcast must make the app start ActivatePush, which followService then creates
        // and starts.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Phone.broadcast(new Intent(action), null);
            assertTrue(Phone.followService() instanceof ActivatePush);
        }
    }

    /** Returns once the app's AsyncTasks queued so far have run: they share one serial executor. */
    static void drainTasks() throws Exception {
        // An empty task queued last completes only after every earlier task on the serial
        // executor; get throws if that takes over ten seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void configLoadAndBootRegisterTheDevice() throws Exception {
        Phone.firstRun(site);
        drainTasks();
        // The config load alone registers the device, with the phone's locale "fr".
        SiteServer.Registration first = site.registrations().get(DEVICE);
        assertEquals("fr", first.locale());

        site.reset(); // the site forgets the device; boot and upgrade register it again
        bootAndUpgrade();
        drainTasks();
        // Registering again after boot and upgrade sends the same regId.
        assertEquals(first.regId(), site.registrations().get(DEVICE).regId());
    }

    @Test
    public void withoutPlayServicesNothingRegisters() throws Exception {
        // Without the PlayServicesPresent shadow, neither the config load nor boot or upgrade
        // registers anything.
        Phone.firstRun(site);
        bootAndUpgrade();
        drainTasks();
        assertTrue(site.registrations().isEmpty());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withoutProjectIdOrWithPushOffNothingRegisters() throws Exception {
        // An empty push project id stops registration even with Play services present.
        site.setSetting("third_party_push", "");
        Phone.firstRun(site);
        bootAndUpgrade();
        drainTasks();
        assertTrue(site.registrations().isEmpty());

        // Push turned off in the settings, as HideActivity stores it.
        app.getSharedPreferences("pushenabled", 0).edit().putInt("pushenabled", 0).commit();
        // The project id is back, but the stored pushenabled 0 still keeps the device
        // unregistered.
        site.setSetting("third_party_push", "123456789");
        Phone.firstRun(site);
        bootAndUpgrade();
        drainTasks();
        assertTrue(site.registrations().isEmpty());
    }

    /**
     * GCM's broadcast for a message, as Play services sends it; the app's receiver and service
     * run. Returns the notifications the message added.
     */
    private List<Notification> push(String id, String image, String silent) throws Exception {
        // The category and package both name the app, so only its own receiver gets the message.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        message.putExtra("url", site.baseUrl() + "le-marche-couvert-rouvre/");
        message.putExtra("id", id);
        message.putExtra("title", "Le marché rouvre");
        message.putExtra("info", "Actualités");
        message.putExtra("msg", "Les étals reviennent samedi.");
        message.putExtra("image", image);
        message.putExtra("color", color);
        // The silent extra is left out entirely when no categories are given.
        if (silent != null) {
            message.putExtra("silent", silent);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications present before this message, subtracted from those after it below.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        SystemClock.sleep(1000); // messages come some time apart (the app numbers notifications by the clock)
        // Sent with the C2D_MESSAGE permission, so only receivers holding it get the broadcast.
        Phone.broadcast(message, app.getPackageName() + ".permission.C2D_MESSAGE");
        assertTrue(Phone.followService() instanceof GcmIntentService);
        // The service releases the receiver's wake lock when it is done with the message.
        assertTrue(Phone.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
        List<Notification> added = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        // What remains after removing the earlier notifications is what this message added.
        added.removeAll(before);
        return added;
    }

    private static Activity open(Notification notification) throws Exception {
        // Sending the content intent makes the app start an activity, which follow waits for and
        // starts.
        notification.contentIntent.send();
        return Phone.follow();
    }

    @Test
    public void messagePostsANotificationThatOpensThePost() throws Exception {
        Phone.firstRun(site);
        List<Notification> shown = push("101", "", null);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Le marché rouvre", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Actualités", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Les étals reviennent samedi.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // "#3F51B5" becomes 0xFF3F51B5: the colour gets a fully opaque alpha.
        assertEquals(0xFF3F51B5, n.color);
        // The first action's saved intent wraps the share intent in EXTRA_INTENT; its text is the
        // title, a space and the post's address.
        Intent share = shadowOf(n.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Le marché rouvre " + site.baseUrl() + "le-marche-couvert-rouvre/", share.getStringExtra(Intent.EXTRA_TEXT));

        Activity read = open(n);
        assertTrue(read instanceof ReadPostActivity);
        // The opened post shows its category as the toolbar subtitle once loaded.
        assertTrue(Phone.waitFor(() -> "Actualités".equals(((AppCompatActivity) read).getSupportActionBar().getSubtitle())));
    }

    @Test
    public void aMessageWithoutAValidColourIsShownInTheDefaultColour() throws Exception {
        Phone.firstRun(site);
        color = "";
        // Both an empty colour and the unparseable "bleu" fall back to COLOR_DEFAULT.
        assertEquals(Notification.COLOR_DEFAULT, push("101", "", null).get(0).color);
        color = "bleu";
        assertEquals(Notification.COLOR_DEFAULT, push("101", "", null).get(0).color);
    }

    @Test
    public void notificationOpensTheWelcomePageItsOwnTextOrTheFormItsIdNames() throws Exception {
        Phone.firstRun(site);
        // Id "0" with an image gives a big-picture notification without actions, opening
        // SecretActivity on the welcome text.
        Notification welcome = push("0", site.baseUrl() + "images/figure-2.png", null).get(0);
        assertNotNull(welcome.extras.get(Notification.EXTRA_PICTURE));
        assertNull(welcome.actions);
        Activity page = open(welcome);
        assertTrue(page instanceof SecretActivity);
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Bienvenue !"));

        // Id "-1" opens the message itself: its title in the toolbar and its msg in the web view.
        Activity own = open(push("-1", "", null).get(0));
        assertEquals("Le marché rouvre", ((AppCompatActivity) own).getSupportActionBar().getTitle());
        assertTrue(shadowOf((WebView) own.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Les étals reviennent samedi."));

        // An id holding a form address opens the form at exactly that address.
        String form = site.baseUrl() + "app-api/form/?id=1";
        assertEquals(form, DeepLinkTest.formUrl(open(push(form, "", null).get(0))));
    }

    @Test
    public void messageIsDroppedWhenAllItsSilentCategoriesAreUnsubscribed() throws Exception {
        Phone.firstRun(site);
        // Categories 3 and 5 unsubscribed in the settings, as HideActivity stores them.
        app.getSharedPreferences("EXCLUDE_CAT", 0).edit().putString("EXCLUDE_CAT", "!3!!5!").commit();
        // Every category named in silent, 3 and 5, is unsubscribed, so nothing is shown.
        assertEquals(0, push("101", "", "3,5").size());
        // Category 7 is still subscribed, so the message shows although 5 is not.
        assertEquals(1, push("101", "", "5,7").size());
    }
}
