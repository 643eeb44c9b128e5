/*
 * Receives a link to the site and routes it inside the app. Without a network it shows a toast and
 * closes. Otherwise it rewrites the link's scheme to match the stored site URL. It then sends the
 * site's home URL to StartActivity, image links to FormActivity and any other link to
 * ReadPostActivity. It calls finish before starting the target, so it closes once onCreate
 * returns.
 */
package agency.aic.wpapp;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

public class SEOActivity extends AppCompatActivity {

    /**
     * Is internet available?
     *
     * @return true if internet is available
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts, so this returns true before the
        // connection is fully up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seo);
        PreferenceStore prefs = new PreferenceStore(this);
        if (isNetworkAvailable()) {
            // finish() only marks the activity to close; the rest of onCreate still runs and
            // starts the target screen.
            finish();
            overridePendingTransition(0, 0);
            Uri deepLinkData=getIntent().getData();
            // The last four characters of the link, taken before the rewrites below: "photo.png"
            // gives ".png" and "photo.jpeg" gives "jpeg", which is why "jpeg" is matched without a
            // dot.
            String ext=deepLinkData.toString().substring(deepLinkData.toString().length() - 4);
            if (deepLinkData.toString().contains(getString(R.string.app_uri).replaceAll("\\.","")+"://")) {
                //Replace bad uri if in-app
                deepLinkData=Uri.parse(deepLinkData.toString().replaceAll(getString(R.string.app_uri).replaceAll("\\.","")+"://", "http://"));
            }
            if (prefs.loadString("mainUrl").contains("https://")) {
                deepLinkData=Uri.parse(deepLinkData.toString().replaceAll("http://", "https://"));
            }else if (prefs.loadString("mainUrl").contains("http://")) {
                deepLinkData=Uri.parse(deepLinkData.toString().replaceAll("https://", "http://"));
            }
            if (!(deepLinkData.toString().equals(prefs.loadString("mainUrl")) || (deepLinkData.toString()+"/").equals(prefs.loadString("mainUrl")))) {
                //Go in-app
                if ((ext.equals(".png") || ext.equals(".jpg") || ext.equals("jpeg") || ext.equals(".gif") || ext.equals(".bmp"))) {
                    Intent imageIntent=new Intent(this, FormActivity.class);
                    imageIntent.putExtra("permalink",deepLinkData.toString());
                    startActivity(imageIntent);
                }else{
                    Intent postIntent = new Intent(SEOActivity.this, ReadPostActivity.class);
                    String permaToSend=deepLinkData.toString().replaceAll("/", "__sla_sh__").replaceAll(":", "__dot__").replaceAll("__sla_sh____sla_sh____sla_sh__", "__sla_sh____sla_sh__");
                    postIntent.putExtra("ID", permaToSend);
                    /*only for SEO*/
                    postIntent.putExtra("isSEO", "1");
                    postIntent.putExtra("completePerma", deepLinkData.toString());
                    startActivity(postIntent);
                }
            }else{
                //Open app->No deeplink
                Intent mainActivity=new Intent(this,StartActivity.class);
                // CLEAR_TOP closes any activities above an existing StartActivity in the task;
                // PAGE_ID 0 is passed to the started activity.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.putExtra("PAGE_ID",0);
                startActivity(mainActivity);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
