/*
 * Checks the post reader against the served site: how it lays out a post natively, how it applies
 * night mode and text size, how it switches to a web view and routes the links tapped there, and
 * what its bubbles, author bio, similar posts, ads, app indexing and rating prompt do. Most tests
 * open post 123 from the list through openFromList, or start the reader directly with an ID extra.
 * loaded waits until the button box is visible, which the tests treat as the post being filled in.
 * Site settings are changed before the list is entered, so the reader sees them.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.AppIndex;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ReadPostActivityTest extends SiteTest {
    /**
     * Title of post 123, also expected in the share text and in the index action.
     */
    private static final String TITLE = "Le festival d'été dévoile sa programmation";

    /** Enters the site and taps the second row of the recent posts: post 123. */
    private ReadPostActivity openFromList() throws Exception {
        // Enters the site afresh on each call, so any site setting a test needs must be set before
        // this.
        ListView rows = Phone.firstRun(site).findViewById(R.id.main_content);
        // At least two rows are needed because the click below picks position 1.
        assertTrue(Phone.waitFor(() -> rows.getAdapter().getCount() > 1));
        // Position 1 with id 1 is the second row, post 123 in the site data; the tests pass with a
        // null row view here.
        rows.performItemClick(null, 1, 1);
        return loaded((ReadPostActivity) Phone.follow());
    }

    private static ReadPostActivity loaded(ReadPostActivity read) {
        // The button box turning visible is the one sign waited on; every caller asserts on text,
        // images or buttons only after it.
        assertTrue(Phone.waitFor(() -> read.findViewById(R.id.box_bouton).getVisibility() == View.VISIBLE));
        return read;
    }

    private static int bitmapWidth(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Reports 0 while the view holds no bitmap yet, so waitFor can poll until the download has
        // landed.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Moves in steps of 25 pixels toward to, then lands exactly on to; for example 300 to 250
     * scrolls to 300, 275 and then 250. The run of small moves plays the part of a finger drag,
     * and the one-second idle lets the toolbar's animation finish before its position is read.
     */
    private static void scrollTo(ScrollBinder scroll, int from, int to) {
        for (int y = from; y != to; y += Integer.signum(to - from) * 25) {
            scroll.scrollTo(0, y);
        }
        scroll.scrollTo(0, to);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void readsAPostNativelyAndTheToolbarFollowsTheScroll() throws Exception {
        ReadPostActivity read = openFromList();
        assertEquals(TITLE, text(read, R.id.titre));
        assertEquals("5 avril 2024", text(read, R.id.ilya));
        assertEquals("Claire Martin", text(read, R.id.authorname));
        Spanned html = (Spanned) ((TextView) read.findViewById(R.id.texte)).getText();
        // Waits for both downloaded bitmaps, 640 pixels wide for the post image and 96 for the
        // author picture, and for the inline image span to get non-empty bounds, since all of them
        // arrive after the text.
        assertTrue(Phone.waitFor(() -> bitmapWidth(read, R.id.image) == 640 && bitmapWidth(read, R.id.trombine) == 96
                && html.getSpans(0, html.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0));
        assertTrue(html.toString().startsWith("Le festival d'été accueillera vingt concerts gratuits"));
        // The body's HTML must keep its structure as spans: three bullet items, one quote drawn
        // with ColoredQuoteSpan, and a first link pointing at the category page.
        assertEquals(3, html.getSpans(0, html.length(), BulletSpan.class).length);
        assertEquals(1, html.getSpans(0, html.length(), ColoredQuoteSpan.class).length);
        assertEquals(site.baseUrl() + "category/actualites/", html.getSpans(0, html.length(), URLSpan.class)[0].getURL());

        ScrollBinder scroll = read.findViewById(R.id.supercontent);
        Toolbar bar = read.findViewById(R.id.toolbar);
        // Scrolling down 300 pixels pushes the toolbar up by its full height; scrolling back up 50
        // pixels is enough to bring it back to 0.
        scrollTo(scroll, 0, 300);
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0.5);
        scrollTo(scroll, 300, 250);
        assertEquals(0, bar.getTranslationY(), 0.5);
    }

    @Test
    public void nightModeAndTextSizeSettingsStyleTheReader() throws Exception {
        Activity list = Phone.firstRun(site);
        // Both preferences are written through the list before the reader starts, so the reader
        // picks them up when it is created.
        list.getSharedPreferences("NIGHTMODE", 0).edit().putInt("NIGHTMODE", 1).commit();
        list.getSharedPreferences("readsize", 0).edit().putString("readsize", "big").commit();
        ReadPostActivity read = loaded((ReadPostActivity) Phone.start(new Intent(list, ReadPostActivity.class).putExtra("ID", "123")));
        TextView title = read.findViewById(R.id.titre);
        assertEquals(Color.BLACK, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        TextView body = read.findViewById(R.id.texte);
        // 22 times scaledDensity is 22sp in pixels, the body size the test expects for "big".
        assertEquals(22 * read.getResources().getDisplayMetrics().scaledDensity, body.getTextSize(), 0.01);
        // Luminance over 0.5 checks for a light body color on the night background without pinning
        // its exact value.
        assertTrue(Color.luminance(body.getCurrentTextColor()) > 0.5);
    }

    @Test
    public void webViewModeLoadsThePermalinkWithTheAppHeadersAndRoutesLinks() throws Exception {
        // webview set to 1 makes the reader load the post's permalink in the web view instead of
        // rendering its text.
        site.setSetting("webview", "1");
        site.setSetting("third_party_admob_bottom", "ca-app-pub-0000000000000000/0000000002");
        ReadPostActivity read = openFromList();
        WebView web = read.findViewById(R.id.webview);
        String permalink = site.baseUrl() + "le-festival-d-ete-devoile-sa-programmation/";
        assertEquals(permalink, shadowOf(web).getLastLoadedUrl());
        // The load must carry exactly these three headers; the night header is 0 because no night
        // preference was set.
        assertEquals(Map.of("X-WPAPPNINJA", "1", "X-WPAPPNINJA-NIGHT", "0", "X-WPAPPNINJA-DEMO", "1"),
                shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals(View.GONE, read.findViewById(R.id.texte).getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's callbacks are called by hand because Robolectric's WebView loads nothing on
        // its own.
        client.onPageStarted(web, permalink, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.superload).getVisibility());
        // The bottom ad comes once the page has loaded.
        ViewGroup ad = read.findViewById(R.id.adView_bottom);
        assertEquals(0, ad.getChildCount());
        // Progress 100 marks the finished load; only then is an AdView put into the bottom slot.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // A link on the same site stays in the web view: the call returns true, the URL loads
        // there with the app headers again, and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, site.baseUrl() + "category/actualites/"));
        assertEquals(site.baseUrl() + "category/actualites/", shadowOf(web).getLastLoadedUrl());
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-WPAPPNINJA"));
        assertNull(Phone.nextStarted());
        // The linked page brings its own ad in place of the first one.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Still one child after the second load: the new ad replaces the old one instead of
        // stacking under it.
        assertEquals(1, ad.getChildCount());

        // A link to another host leaves the web view: with the default all_link_browser it opens
        // the form screen on that URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://claire.example.org/"));
        Intent form = Phone.nextStarted();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("https://claire.example.org/", form.getStringExtra("permalink"));
        // The preference is read at tap time, so writing it on the open reader is enough to send
        // the next outside link to an implicit VIEW intent.
        read.getSharedPreferences("all_link_browser", 0).edit().putString("all_link_browser", "0").commit();
        client.shouldOverrideUrlLoading(web, "https://claire.example.org/");
        Intent browser = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://claire.example.org/", browser.getDataString());
    }

    @Test
    public void anEntryWithoutTextIsShownInTheWebViewEvenInNativeMode() throws Exception {
        // The same site, but the page "À propos" (2) has no text.
        site.stop();
        // Builds a copy of the site data in a temporary folder, starts a new server on it, then
        // deletes the copy.
        Path dir = Files.createTempDirectory("site");
        String data = Files.readString(Paths.get("stubs/site/site.json"));
        // The pattern matches from the content field that starts with the page's text to the end
        // of that line, and replaceFirst swaps only that first match for an empty content.
        Files.writeString(dir.resolve("site.json"), data.replaceFirst("\"content\": \"<p>Ce site raconte.*", "\"content\": \"\""));
        site = SiteServer.start(0, dir);
        Files.delete(dir.resolve("site.json"));
        Files.delete(dir);
        Activity list = Phone.firstRun(site);
        // Page 2, now without text, is loaded in the web view on its permalink even though webview
        // is not set, and the text view stays hidden.
        ReadPostActivity page = loaded((ReadPostActivity) Phone.start(new Intent(list, ReadPostActivity.class).putExtra("ID", "2")));
        assertEquals(site.baseUrl() + "a-propos/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.texte).getVisibility());
    }

    @Test
    public void aPostShowsItsBioSimilarPostsCommentCountAdsAndIsIndexed() throws Exception {
        site.setSetting("third_party_admob_top", "ca-app-pub-0000000000000000/0000000001");
        site.setSetting("third_party_admob_bottom", "ca-app-pub-0000000000000000/0000000002");
        ReadPostActivity read = openFromList();
        assertEquals(View.VISIBLE, read.findViewById(R.id.biobox).getVisibility());
        assertEquals("Claire Martin", text(read, R.id.bioname));
        assertTrue(text(read, R.id.biocontent).startsWith("Journaliste locale depuis quinze ans"));
        assertEquals("https://claire.example.org/", text(read, R.id.biourl));
        assertEquals("12", text(read, R.id.commentaireCount));
        assertEquals(View.VISIBLE, read.findViewById(R.id.ButtonSendFeedback).getVisibility());
        for (int id : new int[] {R.id.adView_top, R.id.adView_bottom}) {
            ViewGroup ad = read.findViewById(id);
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertTrue(ad.getChildAt(0) instanceof AdView);
        }
        assertEquals("http://schema.org/ViewAction " + TITLE + " " + site.baseUrl() + "le-festival-d-ete-devoile-sa-programmation/"
                + " android-app://appcfeenergiescom.wpapp/http/" + site.baseUrl().substring(7) + "le-festival-d-ete-devoile-sa-programmation/",
                String.valueOf(AppIndex.AppIndexApi.currentAction()));

        ViewGroup similar = read.findViewById(R.id.similairebibox_list);
        // Two children come before the three similar posts, so the first similar post is child 2.
        assertEquals(2 + 3, similar.getChildCount());
        View first = similar.getChildAt(2);
        assertEquals("Collecte des déchets : nouveaux horaires", ((TextView) first.findViewById(R.id.titre)).getText().toString());
        first.performClick();
        // Built as a controller rather than started through Phone, so it can be paused and stopped
        // below.
        ActivityController<ReadPostActivity> other = Robolectric.buildActivity(ReadPostActivity.class, Phone.nextStarted()).setup();
        assertTrue(text(loaded(other.get()), R.id.texte).startsWith("À partir du premier avril"));
        assertTrue(AppIndex.AppIndexApi.currentAction().toString().contains(" Collecte des déchets : nouveaux horaires "));
        other.pause().stop();
        // Stopping the second reader ends its index action, leaving none current.
        assertNull(AppIndex.AppIndexApi.currentAction());
    }

    @Test
    public void theBubblesFavouriteSilenceShareAndOpenInBrowser() throws Exception {
        ReadPostActivity read = openFromList();
        read.findViewById(R.id.imageButton).performClick();
        View favourite = read.findViewById(R.id.buttonAddFavori);
        View silence = read.findViewById(R.id.buttonSilent);
        View share = read.findViewById(R.id.buttonShare);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        assertEquals(View.VISIBLE, silence.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        // Gives the opening animation a second so the positions read below are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bubbles open on screen, between the toolbar and the menu button.
        View box = read.findViewById(R.id.box_bouton);
        for (View bubble : new View[] {favourite, silence, share}) {
            // A bubble's top on screen sums the box's top and translation with the bubble's own
            // top and translation, since both are moved by the animation.
            float top = box.getTop() + box.getTranslationY() + bubble.getTop() + bubble.getTranslationY();
            assertTrue(top >= read.findViewById(R.id.toolbar).getBottom());
            assertTrue(top + bubble.getHeight() <= box.getTop() + read.findViewById(R.id.imageButton).getTop());
        }

        favourite.performClick();
        assertEquals(read.getString(R.string.nowfavori), ShadowToast.getTextOfLatestToast());
        // Favourites are kept as ids wrapped in '!', here only post 123.
        assertEquals("!123!", read.getSharedPreferences("FAVORIS", 0).getString("FAVORIS", ""));
        silence.performClick();
        assertEquals(read.getString(R.string.nowdiscrete) + " Actualités", ShadowToast.getTextOfLatestToast());
        // The silence bubble excludes the post's category, id 3 named Actualités, and a second tap
        // takes it out again, leaving an empty string.
        assertEquals("!3!", read.getSharedPreferences("EXCLUDE_CAT", 0).getString("EXCLUDE_CAT", ""));
        silence.performClick();
        assertEquals("", read.getSharedPreferences("EXCLUDE_CAT", 0).getString("EXCLUDE_CAT", ""));

        share.performClick();
        Intent chooser = Phone.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the title, one space, then the permalink.
        assertEquals(TITLE + " " + site.baseUrl() + "le-festival-d-ete-devoile-sa-programmation/", send.getStringExtra(Intent.EXTRA_TEXT));

        // With the default link setting, the toolbar's open-in-browser item opens the form screen
        // on the permalink, not an outside browser.
        assertTrue(((Toolbar) read.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_open_browser, 0));
        Intent browser = Phone.nextStarted();
        assertEquals(FormActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(site.baseUrl() + "le-festival-d-ete-devoile-sa-programmation/", browser.getStringExtra("permalink"));
    }

    @Test
    public void aPageFromTheDrawerHidesAuthorDateAndFavourite() throws Exception {
        Activity list = Phone.firstRun(site);
        ExpandableListView drawer = list.findViewById(R.id.RecyclerView);
        // Child 2 of group 0 is the "À propos" page; getFlatListPosition turns the packed child
        // position into the list position the click needs.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
        ReadPostActivity page = loaded((ReadPostActivity) Phone.follow());
        assertEquals("À propos", text(page, R.id.titre));
        assertTrue(text(page, R.id.texte).startsWith("Ce site raconte chaque jour"));
        page.findViewById(R.id.imageButton).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.hide_me_1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttonShare).getVisibility());
        // assertFalse instead of a fixed state lets these buttons be either GONE or INVISIBLE.
        assertFalse(page.findViewById(R.id.buttonAddFavori).getVisibility() == View.VISIBLE);
        assertFalse(page.findViewById(R.id.buttonSilent).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.biobox).getVisibility());
    }

    @Test
    public void theRatingPromptShowsWhenTheOpenCounterReachesTheThreshold() throws Exception {
        // With threshold 2 the prompt shows on the second opening; after the neutral answer, two
        // more openings show nothing and the third shows a new dialog.
        site.setSetting("rating_seuil", "2");
        Activity list = Phone.firstRun(site);
        Intent post = new Intent(list, ReadPostActivity.class).putExtra("ID", "123");
        Dialog before = ShadowDialog.getLatestDialog();
        Phone.start(post);
        // The same dialog object as before means the first opening showed no dialog.
        assertTrue(before == ShadowDialog.getLatestDialog());
        Phone.start(post);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Vous aimez l'application ?", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        prompt.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Lets the neutral button's work run before the next openings are counted.
        shadowOf(Looper.getMainLooper()).idle();
        Phone.start(post);
        Phone.start(post);
        assertTrue(prompt == ShadowDialog.getLatestDialog());
        Phone.start(post);
        assertFalse(prompt == ShadowDialog.getLatestDialog());
    }
}
