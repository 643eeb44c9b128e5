/*
 * Checks under Robolectric that starting StartActivity with the launcher intent first shows a
 * dialog asking for the site address.
 */
package agency.aic.wpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import appcfeenergiescom.wpapp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void launcherAsksForTheSiteAddress() {
        Activity start = Phone.start(StartActivity.class, Phone.launcherIntent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is found by the appcompat alertTitle id, so the dialog must use the appcompat
        // alert layout; otherwise the lookup gives null and the next line throws.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(start.getString(R.string.entersite), title.getText().toString());
    }
}
