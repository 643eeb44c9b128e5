/*
 * Drives the drawer's QR entry from two screens, the post list and an opened post, and checks what
 * the app does with each kind of scanner answer. An app-scheme link becomes a deep link. A web URL
 * opens the in-app form screen, or an outside browser once the site's all_link_browser setting is
 * 0. Plain text shows as a dialog title, and a cancel gives an "Empty code" toast. Each test
 * starts from the list that setUp opens, and scan checks that a result was asked for before it
 * delivers one.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's QR entry in the list and the reader, and what each does with the scanner's result. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest extends SiteTest {
    /**
     * The list opened before each test; a test that changes a site setting enters the site again
     * and replaces it, so later scans go to the fresh screen.
     */
    private Activity list;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts on a newly entered list for the site the base
        // class serves.
        list = Phone.firstRun(site);
    }

    /**
     * Taps "Scanner un code" in the screen's drawer, then answers as the scanner does: its result
     * intent (SCAN_RESULT) with OK, or a cancel when there is nothing.
     */
    private static void scan(Activity screen, String contents) {
        Phone.tapMenu(screen, "Scanner un code");
        // Both checks pin that the tap asked for a result from the capture screen, which
        // receiveResult below then answers with the same intent.
        Intent asked = Phone.nextStarted();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", asked.getComponent().getClassName());
        assertEquals(asked, shadowOf(screen).getNextStartedActivityForResult().intent);
        Intent result = new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // A null contents is the cancel case: RESULT_CANCELED with no data intent, which the last
        // test expects to produce the "Empty code" toast.
        shadowOf(screen).receiveResult(asked, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : result);
    }

    /** Opens the list's first post, as a user taps it. */
    private static Activity firstPost(Activity list) throws Exception {
        ListView rows = list.findViewById(R.id.main_content);
        // Posts arrive from the site after the screen starts, so this waits until the adapter
        // exists and holds a row 0 to click.
        assertTrue(Phone.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
        // Passes the real row view and its id, so the click handler gets what a touch would give
        // it.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        return Phone.follow();
    }

    @Test
    public void appLinkScannedInTheListOpensAsADeepLink() throws Exception {
        // Swaps the site address's http scheme for the app's own scheme, so the scanned text is an
        // app link to the same post path.
        scan(list, site.baseUrl().replace("http:", "appcfeenergiescomwpapp:") + "la-piscine-rouvre/");
        // The started intent is resolved and opened, must land on SEOActivity, and that screen's
        // next step shows the post whose title is checked.
        assertTrue(Phone.start(Phone.resolve(Phone.nextStarted())) instanceof SEOActivity);
        assertEquals("La piscine rouvre après rénovation", DeepLinkTest.postTitle(Phone.follow()));
    }

    @Test
    public void scannedUrlOpensInTheAppOrTheBrowserByAllLinkBrowser() throws Exception {
        String url = site.baseUrl() + "la-piscine-rouvre/";
        scan(list, url);
        // With default settings, a site URL scanned in the list opens the form screen on that
        // exact URL, and the same holds when scanning from an opened post.
        assertEquals(url, DeepLinkTest.formUrl(Phone.follow()));
        Activity read = firstPost(list);
        scan(read, url);
        assertEquals(url, DeepLinkTest.formUrl(Phone.follow()));

        // After all_link_browser is set to 0 the site is entered again, so the new list reads the
        // changed setting and scans from it leave the app.
        site.setSetting("all_link_browser", "0");
        list = Phone.firstRun(site);
        scan(list, url);
        Intent browser = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // No component means an implicit VIEW intent, left for the system to hand to a browser.
        assertNull(browser.getComponent());
        read = firstPost(list);
        scan(read, url);
        browser = Phone.nextStarted();
        assertEquals(url, browser.getDataString());
        assertNull(browser.getComponent());
    }

    @Test
    public void scannedTextShowsInADialogAndACancelSaysEmptyCode() throws Exception {
        Activity read = firstPost(list);
        for (Activity screen : new Activity[] {list, read}) {
            scan(screen, "Bonjour le quartier");
            // Runs pending main-thread work so the dialog exists before its title is read.
            Phone.waitFor(() -> true);
            TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals("Bonjour le quartier", title.getText().toString());
            // Dismissed so the next screen's pass through the loop reads its own dialog.
            ShadowDialog.getLatestDialog().dismiss();

            scan(screen, null);
            assertEquals("Empty code", ShadowToast.getTextOfLatestToast());
            // Reset so the second screen's toast check cannot pass on the first screen's toast.
            ShadowToast.reset();
        }
    }
}
