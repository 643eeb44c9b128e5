/*
 * Robolectric tests of FormActivity, the web view screen that shows a site form, a linked page or
 * an image. They check the form URL, which carries the accent colour and the night flag. They
 * check that links stay in the web view with an X-WPAPPNINJA header, or go to the browser when
 * all_link_browser is "0". They check that the image download waits for storage permission, and
 * that the file chooser hands back either a picked file or a camera photo. fetch asks the test
 * site for the loaded URL, so the page the site serves can be checked too. Media answers the
 * content provider call made in the chooser test.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import appcfeenergiescom.wpapp.R;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest extends SiteTest {
    /** The phone's media provider, which gives a scanned photo file its content address. */
    public static class Media extends ContentProvider {
        /**
         * Whatever the method, it returns a bundle holding one fixed content address under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * The other provider methods answer with null, 0 or true and do no work.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The application context, used for preferences, the package manager and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Taps the drawer entry with this title and returns the screen it opens. */
    private static Activity tapDrawer(Activity list, String title) throws Exception {
        // Walks every drawer row and clicks each one whose item equals the title; items are
        // compared as strings, and with no match nothing is clicked.
        ExpandableListView menu = list.findViewById(R.id.RecyclerView);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Returns the screen that the click started.
        return Phone.follow();
    }

    private static WebView web(Activity form) {
        return form.findViewById(R.id.webview);
    }

    /** What the site answers for the page the web view was given. */
    private static String fetch(String url) throws Exception {
        // Fails unless the site answers 200, then reads the whole body as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void formFromTheDrawerLoadsTheSiteFormInTheAccentColourAndKeepsLinksInside() throws Exception {
        Activity form = tapDrawer(Phone.firstRun(site), "Nous contacter");
        String url = shadowOf(web(form)).getLastLoadedUrl();
        // The form URL carries the form id and the accent colour FF5252 as the c parameter.
        assertEquals(site.baseUrl() + "app-api/form/?id=1/&c=FF5252", url);
        String page = fetch(url);
        assertTrue(page.contains("<title>Nous contacter</title>") && page.contains("button{background:#FF5252"));
        // A form has no download item in its menu.
        assertNull(shadowOf(form).getOptionsMenu().findItem(R.id.download));

        String link = site.baseUrl() + "category/evenements/";
        // true means the app handles the link itself, here by loading it in the same web view with
        // the extra header.
        assertTrue(shadowOf(web(form)).getWebViewClient().shouldOverrideUrlLoading(web(form), link));
        assertEquals(link, shadowOf(web(form)).getLastLoadedUrl());
        assertEquals("1", shadowOf(web(form)).getLastAdditionalHttpHeaders().get("X-WPAPPNINJA"));
    }

    @Test
    public void nightFlagReachesTheFormAndLinkEntriesLoadTheirPermalink() throws Exception {
        Activity list = Phone.firstRun(site);
        // Night mode is written after the first run and before the drawer tap, so the form opened
        // next carries the night flag.
        app.getSharedPreferences("NIGHTMODE", 0).edit().putInt("NIGHTMODE", 1).commit();
        String url = shadowOf(web(tapDrawer(list, "Nous contacter"))).getLastLoadedUrl();
        // The flag is appended after the colour, and the site then serves a black background.
        assertTrue(url.endsWith("&c=FF5252&night"));
        assertTrue(fetch(url).contains("background:#000000"));
        // A link entry in the drawer loads its permalink directly.
        Activity agenda = tapDrawer(list, "Agenda");
        assertEquals(site.baseUrl() + "category/evenements/", shadowOf(web(agenda)).getLastLoadedUrl());
    }

    @Test
    public void withAllLinkBrowserOffLinksOpenInTheBrowser() throws Exception {
        // With all_link_browser set to "0", a link starts an ACTION_VIEW intent carrying that URL
        // instead of loading in place.
        site.setSetting("all_link_browser", "0");
        Activity form = tapDrawer(Phone.firstRun(site), "Nous contacter");
        String link = site.baseUrl() + "category/evenements/";
        assertTrue(shadowOf(web(form)).getWebViewClient().shouldOverrideUrlLoading(web(form), link));
        Intent browser = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());

        // A link that no app on the phone opens is left alone.
        shadowOf((android.app.Application) app).checkActivities(true);
        // A geo: link that no activity answers is still handled, and the form does not finish.
        assertTrue(shadowOf(web(form)).getWebViewClient().shouldOverrideUrlLoading(web(form), "geo:0,0?q=mairie"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void imageLinkOffersTheDownloadOnceStorageIsAllowed() throws Exception {
        // An image opened through SEOActivity lands in a viewer whose menu offers the download.
        String image = site.baseUrl() + "images/figure-1.png";
        Phone.start(SEOActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(image)));
        Activity viewer = Phone.follow();
        assertEquals(image, shadowOf(web(viewer)).getLastLoadedUrl());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.download));
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Before permission is granted, the tap only asks for storage and queues no download.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the granted answer to the activity, as the system would after the dialog.
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Exactly one download is queued, for the image's own URL.
        assertEquals(Uri.parse(image), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void fileChooserAsksForStorageThenReturnsTheChosenFileOrThePhoto() throws Exception {
        // Registers a camera activity for IMAGE_CAPTURE and Media under the "media" authority, so
        // the chooser can offer a photo.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Robolectric.setupContentProvider(Media.class, "media");
        Activity form = Phone.start(FormActivity.class, new Intent(app, FormActivity.class).putExtra("ID", "1"));
        WebChromeClient chrome = shadowOf(web(form)).getWebChromeClient();
        // A one-slot array, so the lambdas can store the returned files; a lambda can only capture
        // effectively final locals.
        Uri[][] chosen = new Uri[1][];

        // Without storage permission, the chooser is refused with false, and the permission is
        // requested.
        assertFalse(chrome.onShowFileChooser(web(form), files -> chosen[0] = files, null));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(chrome.onShowFileChooser(web(form), files -> chosen[0] = files, null));
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // The chooser wraps an intent that accepts any file type.
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri file = Uri.parse("content://downloads/7");
        // Returns the picked content address as the chooser's result; the callback receives
        // exactly that one address.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);

        assertTrue(chrome.onShowFileChooser(web(form), files -> chosen[0] = files, null));
        chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // The camera capture is offered as the chooser's first extra choice.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // A result with no data means the photo was taken, so the callback gets a file: address
        // whose file exists.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("file", chosen[0][0].getScheme());
        assertTrue(new File(chosen[0][0].getPath()).exists());
    }
}
