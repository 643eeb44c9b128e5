/*
 * Tests the update offer that appears when a post is opened. Each test starts from the list
 * reached by Phone.firstRun on the in-process site, then changes version_app and opens the first
 * post with openPost. It checks what the offer's buttons do to the needupdate preference and
 * whether a restart follows. openPost returns null when loading the post brings no update dialog.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest extends SiteTest {
    private Activity list;

    @Before
    public void setUp() throws Exception {
        list = Phone.firstRun(site);
    }

    /** Taps the first post of the list and returns the update offer that its load brings, or null. */
    private AlertDialog openPost(Activity from) throws Exception {
        // The latest dialog is recorded before the tap so a newly shown offer can be told apart
        // from an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView rows = from.findViewById(R.id.main_content);
        assertTrue(Phone.waitFor(() -> rows.getAdapter().getCount() > 0));
        rows.performItemClick(null, 0, 0);
        Activity read = Phone.follow();
        // The wait ends either on a new dialog or on box_bouton becoming visible, which this test
        // takes to mean the post loaded with no offer.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != before
                || read.findViewById(R.id.box_bouton).getVisibility() == android.view.View.VISIBLE);
        Dialog offer = ShadowDialog.getLatestDialog();
        if (offer == before || !offer.isShowing()) {
            return null;
        }
        TextView title = offer.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // Any new dialog other than the update offer fails the test instead of returning null.
        assertEquals(read.getString(R.string.update), title.getText().toString());
        return (AlertDialog) offer;
    }

    private String needUpdate() {
        // Reads the "needupdate" key from preferences of the same name; it is "" when that key was
        // never written.
        return list.getSharedPreferences("needupdate", 0).getString("needupdate", "");
    }

    @Test
    public void aNewerVersionOffersTheRestartAndRefreshRestartsTheApp() throws Exception {
        site.setSetting("version_app", "2.4.0");
        AlertDialog offer = openPost(list);
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the preference and the
        // started intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Refresh sets needupdate to "0" and restarts StartActivity with CLEAR_TOP.
        assertEquals("0", needUpdate());
        Intent restart = Phone.nextStarted();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The generic build asks for the site again on a restart, then reloads it.
        Phone.start(restart);
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        Activity home = Phone.follow();
        assertTrue(home instanceof ListActivity);
        assertEquals(null, openPost(home));
    }

    @Test
    public void laterKeepsTheOfferForTheNextLoad() throws Exception {
        site.setSetting("version_app", "2.4.0");
        openPost(list).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Later leaves needupdate at "1", so opening a post from the same list shows the offer
        // again.
        assertEquals("1", needUpdate());
        assertTrue(openPost(list) != null);
    }

    @Test
    public void theSameVersionOrARestartThatReloadsTheConfigOffersNothing() throws Exception {
        assertEquals(null, openPost(list));
        site.setSetting("version_app", "2.4.0");
        Phone.start(StartActivity.class, Phone.launcherIntent());
        Phone.enterSite(site.baseUrl());
        Phone.follow();
        Activity home = Phone.follow();
        assertEquals(null, openPost(home));
        // After a launch that reloads the config, the new version is stored and needupdate is not
        // "1", so no offer appears.
        assertFalse("1".equals(needUpdate()));
        assertEquals("2.4.0", list.getSharedPreferences("version_app", 0).getString("version_app", ""));
    }
}
