/*
 * Robolectric tests that reach the post list through Phone.firstRun against the site server held
 * in the inherited site field, then check paging, pull-to-refresh, row styling, favourites, the
 * drawer's entries and the settings round trip. Loads finish off the test thread, so most checks
 * poll through Phone.waitFor, which idles the main looper between tries. Several tests build a
 * second ListActivity from the first one's intent to see what survives a restart through
 * PreferenceStore. The helpers at the end rebuild rows with getView(row, null, list), so each
 * check reads a freshly bound view rather than a child the list recycled.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The post list and its drawer, from the first run on. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest extends SiteTest {

    /**
     * Paging: ten rows per full page, then eight more rows' worth until a short page ends it.
     */
    @Test
    public void scrollingNearTheEndOfAFullPageLoadsTheNextTen() throws Exception {
        // firstRun launches StartActivity, types the site address, follows the activity it starts
        // and then the one that activity starts.
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        assertEquals(10, StartFlowTest.titles(home).size());

        // Selecting row 9, the last of the first page, brings the list's end into view, which is
        // what asks for the next page.
        list.setSelection(9);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 20));
        assertEquals("Le club de football monte en division", title(list, 10));
        list.setSelection(19);
        // 23 rows means the third page brought only three posts.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 23));
        list.setSelection(22);
        // After the short page, reaching row 22 must not load more, so this wait runs its full ten
        // seconds and returns false.
        assertFalse(Phone.waitFor(() -> list.getAdapter().getCount() > 23));
    }

    @Test
    public void aNextPageWithABrokenItemShowsTheItemsBeforeItAndHidesTheLoadingView() throws Exception {
        // The second page answer holds one complete post and one object with only an id, so its
        // parsing fails partway.
        site.setAnswer("recent/10/", "{\"data\":[{\"id\":\"90\",\"titre\":\"Le marché rouvre\",\"texte\":\"Samedi.\",\"image\":\"\","
                + "\"cat\":\"Actualités\",\"sticky\":\"0\",\"maxID\":\"90\"},{\"id\":\"91\"}]}");
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        StartFlowTest.titles(home);
        list.setSelection(9);
        // 11 is the ten first-page rows plus the one post that came before the broken object.
        assertTrue(Phone.waitFor(() -> list.getCount() == 11));
        assertEquals("Le marché rouvre", title(list, 10));
        // The loading view is hidden even though that page's parsing failed.
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void pullingTheListDownReloadsItsFirstPage() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        StartFlowTest.titles(home);
        // A second page is loaded first, so a reload that gives ten rows shows the first page
        // replaced the twenty.
        list.setSelection(9);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 20));
        // Back at the top, so the swipe layout lets the pull through instead of scrolling the
        // list.
        list.setSelection(0);
        // Lets the scroll to the top settle on the main looper before the gesture starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View swipe = home.findViewById(R.id.activity_main_swipe_refresh_layout);
        // A synthetic drag: down at y 20, moves every 20 px from 40 to 400, up at 400, all sharing
        // the down time.
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 420, MotionEvent.ACTION_UP, 100, 400, 0));
        // Nothing draws under Robolectric, so the swipe layout's child animations are ended by
        // hand; the refresh follows from their end.
        finishAnimations((android.view.ViewGroup) swipe);

        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 10));
        assertEquals("La médiathèque agrandit ses horaires", title(list, 0));
        // The spinner stops once the first page is back.
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) swipe).isRefreshing());
    }

    @Test
    public void theFeaturedPostTakesItsImageColoursAndKeepsThem() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        StartFlowTest.titles(home);
        // The first row's jaime view gets a ColorDrawable only once the featured image's colours
        // are applied, so this waits for that.
        assertTrue(Phone.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.jaime).getBackground() instanceof ColorDrawable));
        View shown = list.getChildAt(0);
        int back = ((ColorDrawable) shown.findViewById(R.id.jaime).getBackground()).getColor();
        int text = ((TextView) shown.findViewById(R.id.titre)).getCurrentTextColor();
        assertTrue(android.graphics.Color.red(back) > 0xF0 && android.graphics.Color.blue(back) < 0x10);   // post-104's orange

        // A fresh view for the same position must show the same colours, so they are kept for the
        // post and not worked out again.
        View rebound = list.getAdapter().getView(0, null, list);
        assertEquals(back, ((ColorDrawable) rebound.findViewById(R.id.jaime).getBackground()).getColor());
        assertEquals(text, ((TextView) rebound.findViewById(R.id.titre)).getCurrentTextColor());
    }

    @Test
    public void theStarTogglesAFavouriteThatStaysAfterARestart() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        StartFlowTest.titles(home);
        // Row 1 is post 123, as the next assertion shows.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.favorited).performClick();
        // The favourites preference keeps each id between two exclamation marks, so one favourite
        // 123 reads "!123!".
        assertEquals("!123!", new PreferenceStore(home).loadString("FAVORIS"));

        // A second activity built from the same intent reads the stored favourites, as after a
        // restart.
        ListActivity again = Robolectric.buildActivity(ListActivity.class, home.getIntent()).setup().get();
        StartFlowTest.titles(again);
        ImageView star = list(again).getAdapter().getView(1, null, list(again)).findViewById(R.id.favorited);
        // getCreatedFromResId tells which drawable resource the star was given.
        assertEquals(R.drawable.fav_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        // Tapping the lit star again removes the only id, leaving an empty string.
        assertEquals("", new PreferenceStore(home).loadString("FAVORIS"));
        assertEquals(R.drawable.starr, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowsAreNewBoldOrGreyByTheReadFlagsAndTheStoredMaxId() throws Exception {
        // The site's maxID setting reaches the app's preferences during the config load, as the
        // next assertion checks.
        site.setSetting("maxID", "120");
        ListActivity home = (ListActivity) Phone.firstRun(site);
        ListView list = list(home);
        StartFlowTest.titles(home);
        PreferenceStore prefs = new PreferenceStore(home);
        assertEquals(Integer.valueOf(120), prefs.loadInt("maxID"));
        // Marks post 122 read in the form the list reads, before any row below is bound.
        prefs.saveInt("read122", 0);

        assertTrue(isBold(list, 1));       // 123: unread, above maxID
        assertFalse(isBold(list, 2));      // 122: read
        assertFalse(isBold(list, 4));      // 120: not above maxID

        // With no active network, the next activity shows the cached page instead of loading one.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListActivity offline = Robolectric.buildActivity(ListActivity.class, home.getIntent()).setup().get();
        StartFlowTest.titles(offline);
        ListView cached = list(offline);
        assertEquals(10, cached.getAdapter().getCount());
        View unread = cached.getAdapter().getView(1, null, cached);
        View read = cached.getAdapter().getView(2, null, cached);
        // Offline, post 123, never opened, comes out grey 0xFF787878 with its image at alpha 0.4;
        // post 122, read, keeps its colour and full alpha.
        assertEquals(0xFF787878, ((TextView) unread.findViewById(R.id.titre)).getCurrentTextColor());
        assertEquals(0.4f, unread.findViewById(R.id.image).getAlpha(), 0.001);
        assertNotEquals(0xFF787878, ((TextView) read.findViewById(R.id.titre)).getCurrentTextColor());
        assertEquals(1f, read.findViewById(R.id.image).getAlpha(), 0.001);
    }

    @Test
    public void rowsAreCompactOrCardsByTheSetting() throws Exception {
        // "small" gives compact rows: no divider and a horizontal row layout.
        site.setSetting("list_default_size", "small");
        ListActivity compact = (ListActivity) Phone.firstRun(site);
        StartFlowTest.titles(compact);
        ListView list = list(compact);
        assertEquals(0, list.getDividerHeight());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list.getAdapter().getView(1, null, list)).getOrientation());

        // A stored TYPE_DE_VUE of 0 overrides the site setting on the next build and gives cards:
        // a 20 px divider and a vertical row.
        new PreferenceStore(compact).saveInt("TYPE_DE_VUE", 0);
        ListActivity cards = Robolectric.buildActivity(ListActivity.class, compact.getIntent()).setup().get();
        StartFlowTest.titles(cards);
        assertEquals(20, list(cards).getDividerHeight());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) list(cards).getAdapter().getView(1, null, list(cards))).getOrientation());
    }

    @Test
    public void theFloatingAdUnitShowsTheAdBar() throws Exception {
        // A floating ad unit makes the list show the ad bar with an AdView as its first child.
        site.setSetting("third_party_admob_float", "ca-app-pub-3940256099942544/6300978111");
        ListActivity home = (ListActivity) Phone.firstRun(site);

        LinearLayout bar = home.findViewById(R.id.floatingbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void aCategoryEntryReloadsTheListInPlaceWithItsSubtitle() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        StartFlowTest.titles(home);

        // Drawer group 0, child 1 is the "Tutoriels" category.
        tapEntry(home, 1);

        // No activity is started: the same list reloads with the category's posts and the toolbar
        // subtitle shows its name.
        assertEquals(null, Phone.nextStarted());
        assertEquals("Tutoriels", StartFlowTest.bar(home).getSubtitle());
        assertTrue(Phone.waitFor(() -> list(home).getAdapter().getCount() == 6));
        assertEquals("Photographier la nuit avec un téléphone", title(list(home), 1));
    }

    @Test
    public void aCategoryTappedWhileAnotherStillLoadsShowsOnlyItsOwnPosts() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        StartFlowTest.titles(home);
        // The app's loads wait in line behind a slow one, as on a slow network.
        CountDownLatch network = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one after another on a shared serial executor, so this task
        // blocking on the latch holds both category loads in line behind it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    network.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        // Two category taps queue two loads; the first one's result must not end up in the list
        // shown for the second.
        tapEntry(home, 0);
        tapEntry(home, 1);
        network.countDown();

        // The wait ends on the first non-empty list, which must already be the six Tutoriels posts
        // only.
        assertTrue(Phone.waitFor(() -> list(home).getAdapter().getCount() > 0));
        assertEquals(6, list(home).getAdapter().getCount());
        assertEquals("Photographier la nuit avec un téléphone", title(list(home), 1));
    }

    @Test
    public void aRowImageReboundToNoImageKeepsThePlaceholder() throws Exception {
        Activity home = Phone.firstRun(site);
        ImageLoader loader = new ImageLoader(home);
        ImageView row = new ImageView(home);
        ImageView other = new ImageView(home);
        String image = site.baseUrl() + "images/figure-2.png";
        // row asks for the image, then is rebound to no image before the download can finish.
        loader.displayImage(image, row);
        loader.displayImage("", row);
        // other asks for the same image; its bitmap arriving shows the download is done.
        loader.displayImage(image, other);
        assertTrue(Phone.waitFor(() -> other.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(other.getDrawable()).getCreatedFromResId() != R.drawable.defaut));
        // Gives any late delivery to row time to post, and the idle below runs it, before row is
        // checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // row still shows the defaut placeholder, not the image it was first bound to.
        assertEquals(R.drawable.defaut, shadowOf(row.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pageFormLinkAndQrCodeEntriesOpenWhatTheyName() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);

        // Entries 2 to 5 are a page, a form, a link and a QR code scan; each tap leaves one
        // started intent.
        tapEntry(home, 2);
        Intent page = Phone.nextStarted();
        assertEquals(ReadPostActivity.class.getName(), page.getComponent().getClassName());
        // Both extras are strings: the page id "2" and isPage "1".
        assertEquals("2", page.getStringExtra("ID"));
        assertEquals("1", page.getStringExtra("isPage"));

        tapEntry(home, 3);
        Intent form = Phone.nextStarted();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("1", form.getStringExtra("ID"));
        assertEquals("Nous contacter", form.getStringExtra("preloadTitre"));

        tapEntry(home, 4);
        Intent inApp = Phone.nextStarted();
        assertEquals(FormActivity.class.getName(), inApp.getComponent().getClassName());
        // With links kept in the app, the link entry opens FormActivity on the link's address.
        assertEquals(site.baseUrl() + "category/evenements/", inApp.getStringExtra("permalink"));

        tapEntry(home, 5);
        Intent scan = Phone.nextStarted();
        // The QR entry starts only the scanner's action, without naming a component.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    }

    @Test
    public void aLinkEntryOpensTheBrowserWhenLinksAreNotKeptInTheApp() throws Exception {
        // all_link_browser "0" sends the link entry to the system with ACTION_VIEW and the link as
        // data.
        site.setSetting("all_link_browser", "0");
        ListActivity home = (ListActivity) Phone.firstRun(site);

        tapEntry(home, 4);
        Intent browser = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site.baseUrl() + "category/evenements/", browser.getDataString());
    }

    @Test
    public void homeFavouritesAndSubscriptionsOpenTheirLists() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        StartFlowTest.titles(home);
        // Makes the post in row 2 a favourite, so the favourites list holds exactly that one
        // title.
        list(home).getAdapter().getView(2, null, list(home)).findViewById(R.id.favorited).performClick();
        // Excludes category 3 in the same !id! format the favourites use.
        new PreferenceStore(home).saveString("EXCLUDE_CAT", "!3!");

        home.findViewById(R.id.favoriitem).performClick();
        // The drawer entry starts an activity, and that activity starts the list, which follow
        // waits for and starts.
        Phone.start(Phone.nextStarted());
        Activity favourites = Phone.follow();
        assertEquals("Favoris", StartFlowTest.bar(favourites).getSubtitle());
        assertEquals(java.util.List.of("Course solidaire du printemps"), StartFlowTest.titles(favourites));

        home.findViewById(R.id.aboitem).performClick();
        Phone.start(Phone.nextStarted());
        Activity subscriptions = Phone.follow();
        assertEquals("Articles de mes abonnements", StartFlowTest.bar(subscriptions).getSubtitle());
        assertEquals("Course solidaire du printemps", StartFlowTest.titles(subscriptions).get(0));

        home.findViewById(R.id.homepageitem).performClick();
        Phone.start(Phone.nextStarted());
        Activity recent = Phone.follow();
        assertEquals("Articles récents", StartFlowTest.bar(recent).getSubtitle());
        assertEquals("La médiathèque agrandit ses horaires", StartFlowTest.titles(recent).get(0));
    }

    @Test
    public void anEmptyAnswerShowsTheNoResultText() throws Exception {
        ListActivity home = (ListActivity) Phone.firstRun(site);
        // No favourite was starred, so the favourites list gets an empty answer.
        home.findViewById(R.id.favoriitem).performClick();
        Phone.start(Phone.nextStarted());
        Activity favourites = Phone.follow();

        // The empty answer shows the noresult text and hides the list.
        assertTrue(Phone.waitFor(() -> favourites.findViewById(R.id.noresult).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list(favourites).getVisibility());
    }

    @Test
    public void theSettingsEntryOpensTheSettingsAndTheListIsRebuiltOnReturn() throws Exception {
        // firstRun is done by hand here so the ListActivity's controller stays available to drive
        // its lifecycle.
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        Intent[] next = new Intent[1];
        // The array lets the lambda store the intent it found, since a lambda can only capture
        // effectively final locals.
        assertTrue(Phone.waitFor(() -> (next[0] = Phone.nextStarted()) != null));
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, next[0]).setup();
        ListActivity home = controller.get();

        home.findViewById(R.id.settingitem).performClick();
        assertEquals(HideActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
        // Pausing through resuming again is what returning from the settings screen does to the
        // list.
        controller.pause().stop().restart().start().resume();

        // On return the list finishes itself and starts a new ListActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so the list is rebuilt with the new settings.
        assertTrue(home.isFinishing());
        Intent rebuilt = Phone.nextStarted();
        assertEquals(ListActivity.class.getName(), rebuilt.getComponent().getClassName());
        assertTrue((rebuilt.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theFeaturedToolbarActionOpensItsTarget() throws Exception {
        // Flagging menu entry 1 as featured puts it on the toolbar; the test finds it there by id
        // 200.
        site.setMenuField(1, "feat", "1");
        ListActivity home = (ListActivity) Phone.firstRun(site);

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(200, 0));
        Intent start = Phone.nextStarted();
        // The featured action starts an activity carrying PAGE_ID 5, which then opens the
        // Tutoriels category list with its six posts.
        assertEquals(5, start.getIntExtra("PAGE_ID", 0));
        Phone.start(start);
        Activity category = Phone.follow();
        assertEquals("Tutoriels", StartFlowTest.bar(category).getSubtitle());
        assertEquals(6, StartFlowTest.titles(category).size());
    }

    /** Ends the views' running animations, as the parent's next drawing pass does. */
    private static void finishAnimations(android.view.ViewGroup group) throws Exception {
        // onAnimationEnd is protected on View, so it is reached by reflection.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children with an animation set get the call; deeper views are left as
            // they are.
            if (group.getChildAt(i).getAnimation() != null) {
                end.invoke(group.getChildAt(i));
            }
        }
    }

    private static void tapEntry(ListActivity activity, int index) {
        ExpandableListView drawer = activity.findViewById(R.id.RecyclerView);
        // Packs group 0, child index into the position form the drawer uses.
        long packed = ExpandableListView.getPackedPositionForChild(0, index);
        // The flat row depends on which groups are expanded above it, so it is asked of the drawer
        // rather than worked out.
        int flat = drawer.getFlatListPosition(packed);
        // The click takes a freshly built row view, the flat position and the child index as the
        // item id.
        drawer.performItemClick(drawer.getAdapter().getView(flat, null, drawer), flat, index);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.main_content);
    }

    /**
     * Reads the title from a newly bound view, so rows not currently on screen can be checked too.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.titre)).getText().toString();
    }

    private static boolean isBold(ListView list, int row) {
        TextView title = list.getAdapter().getView(row, null, list).findViewById(R.id.titre);
        // A null typeface counts as not bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
