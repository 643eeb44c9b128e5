/*
 * Tests StartActivity's start flow against the in-process site from SiteTest. Each test changes
 * site settings, starts the app from the launcher or with extras, and types the address into the
 * dialog. It then follows the activities started through Phone. The tests check the stored
 * preferences, the action bar, list rows, started intents, toasts and dialogs. The expected values
 * are tied to the site's fixed data: menu entries, category ids and post titles. Two helpers read
 * the resulting screen: bar reads the action bar, and titles waits for the list's first rows.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First launch, launch extras, the site's home page and the splash ads. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends SiteTest {

    /**
     * From the launcher, the list is the second activity followed after the address is typed, not
     * the first.
     */
    @Test
    public void firstLaunchStoresTheSiteAndOpensTheRecentPosts() throws Exception {
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite("127.0.0.1:" + site.port());
        Phone.follow();
        Activity home = Phone.follow();

        assertTrue(home instanceof ListActivity);
        PreferenceStore prefs = new PreferenceStore(home);
        assertEquals(site.baseUrl(), prefs.loadString("mainUrl"));
        assertArrayEquals(new String[]{"Actualités", "Tutoriels", "À propos", "Nous contacter", "Agenda", "Scanner un code"},
                prefs.loadStringArray("MENU_TITLE"));
        // MENU_TITLE, MENU_TYPE, MENU_ID and MENU_LINK are parallel arrays. Index 4, "Agenda", is
        // of type link with id 0, which is why only MENU_LINK[4] is compared with a URL.
        assertArrayEquals(new String[]{"cat", "cat", "page", "form", "link", "qrcode"}, prefs.loadStringArray("MENU_TYPE"));
        assertArrayEquals(new int[]{3, 5, 2, 1, 0, 0}, prefs.loadIntArray("MENU_ID"));
        assertEquals(site.baseUrl() + "category/evenements/", prefs.loadStringArray("MENU_LINK")[4]);
        // The subscribable categories are two more parallel arrays: id 7 pairs with "Événements".
        assertArrayEquals(new int[]{3, 5, 7}, prefs.loadIntArray("SUBSCRIBE_ID"));
        assertArrayEquals(new String[]{"Actualités", "Tutoriels", "Événements"}, prefs.loadStringArray("SUBSCRIBE_NAME"));
        assertEquals(site.setting("page_welcome"), prefs.loadString("bienvenue"));
        assertEquals("5", prefs.loadString("seuilrate"));
        assertEquals("1", prefs.loadString("all_link_browser"));
        // loadInt returns an Integer, so the expected value is boxed too and assertEquals compares
        // objects.
        assertEquals(Integer.valueOf(123), prefs.loadInt("maxID"));
        assertEquals(Integer.valueOf(0), prefs.loadInt("TYPE_DE_VUE"));

        assertEquals("Les Nouvelles", bar(home).getTitle());
        assertEquals("Articles récents", bar(home).getSubtitle());
        // Only the first two rows are compared, because titles returns as soon as the adapter has
        // any rows.
        assertEquals(List.of("La médiathèque agrandit ses horaires", "Le festival d'été dévoile sa programmation"),
                titles(home).subList(0, 2));
    }

    @Test
    public void anAddressWhereNoSiteAnswersShowsLoadNotPossibleAndAsksAgain() throws Exception {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there
        // when the app connects.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Phone.start(StartActivity.class, Phone.launcherIntent());
        // The first dialog is kept so the wait below can tell when a different dialog has
        // appeared.
        Dialog first = ShadowDialog.getLatestDialog();
        Phone.enterSite("127.0.0.1:" + closed);
        Phone.follow();

        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != first));
        assertEquals("Chargement impossible", ShadowToast.getTextOfLatestToast());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Adresse du site", ((TextView) again.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("http://127.0.0.1:" + closed + "/", Phone.findEditText(again.getWindow().getDecorView()).getText().toString());

        // Typing the working site into the same dialog recovers; two follows then reach the list,
        // as on a first launch.
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        assertTrue(Phone.follow() instanceof ListActivity);
    }

    @Test
    public void aConfigWithoutTheOptionalLocaleOpensTheListAndOneWithoutAThemeSaysLoadNotPossible() throws Exception {
        // Only force_locale is removed here, and the list still opens.
        site.setSetting("force_locale", null);
        assertTrue(Phone.firstRun(site) instanceof ListActivity);

        // The site keeps its settings for the whole test, so this run lacks both force_locale and
        // theme.
        site.setSetting("theme", null);
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Dialog first = ShadowDialog.getLatestDialog();
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != first));
        assertEquals("Chargement impossible", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void baseurlExtrasSetTheSiteWithoutAdsAndRestartIntoIt() throws Exception {
        site.setSetting("third_party_adbuddiz", "publisher-key");
        Intent launch = Phone.launcherIntent()
                .putExtra("baseurl", site.baseUrl().substring(0, site.baseUrl().length() - 1))
                .putExtra("appname", "Aperçu").putExtra("primary", "3F51B5").putExtra("accent", "FF4081")
                .putExtra("status", "303F9F");
        Activity start = Phone.start(StartActivity.class, launch);

        // With these extras, StartActivity finishes at once and starts itself again with load set
        // to true instead of asking for an address.
        assertTrue(start.isFinishing());
        Intent restart = Phone.nextStarted();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("load", false));
        assertEquals(site.baseUrl(), new PreferenceStore(start).loadString("mainUrl"));
        Phone.start(restart);
        // After the restart a single follow reaches the list.
        Activity home = Phone.follow();
        assertTrue(home instanceof ListActivity);
        // The site offers an AdBuddiz key, yet this path stores an empty one, so no ad is shown.
        assertEquals("", new PreferenceStore(home).loadString("adbuddiz"));
        assertEquals(10, titles(home).size());
    }

    @Test
    public void aCategoryHomePageOpensThatCategoryAtLaunchAndFromTheDrawer() throws Exception {
        // "cat_5" points the home page at category 5, whose list URL ends in app-api/bycat/5/.
        site.setSetting("home_page", "cat_5");
        Activity home = Phone.firstRun(site);

        assertTrue(home instanceof ListActivity);
        assertEquals(site.baseUrl() + "app-api/bycat/5/", ((ListActivity) home).currentUrl);
        assertEquals("Accueil", bar(home).getSubtitle());
        assertEquals(6, titles(home).size());
        assertEquals("Préparer son jardin pour le printemps", titles(home).get(5));

        // The drawer's home entry starts an intent that this test must start by hand; following it
        // gives the same category list again.
        home.findViewById(R.id.homepageitem).performClick();
        Phone.start(Phone.nextStarted());
        Activity again = Phone.follow();
        assertEquals(site.baseUrl() + "app-api/bycat/5/", ((ListActivity) again).currentUrl);
        assertEquals("Accueil", bar(again).getSubtitle());
    }

    @Test
    public void aPageHomePageOpensThatPageInTheReader() throws Exception {
        // A plain number as home_page means a page: "2" opens ReadPostActivity with ID "2" and
        // isPage "1".
        site.setSetting("home_page", "2");
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        // A one-element array lets the lambda store the captured intent, since a lambda can only
        // use effectively final locals.
        Intent[] page = new Intent[1];
        assertTrue(Phone.waitFor(() -> (page[0] = Phone.nextStarted()) != null));

        assertEquals(ReadPostActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals("2", page[0].getStringExtra("ID"));
        assertEquals("1", page[0].getStringExtra("isPage"));
        assertEquals("Accueil", page[0].getStringExtra("preloadTitre"));
    }

    @Test
    public void anAdBuddizSplashThatFailsToShowOpensTheHomeScreen() throws Exception {
        site.setSetting("third_party_adbuddiz", "publisher-key");
        Activity home = Phone.firstRun(site);

        assertTrue(home instanceof ListActivity);
        assertEquals("publisher-key", new PreferenceStore(home).loadString("adbuddiz"));
        assertEquals(10, titles(home).size());
    }

    @Test
    public void anAdMobSplashAsksForTheInterstitialThenOpensTheHomeScreenWhenItFails() throws Exception {
        site.setSetting("third_party_admob_splash", "ca-app-pub-3940256099942544/1033173712");
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite(site.baseUrl());
        Activity start = Phone.follow();
        // The ad unit is stored once the config loads, and at that point no activity has been
        // started yet.
        assertTrue(Phone.waitFor(() -> new PreferenceStore(start).loadString("admob_splash").length() > 0));
        assertEquals(null, Phone.nextStarted());

        Intent[] home = new Intent[1];
        // waitFor is called again and again until an intent is captured or 30 seconds pass, so
        // this deadline, not one waitFor call, bounds the wait for the interstitial to fail.
        long end = System.currentTimeMillis() + 30000;
        while (home[0] == null && System.currentTimeMillis() < end) {
            Phone.waitFor(() -> (home[0] = Phone.nextStarted()) != null);
        }
        assertNotNull(home[0]);
        assertEquals(ListActivity.class.getName(), home[0].getComponent().getClassName());
        // StartActivity finishes after handing over to the list.
        assertTrue(start.isFinishing());
    }

    /**
     * Throws ClassCastException for an activity that is not an AppCompatActivity.
     */
    static android.support.v7.app.ActionBar bar(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /** The titles the list shows, once its first answer has arrived. */
    static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(R.id.main_content);
        // This fails the test if the list never gets an adapter with at least one row.
        assertTrue(Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows not on
            // screen are read too.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titre)).getText().toString());
        }
        return titles;
    }
}
