package agency.aic.wpapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import site.SiteServer;

/** The host's part in the tests: the site stand-in in-process, and starting what the app starts. */
final class Phone {
    private Phone() {
    }

    /** Lets the main looper run until the condition holds; false after ten seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app asked for, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system does. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Waits for the app to start an activity, then starts it. */
    static Activity follow() throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null)) {
            return null;
        }
        return start(next[0]);
    }

    /** Types the address into the "enter site" dialog and presses OK, as a user does. */
    static void enterSite(String address) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(address);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Launches the app from the launcher and enters the site: the first screen after the config load. */
    static Activity firstRun(SiteServer site) throws ClassNotFoundException {
        start(StartActivity.class, launcherIntent());
        enterSite(site.baseUrl());
        return follow(follow());
    }

    private static Activity follow(Activity restarted) throws ClassNotFoundException {
        return restarted == null ? null : follow();
    }

    /** The intent as the system delivers it: with the app's activity whose manifest filter takes it, or null. */
    static Intent resolve(Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Opens a link as a browser hands it to the phone: an ACTION_VIEW the manifest routes. */
    static Activity openLink(String link) throws ClassNotFoundException {
        return start(resolve(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)));
    }

    /** Sends a broadcast as the system or another app does (receivers must hold the permission, if any), and lets them run. */
    static void broadcast(Intent intent, String receiverPermission) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent, receiverPermission);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service the app asked for, as the system does (create, then the start command); null if none. */
    static android.app.Service followService() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (next == null) {
            return null;
        }
        Class<? extends android.app.Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class);
        return Robolectric.buildService(type, next).create().startCommand(0, 1).get();
    }

    /** Taps the drawer's menu entry with this title, as a user does. */
    static void tapMenu(Activity activity, String title) {
        android.widget.ExpandableListView menu = activity.findViewById(appcfeenergiescom.wpapp.R.id.RecyclerView);
        android.widget.ListAdapter rows = menu.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            long packed = menu.getExpandableListPosition(i);
            if (android.widget.ExpandableListView.getPackedPositionType(packed) == android.widget.ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && title.equals(menu.getExpandableListAdapter().getChild(android.widget.ExpandableListView.getPackedPositionGroup(packed),
                            android.widget.ExpandableListView.getPackedPositionChild(packed)))) {
                menu.performItemClick(rows.getView(i, null, menu), i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
