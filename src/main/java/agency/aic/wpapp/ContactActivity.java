/*
 * Screen that shows the app version, HTML text stored under "mentions" in a WebView, and a rate
 * link. onCreate picks a theme style and two colours from the saved theme name and night-mode
 * flag, then applies them to the toolbar and to links in the HTML. The theme is set before
 * setContentView so the layout is inflated with it. When a tracking id is stored, it also sends
 * one Google Analytics screen view per creation.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ContactActivity extends AppCompatActivity {

    /**
     * Holds this activity so isNetworkAvailable and the premium branch can use it as a Context; it
     * is null until onCreate assigns it.
     */
    private Activity activity;

    /**
     * Needs activity to be set, so it may only run after onCreate has assigned it. A null active
     * network, as when no network is up, gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // GA
        String trackingId = new PreferenceStore(this).loadString("ua");

        // If the package lookup fails, the stack trace is printed and pInfo stays null. The
        // version text then stays null, which clears the version view.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        String version = null;

        if (pInfo != null) {
            // For example, versionName "2.1" with versionCode 14 gives "2.1 (14)".
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";

        }

        // 0 selects the day styles; any other value selects the night styles.
        int NIGHTMODE = new PreferenceStore(this).loadInt("NIGHTMODE");

        String marketColor;
        String headerColor;

        String theme = new PreferenceStore(this).loadString("theme");


        // Every case assigns both marketColor and headerColor, so both are definitely set after
        // the switch. In each fixed theme the colours are the same for day and night, and only the
        // style differs. marketColor is used for HTML links and headerColor for the toolbar.
        switch (theme) {
            case "black":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                    marketColor = "#000000";
                    headerColor = "#818286";
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                    marketColor = "#000000";
                    headerColor = "#818286";
                }
                break;
            case "grisrouge":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                    marketColor = "#ea5758";
                    headerColor = "#607D8B";
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                    marketColor = "#ea5758";
                    headerColor = "#607D8B";
                }
                break;
            case "blueyellow":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                    marketColor = "#ffeb3b";
                    headerColor = "#2196f3";
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                    marketColor = "#ffeb3b";
                    headerColor = "#2196f3";
                }
                break;
            // Premium colours come from the preference store, and "#" is prepended here. The
            // stored values must therefore be bare hex digits for Color.parseColor to accept
            // headerColor.
            case "premium":
                PreferenceStore preferenceStore = new PreferenceStore(activity);

                String headerPremiumColor = preferenceStore.loadString("theme_primary");
                headerColor = "#" + headerPremiumColor;

                String statusPremiumColor = preferenceStore.loadString("theme_status");
                String statusPremiumColorHex = "#" + statusPremiumColor;

                String pbuttonPremiumColor = preferenceStore.loadString("theme_accent");
                marketColor = "#" + pbuttonPremiumColor;

                // Any night-mode value other than 0 falls to the night premium style, matching the
                // if/else tests of the other cases.
                switch (NIGHTMODE) {
                    case 0:
                        setTheme(R.style.AppTheme_dayy_Premium);
                        break;
                    default:
                        setTheme(R.style.AppTheme_night_Premium);
                        break;
                }

                break;

            case "vert":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                    marketColor = "#A62A54";
                    headerColor = "#4CAF50";
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                    marketColor = "#A62A54";
                    headerColor = "#4CAF50";
                }
                break;

            case "rouge":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                    marketColor = "#8BC34A";
                    headerColor = "#F44336";
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                    marketColor = "#8BC34A";
                    headerColor = "#F44336";
                }
                break;

            case "redblack":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                    marketColor = "#000000";
                    headerColor = "#f44336";
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                    marketColor = "#000000";
                    headerColor = "#f44336";

                }
                break;

            case "lime":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                    marketColor = "#ff4081";
                    headerColor = "#cddc39";
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                    marketColor = "#ff4081";
                    headerColor = "#cddc39";

                }
                break;

            case "orangeblue":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                    marketColor = "#536dfe";
                    headerColor = "#ff9800";
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                    marketColor = "#536dfe";
                    headerColor = "#ff9800";

                }
                break;

            case "blue":
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                    marketColor = "#FF5252";
                    headerColor = "#03A9F4";
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                    marketColor = "#FF5252";
                    headerColor = "#03A9F4";
                }
                break;

            // Any unrecognised theme name, including an empty one, falls back to the base day or
            // night style.
            default:
                if (NIGHTMODE == 0) {
                    setTheme(R.style.AppTheme_dayy);
                    marketColor = "#0099ff";
                    headerColor = "#03A9F4";
                } else {
                    setTheme(R.style.AppTheme_night);
                    marketColor = "#0099ff";
                    headerColor = "#03A9F4";
                }
                break;
        }
        // Must come after setTheme; views inflated earlier would not pick up the chosen style.
        setContentView(R.layout.about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // Color.parseColor accepts only #RRGGBB or #AARRGGBB forms and throws
            // IllegalArgumentException otherwise.
            toolbar.setBackgroundColor(Color.parseColor(headerColor));
            toolbar.setVisibility(View.VISIBLE);
            // Forces the toolbar background fully opaque (255 of 255); onResume applies this
            // again.
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(
                        R.string.a_propos));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Window.setStatusBarColor exists only from Lollipop on, so older devices skip this
            // status-bar handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(Color.TRANSPARENT);
                int statusBarHeight = 0;
                // Looks up the platform's status_bar_height dimension by name. getIdentifier
                // returns 0 when it is absent, and the padding then stays 0.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                // Top padding equal to the status bar height, e.g. 24 px, keeps the toolbar
                // content below the now transparent status bar.
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }

        }

        TextView versionTextView = (TextView) findViewById(R.id.version);
        if (versionTextView != null) {
            versionTextView.setText(version);
        }

        // LOAD_DEFAULT uses the cache under the usual HTTP rules. Offline, the switch to
        // LOAD_CACHE_ELSE_NETWORK lets resources the HTML references load from cache even when
        // stale.
        WebView web = (WebView) findViewById(R.id.webview);
        if (web != null) {
            web.getSettings().setAppCachePath(getApplicationContext().getCacheDir()
                    .getAbsolutePath());
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setAppCacheEnabled(true);
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // offline: prefer cached content
            if (!isNetworkAvailable()) {
                web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            String html;

            // The stored HTML is inserted unchanged between the body tags, followed by a style
            // block.
            String mentions = new PreferenceStore(this).loadString("mentions");

            if (NIGHTMODE == 0) {
                // Example: theme "blue" in day mode yields the rule a{color:#FF5252}.
                html = "<!DOCTYPE html><html><body>" + mentions + "<style type='text/css'>a{color:" + marketColor + "}</style></body></html>";
            } else {
                // Night mode also gives the page a black background and white text so it matches
                // the night styles.
                html = "<!DOCTYPE html><html><body>" + mentions + "<style type='text/css'>a{color:" + marketColor + "}body{background:#000;color:white!important}</style></body></html>";
            }

            web.getSettings().setAllowFileAccess(true);
            // The empty base URL and history URL mean the page has no origin to resolve relative
            // links against.
            web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        TextView rateTextView = (TextView) findViewById(R.id.rateme);
        if (rateTextView != null) {
            rateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries the store app first by joining the market_uri and app_uri strings.
                    Uri u = Uri.parse(getString(R.string.market_uri) + getString(R.string.app_uri));
                    Intent i = new Intent(Intent.ACTION_VIEW, u);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.http_uri) + getString(R.string.app_uri)));
                        startActivity(browserIntent);
                    }
                }
            });
        }

        // Analytics is set up only when a non-empty tracking id was stored.
        if (!trackingId.equals("")) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            // Queued hits are sent every 1800 seconds (30 minutes).
            ga.setLocalDispatchPeriod(1800);
            Tracker mTracker = ga.newTracker(trackingId);
            mTracker.enableExceptionReporting(true);
            mTracker.setScreenName(getString(R.string.a_propos_ga));
            // One screen view is sent for each onCreate, so a recreated activity, for example
            // after rotation, reports again.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * The toolbar's up arrow arrives as android.R.id.home; other items go to the default handling,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) { // Menu
            case android.R.id.home:
                finish();
                // Passing 0 for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Reapplies the toolbar's visibility and full opacity each time the activity returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);

        }
    }

}
