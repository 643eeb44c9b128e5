/*
 * Robolectric tests of the about screen, ContactActivity: its title, its version text, and the
 * HTML page built from the site's page_about setting. They also check the rate button, which opens
 * a market: link when an app answers that scheme and the web store address otherwise. A further
 * test covers the colours used with the premium theme and night mode. Activity checking is
 * switched on before each test, so a start that nothing answers fails as it would on a phone.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest extends SiteTest {
    /**
     * The application context, used for the package manager and shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() throws Exception {
        // Starting an activity nothing answers fails, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Returns the HTML the screen passed to loadDataWithBaseURL, not a URL.
     */
    private static String page(Activity about) {
        return shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aboutFromTheMenuShowsTheSiteTextTheVersionAndRatesInTheStore() throws Exception {
        // Registers an activity with a VIEW filter for the market scheme, so the rate link has an
        // app to answer it; the next test leaves this out.
        ComponentName store = new ComponentName("store.app", "store.app.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        Activity list = Phone.firstRun(site);
        // A result of true means the menu handled the about item.
        assertTrue(shadowOf(list).clickMenuItem(R.id.about));
        Activity about = Phone.follow();
        assertEquals(about.getString(R.string.a_propos), ((AppCompatActivity) about).getSupportActionBar().getTitle());
        assertEquals("1.0 (1)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The page must begin with the doctype, followed by page_about with each {site} replaced
        // by the site's base URL.
        assertTrue(page(about).startsWith("<!DOCTYPE html><html><body>" + site.setting("page_about").replace("{site}", site.baseUrl())));
        // With the default theme, links take the colour FF5252.
        assertTrue(page(about).contains("a{color:#FF5252}"));

        about.findViewById(R.id.rateme).performClick();
        assertEquals("market://details?id=appcfeenergiescom.wpapp", Phone.nextStarted().getDataString());
    }

    @Test
    public void withoutAStoreAppRateOpensTheWebStore() throws Exception {
        // No app answers market: here, and activity checking is on, so the screen falls back to
        // the web store link.
        Activity about = Phone.start(ContactActivity.class, new Intent(app, ContactActivity.class));
        about.findViewById(R.id.rateme).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=appcfeenergiescom.wpapp", Phone.nextStarted().getDataString());
    }

    /**
     * With the premium theme, the toolbar takes theme_primary and the page links take
     * theme_accent; night mode adds a black background and white text.
     */
    @Test
    public void premiumThemeAndNightModeColourTheAboutPage() throws Exception {
        site.setSetting("theme", "premium");
        Phone.firstRun(site);
        // Night mode is written after the first run and before the screen starts, so the value is
        // in place when the screen is created.
        app.getSharedPreferences("NIGHTMODE", 0).edit().putInt("NIGHTMODE", 1).commit();
        Activity about = Phone.start(ContactActivity.class, new Intent(app, ContactActivity.class));
        // The cast assumes the toolbar background is a plain ColorDrawable.
        int toolbar = ((ColorDrawable) about.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(Color.parseColor("#" + site.setting("theme_primary")), toolbar);
        assertTrue(page(about).contains("a{color:#" + site.setting("theme_accent") + "}body{background:#000;color:white!important}"));
    }
}
