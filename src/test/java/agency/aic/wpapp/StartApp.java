package agency.aic.wpapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does, for the site address given with -Dsite, types it into
 * the app's "enter site" dialog, then follows each activity the app starts, printing what each
 * screen shows and saving its picture under target/screens/. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        String site = System.getProperty("site", "127.0.0.1:8088");
        Activity screen = Phone.start(StartActivity.class, Phone.launcherIntent());
        show(screen, 0);
        Phone.enterSite(site);
        for (int n = 1; n < 10 && (screen = Phone.follow()) != null; n++) {
            show(screen, n);
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        // Gives the screen's loads two seconds to arrive.
        for (int i = 0; i < 50; i++) {
            Phone.waitFor(() -> true);
            Thread.sleep(40);
        }
        System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            android.support.v7.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            System.out.println("   title: " + bar.getTitle() + " | subtitle: " + bar.getSubtitle());
        }
        View content = activity.findViewById(appcfeenergiescom.wpapp.R.id.main_content);
        if (content instanceof ListView) {
            ListView list = (ListView) content;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getView(i, null, list).findViewById(appcfeenergiescom.wpapp.R.id.titre);
                if (row instanceof TextView) {
                    System.out.println("   row " + i + ": " + ((TextView) row).getText());
                }
            }
        }
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }
}
