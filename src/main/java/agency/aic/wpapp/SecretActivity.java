/*
 * Shows an HTML message in a WebView under a themed toolbar. The text comes from the intent's
 * "texte" extra when present, and otherwise from the stored "bienvenue" preference. The toolbar
 * title comes from a "title" extra or a welcome string. The theme is picked from stored
 * preferences before the layout is inflated, and in night mode a style block forces a black
 * background with white text. When a title extra was given, going up starts StartActivity before
 * finishing.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SecretActivity extends AppCompatActivity {

    /**
     * The same object as this; used for the connectivity service and the premium preference
     * lookup.
     */
    private Activity activity;

    /**
     * True only when the launch intent carried a "title" extra; onOptionsItemSelected uses it to
     * decide whether to reopen StartActivity.
     */
    private boolean hasTitle;

    /**
     * Reports online when an active network exists and is connected or connecting. A null
     * NetworkInfo, meaning no active network, counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        String toolbarColor = "";
        String theme = new PreferenceStore(this).loadString("theme");
        int NIGHTMODE = new PreferenceStore(this).loadInt("NIGHTMODE");
        // Must run before setContentView so the layout is inflated with the chosen style. Each
        // named theme picks a day style when NIGHTMODE is 0 and a night style otherwise; any
        // unknown name uses the default.
        switch (theme) {
            case "black":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Black); toolbarColor = "#818286"; } else { setTheme(R.style.AppTheme_night_Black); toolbarColor = "#818286"; }
                break;
            case "blue":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Blue); toolbarColor = "#03A9F4"; } else { setTheme(R.style.AppTheme_night_Blue); toolbarColor = "#03A9F4"; }
                break;
            case "rouge":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Rouge); toolbarColor = "#F44336"; } else { setTheme(R.style.AppTheme_night_Rouge); toolbarColor = "#F44336"; }
                break;
            case "vert":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Vert); toolbarColor = "#4CAF50"; } else { setTheme(R.style.AppTheme_night_Vert); toolbarColor = "#4CAF50"; }
                break;
            case "orangeblue":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Orangeblue); toolbarColor = "#ff9800"; } else { setTheme(R.style.AppTheme_night_Orangeblue); toolbarColor = "#ff9800"; }
                break;
            case "lime":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Lime); toolbarColor = "#cddc39"; } else { setTheme(R.style.AppTheme_night_Lime); toolbarColor = "#cddc39"; }
                break;
            case "redblack":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Redblack); toolbarColor = "#f44336"; } else { setTheme(R.style.AppTheme_night_Redblack); toolbarColor = "#f44336"; }
                break;
            case "blueyellow":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Blueyellow); toolbarColor = "#2196f3"; } else { setTheme(R.style.AppTheme_night_Blueyellow); toolbarColor = "#2196f3"; }
                break;
            case "grisrouge":
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Grisrouge); toolbarColor = "#607D8B"; } else { setTheme(R.style.AppTheme_night_Grisrouge); toolbarColor = "#607D8B"; }
                break;
            case "premium":
                PreferenceStore prefs = new PreferenceStore(activity);
                // The stored value is hex without the '#', so "3F51B5" becomes "#3F51B5".
                toolbarColor = "#"+prefs.loadString("theme_primary");
                String statusBarColor = "#"+prefs.loadString("theme_status");
                String accentColor = "#"+prefs.loadString("theme_accent");
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Premium); } else { setTheme(R.style.AppTheme_night_Premium); }
                break;
            default:
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy); toolbarColor = "#03A9F4"; } else { setTheme(R.style.AppTheme_night); toolbarColor = "#03A9F4"; }
                break;
        }

        hasTitle = false;
        Intent intent = getIntent();
        String toolbar_text = getString(R.string.bienvenue);

        // A "title" extra replaces the default welcome title and marks the screen as launched with
        // a title.
        if(intent.getStringExtra("title") != null) {
            toolbar_text = intent.getStringExtra("title");
            hasTitle = true;
        }

        setContentView(R.layout.about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(toolbar_text);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // Lollipop
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }
        }

        // This view, the version label and the rate link are all hidden on this screen.
        TextView gestionArticle = (TextView) findViewById(R.id.hidemeplease);
        if(gestionArticle != null) {
            gestionArticle.setVisibility(View.GONE);
        }

        WebView web = (WebView) findViewById(R.id.webview);

        String finalText;
        PreferenceStore prefs = new PreferenceStore(this);
        String bienvenue = prefs.loadString("bienvenue");

        // The "texte" extra wins over the stored welcome text. In night mode a style block is
        // appended inside the body; its !important colour overrides colours set inline in the
        // content.
        if(intent.getStringExtra("texte") != null) {
            String texte = intent.getStringExtra("texte");
            if(NIGHTMODE == 0) finalText = "<!DOCTYPE html><html><body>" + texte + "</body></html>"; else finalText = "<!DOCTYPE html><html><body>" + texte + "<style type='text/css'>body{background:#000;color:white!important}</style></body></html>";
        } else {
            if(NIGHTMODE == 0) finalText = "<!DOCTYPE html><html><body>" + bienvenue + "</body></html>"; else finalText = "<!DOCTYPE html><html><body>" + bienvenue + "<style type='text/css'>body{background:#000;color:white!important}</style></body></html>";
        }

        if (web != null) {
            // The cache uses the app's cache directory with the default mode, and switches to
            // cache-first when isOnline reports no network, so resources the HTML refers to can
            // come from the cache.
            web.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setAppCacheEnabled(true);
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (!isOnline()) {
                web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // The page is built from the finalText string as UTF-8 HTML, not fetched from a URL.
            web.loadDataWithBaseURL("",finalText,"text/html", "UTF-8","");
        }

        TextView versionApli = (TextView) findViewById(R.id.version);
        if(versionApli != null) {
            versionApli.setVisibility(View.GONE);
        }

        TextView rateMe = (TextView) findViewById(R.id.rateme);
        if(rateMe != null) {
            rateMe.setVisibility(View.GONE);
        }

        // Analytics run only when a tracking id is stored. The dispatch period of 1800 is in
        // seconds, and the screen is reported under the welcome string.
        String ua = new PreferenceStore(this).loadString("ua");
        if(!ua.equals("")) {
            GoogleAnalytics mGa = GoogleAnalytics.getInstance(this);
            mGa.setLocalDispatchPeriod(1800);
            Tracker mTracker = mGa.newTracker(ua);
            mTracker.enableExceptionReporting(true);
            mTracker.setScreenName(getString(R.string.welcome));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()){
            case android.R.id.home:
                // A screen opened with a title starts StartActivity before finishing; otherwise up
                // only closes this screen. Both paths skip the transition animation.
                if(hasTitle) {
                    Intent homeIntent = new Intent(activity,StartActivity.class);
                    startActivity(homeIntent);
                }
                finish();
                overridePendingTransition(0, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        // Each return to the foreground shows the toolbar again at full opacity.
        super.onResume();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
    }
}
