/*
 * Checks the settings screen opened from the list's drawer: each control is written to its own
 * preference, changes the lists once the screen is left and the list resumes, and shows again when
 * the screen is reopened. The before step gives the phone a fixed device id, a media provider with
 * titled tones and a default notification tone, so the tone label and the site's push
 * registrations can be checked. Push is tested twice, once with Play services reported available
 * through the PlayServices shadow and once without it.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SiteTest {
    /** A phone with Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // 0 is the success code of the Play services check, so the app treats the services as
            // present.
            return 0;
        }
    }

    /** The phone's media provider: every tone N is titled "Tone N". */
    public static class Tones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any URI with one row whose id and title come from its last path segment, e.g.
         * ".../media/2" gives id 2 and title "Tone 2".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title"});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), "Tone " + uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() throws Exception {
        // The fixed ANDROID_ID is the key the site's registrations are checked under in the push
        // test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        Robolectric.setupContentProvider(Tones.class, "media");
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/1");
        // Every media source reports a length of 1000 ms and no preparation delay, so tones can be
        // prepared without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** From the launcher to the first list, kept as a controller so it can be paused and resumed. */
    private ActivityController<ListActivity> firstList() throws Exception {
        // Goes from the launcher through site entry, then waits for the first list's intent;
        // building that list with Robolectric keeps its controller for pause and resume.
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        assertTrue(Phone.waitFor(() -> (next[0] = Phone.nextStarted()) != null));
        return Robolectric.buildActivity(ListActivity.class, next[0]).setup();
    }

    private HideActivity openSettings(ActivityController<ListActivity> list) throws Exception {
        list.get().findViewById(R.id.settingitem).performClick();
        // The list is paused as when the settings screen covers it, so the test can resume it
        // after leaving settings.
        list.pause();
        return (HideActivity) Phone.follow();
    }

    /** A recent post of the "Tutoriels" category (id 5). */
    private static final String TUTORIAL = "Économiser l'eau au jardin";

    private int pref(String key) {
        // -1 marks a preference never written.
        return app.getSharedPreferences(key, 0).getInt(key, -1);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsFromTheDrawerAreKeptAndChangeTheLists() throws Exception {
        ActivityController<ListActivity> list = firstList();
        HideActivity settings = openSettings(list);
        assertTrue(text(settings, R.id.sonnerie).contains("Tone 1"));
        settings.findViewById(R.id.vibreur).performClick();
        settings.findViewById(R.id.littlecards).performClick();
        settings.findViewById(R.id.nightmode).performClick();
        ((Spinner) settings.findViewById(R.id.policesize)).setSelection(4);
        // Category checkboxes use the category id as view id; 5 is the Tutoriels category.
        settings.findViewById(5).performClick();
        settings.findViewById(R.id.ringlayout).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/2");
        // The picker answers with tone 2, which the provider titles "Tone 2".
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("Tone 2", text(settings, R.id.sonnerie));
        // Runs pending main-thread work before the preferences are read.
        Phone.waitFor(() -> true);
        assertEquals(1, pref("vibreur"));
        assertEquals(tone.toString(), app.getSharedPreferences("sonnerie", 0).getString("sonnerie", ""));
        // Spinner position 4 is stored as "verybig".
        assertEquals("verybig", app.getSharedPreferences("readsize", 0).getString("readsize", ""));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Resuming the list after settings makes it start a new list, which the test opens to see
        // the changes.
        list.resume();
        ListActivity restarted = (ListActivity) Phone.start(Phone.nextStarted());
        // Little cards give a divider height of 0, and night mode white text on the favourites
        // label.
        assertEquals(0, ((ListView) restarted.findViewById(R.id.main_content)).getDividerHeight());
        assertEquals(Color.WHITE, ((TextView) restarted.findViewById(R.id.favtext)).getCurrentTextColor());
        // The unchecked category 5 still shows in the main list but not in the subscriptions list
        // opened next.
        assertTrue(StartFlowTest.titles(restarted).contains(TUTORIAL));
        restarted.findViewById(R.id.aboitem).performClick();
        Phone.follow();
        List<String> subscribed = StartFlowTest.titles(Phone.follow());
        assertFalse(subscribed.isEmpty() || subscribed.contains(TUTORIAL));

        HideActivity again = Phone.start(HideActivity.class, new Intent(app, HideActivity.class));
        // Reopened settings read each choice back from the preferences: category 3 stays checked
        // and category 5 unchecked.
        for (int id : new int[] {R.id.vibreur, R.id.littlecards, R.id.nightmode, 3}) {
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        }
        assertFalse(((CheckBox) again.findViewById(5)).isChecked());
        assertEquals(4, ((Spinner) again.findViewById(R.id.policesize)).getSelectedItemPosition());
        assertEquals("Tone 2", text(again, R.id.sonnerie));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void pushCheckboxUnregistersAndRegistersAtTheSite() throws Exception {
        ActivityController<ListActivity> list = firstList();
        // With Play services present, entering the site registers the device id at the site.
        assertTrue(Phone.waitFor(() -> site.registrations().containsKey("phone-1")));
        HideActivity settings = openSettings(list);
        CheckBox push = settings.findViewById(R.id.push);
        assertTrue(push.isChecked());
        push.performClick();
        assertTrue(Phone.waitFor(() -> site.registrations().isEmpty()));
        assertEquals(0, pref("pushenabled"));
        push.performClick();
        assertTrue(Phone.waitFor(() -> site.registrations().containsKey("phone-1")));
        assertEquals(1, pref("pushenabled"));
        String regId = app.getSharedPreferences("com.google.android.gms.gcm", 0).getString("regId", null);
        // The site must hold the same registration id the Play services preferences keep.
        assertEquals(regId, site.registrations().get("phone-1").regId());

        // With the site out of reach, the tap's own notice is the only one: no success is claimed.
        push.performClick();
        assertTrue(Phone.waitFor(() -> site.registrations().isEmpty()));
        site.stop();
        int shown = ShadowToast.shownToastCount();
        push.performClick();
        // Runs queued tasks so the failed registration has finished before toasts are counted.
        PushTest.drainTasks();
        Phone.waitFor(() -> true);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void pushNeedsPlayServicesAndOtherRulesOfTheScreen() throws Exception {
        // Without the Play services shadow, tapping push leaves its preference unwritten at -1.
        HideActivity settings = openSettings(firstList());
        settings.findViewById(R.id.push).performClick();
        Phone.waitFor(() -> true);
        assertEquals(-1, pref("pushenabled"));

        // A cancelled picker keeps the tone; a category checked again leaves only the others out.
        settings.findViewById(R.id.ringlayout).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(text(settings, R.id.sonnerie).contains("Tone 1"));
        // Checking 3, then 5, then 3 again leaves only category 5 excluded, stored as "!5!".
        settings.findViewById(3).performClick();
        settings.findViewById(5).performClick();
        settings.findViewById(3).performClick();
        assertEquals("!5!", app.getSharedPreferences("EXCLUDE_CAT", 0).getString("EXCLUDE_CAT", ""));
        // Play services were never available in this test, so no registration reached the site.
        assertTrue(site.registrations().isEmpty());
    }
}
