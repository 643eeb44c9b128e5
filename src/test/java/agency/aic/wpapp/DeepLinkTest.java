/*
 * Tests that links into the site, opened from outside the app, reach the right screen through
 * SEOActivity. A post link opens the reader, and a category link opens the category list after a
 * hop. An unknown page or an image opens in a FormActivity web view, and the root link opens the
 * home list through StartActivity. The custom app scheme and https are read as the site's own http
 * address, and without a network the link is refused. Each test follows the chain of started
 * screens with Phone.follow, after a first run in setUp.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links to the site opened from outside the app (a browser, a mail): SEOActivity routes them. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends SiteTest {

    /**
     * A fresh first run before each test, so the links land in a set-up app.
     */
    @Before
    public void setUp() throws Exception {
        Phone.firstRun(site);
    }

    /** The reader's title once the post has loaded. */
    static String postTitle(Activity read) {
        // The result of waitFor is ignored; if the title never loads, the empty text makes the
        // caller's comparison fail.
        TextView title = read.findViewById(R.id.titre);
        Phone.waitFor(() -> title.getText().length() > 0);
        return title.getText().toString();
    }

    /** The URL a FormActivity's page shows. */
    static String formUrl(Activity form) {
        // Fails at once if the screen is not a FormActivity, before its web view is read.
        assertTrue(form instanceof FormActivity);
        return shadowOf((WebView) form.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void postLinkOpensThePost() throws Exception {
        // openLink returns the SEOActivity itself; the next follow gives the screen it started.
        assertTrue(Phone.openLink(site.baseUrl() + "le-marche-couvert-rouvre/") instanceof SEOActivity);
        Activity read = Phone.follow();
        assertTrue(read instanceof ReadPostActivity);
        assertEquals("Le marché couvert rouvre ses portes", postTitle(read));
    }

    @Test
    public void siteAnswersCatWithTheCategoryListAndZeroWithTheLinkInAPage() throws Exception {
        // A category link takes two hops before the list, so follow is called twice; the list then
        // holds 6 posts.
        Phone.openLink(site.baseUrl() + "category/tutoriels/");
        Phone.follow();
        Activity list = Phone.follow();
        ListView rows = list.findViewById(R.id.main_content);
        // The adapter stays null until the list is set, so the check waits for both.
        assertTrue(Phone.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6));
        // getView with a null convertView builds the first row, even if it has not been laid out.
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.titre);
        assertEquals("Économiser l'eau au jardin", first.getText().toString());

        String unknown = site.baseUrl() + "page-inconnue/";
        // An unknown page also takes two hops, and ends in a FormActivity that loads the link
        // itself.
        Phone.openLink(unknown);
        Phone.follow();
        assertEquals(unknown, formUrl(Phone.follow()));
    }

    @Test
    public void imageAndRootLinksAreNotAskedOfTheSite() throws Exception {
        String image = site.baseUrl() + "images/figure-2.png";
        // An image link takes a single hop to a FormActivity showing the image's own URL.
        Phone.openLink(image);
        assertEquals(image, formUrl(Phone.follow()));

        // The root link goes through StartActivity to the home list, whose subtitle is the
        // recent-posts string.
        Phone.openLink(site.baseUrl());
        assertTrue(Phone.follow() instanceof StartActivity);
        Activity home = Phone.follow();
        assertEquals(home.getString(R.string.arecent), ((AppCompatActivity) home).getSupportActionBar().getSubtitle());
    }

    @Test
    public void appSchemeAndHttpsLinksAreReadWithTheSiteScheme() throws Exception {
        // The app scheme is swapped for http, so the FormActivity loads the site's own address.
        Phone.openLink(site.baseUrl().replace("http:", "appcfeenergiescomwpapp:") + "page-inconnue/");
        Phone.follow();
        assertEquals(site.baseUrl() + "page-inconnue/", formUrl(Phone.follow()));

        // An https root link also ends at StartActivity, as the http one does.
        Phone.openLink(site.baseUrl().replace("http:", "https:"));
        assertTrue(Phone.follow() instanceof StartActivity);
    }

    @Test
    public void withoutNetworkItSaysNoInternet() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the link screen see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        // SEOActivity shows no_internet, finishes, and starts no other screen.
        Activity seo = Phone.openLink(site.baseUrl() + "la-piscine-rouvre/");
        assertEquals(seo.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(seo.isFinishing());
        assertNull(Phone.nextStarted());
    }
}
