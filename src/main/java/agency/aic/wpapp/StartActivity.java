/*
 * Decides which screen the app opens on and keeps the stored site configuration up to date.
 * onCreate applies any saved locale and makes sure a site base URL exists. That URL comes from the
 * built-in site resource, from launch extras, or from a dialog that restarts the activity with a
 * "load" extra. It then picks a theme and computes a list URL and title from the PAGE_ID extra. If
 * the menu is already cached for the current versionName, or a PAGE_ID extra was passed, it
 * forwards at once to ListActivity or ReadPostActivity. Otherwise ConfigLoadTask fetches the
 * config JSON off the main thread, and applyConfig writes every setting into the shared
 * PreferenceStore before forwarding, sometimes only after an interstitial ad. onCreate must fill
 * settings, activity, listUrl, versionName and interstitialAd before the task runs, because
 * applyConfig reads them all.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the PAGE_ID extra; applyConfig reuses it for the default list when the
     * config names no home page, so it must be filled before ConfigLoadTask starts.
     */
    private String listUrl = "";
    private String listTitle = "";
    /**
     * Assigned to this in onCreate before ConfigLoadTask is started; applyConfig uses it as the
     * Context for the API client, the site dialog, resource lookups and the AdBuddiz calls.
     */
    private Activity activity;
    private PreferenceStore settings;
    /**
     * Read from the package info in onCreate and saved as "version" by applyConfig, so the next
     * launch can tell whether the cached menu belongs to this build; stays null if the package
     * lookup fails.
     */
    private String versionName;
    /**
     * True only when onCreate took the "baseurl" extra path in this run; applyConfig then stores
     * every ad key as empty.
     */
    private boolean fromAppetize = false;

    /**
     * Created in onCreate, in the isAppsetize branch before ConfigLoadTask starts; applyConfig
     * configures and loads it only when an "admob_splash" unit id is stored.
     */
    private InterstitialAd interstitialAd;

    //PlayServices
    private boolean isPlayServicesAvailable() {
        // Every result code other than ConnectionResult.SUCCESS makes this return false, and
        // applyConfig then skips push registration entirely.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    /**
     * Returns a new array one slot longer with element at the end, leaving the passed array
     * untouched; e.g. {3, 7} plus 9 gives {3, 7, 9}. Every call copies the whole array, which
     * stays cheap for menu-sized lists.
     */
    private static int[] appendInt(int[] arr, int element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    /**
     * Same growth rule as appendInt: Arrays.copyOf pads the new last slot with null, and that slot
     * is then overwritten with element.
     */
    private static String[] appendString(String[] arr, String element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    /**
     * Raw AsyncTask: doInBackground runs off the main thread, while onPostExecute runs on the UI
     * thread, which is why applyConfig may show dialogs, touch views and start activities.
     * onCreate starts it with a one-element String[] holding the config URL.
     */
    private class ConfigLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onCreate passes a String[] to execute, and that same array
            // arrives here as params.
            return fetchConfig((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            // The response may be null; applyConfig treats null as a failed load and shows the
            // site dialog or error views instead of navigating.
            applyConfig((JSONObject) response);
        }

        protected JSONObject fetchConfig(String... params) {
            // Only params[0] is used; any further URLs passed to execute are ignored.
            ApiClient client = new ApiClient(activity);
            return client.loadJson(params[0]);
        }

        /**
         * When json is present, this walks the "config", "subscribe" and "menu" arrays in that
         * order and saves every value into settings. It then registers for push, stores the menu
         * arrays and forwards to the home destination, possibly after a splash ad. When json is
         * null, or lacks a key it needs, it asks for the site again and shows the error views.
         */
        protected void applyConfig(JSONObject json) {
            // Each array starts empty and grows by one entry per JSON item, so index i in every
            // MENU_ array describes the same menu entry, and SUBSCRIBE_ID[i] pairs with
            // SUBSCRIBE_NAME[i].
            String[] MENU_TITLE = {};
            String[] MENU_LINK = {};
            String[] MENU_TYPE = {};
            int[] MENU_ICON = {};
            int[] MENU_ID = {};
            String[] SUBSCRIBE_NAME = {};
            int[] SUBSCRIBE_ID = {};

            if (json != null) {
                try {
                    // Every getString below needs its key to exist; a missing key throws
                    // JSONException, which jumps to the catch at the end and skips everything
                    // after it, including the navigation: the load is then treated as failed.
                    JSONArray array = json.getJSONArray("config");
                    // Each entry writes the same preference keys, so if the array holds several
                    // entries the last one's values win.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject cfg = array.getJSONObject(i);
                        // The "type_de_vue" flag is written once, so TYPE_DE_VUE is derived from
                        // list_default_size only on the first successful load: "big" gives 0,
                        // anything else gives 1. Later loads leave the stored choice alone.
                        if (settings.loadString("type_de_vue").equals("")) {
                            settings.saveString("type_de_vue", "1");
                            if (cfg.getString("list_default_size").equals("big")) {
                                settings.saveInt("TYPE_DE_VUE", 0);
                            } else {
                                settings.saveInt("TYPE_DE_VUE", 1);
                            }
                        }
                        // Only the exact string "1" enables the webview setting; any other value
                        // stores 0.
                        if (cfg.getString("webview").equals("1")) {
                            settings.saveInt("webview", 1);
                        } else {
                            settings.saveInt("webview", 0);
                        }
                        settings.saveString("titrerate", cfg.getString("rating_title"));
                        settings.saveString("texterate", cfg.getString("rating_texte"));
                        settings.saveString("seuilrate", cfg.getString("rating_seuil"));
                        settings.saveString("theme_primary", cfg.getString("theme_primary"));
                        settings.saveString("theme_accent", cfg.getString("theme_accent"));
                        settings.saveString("theme_status", cfg.getString("theme_status"));
                        // The literal string "false" means no home page and is stored as empty,
                        // which the checks further down and in onCreate read as "open the default
                        // list".
                        if (cfg.getString("home_page").equals("false")) {
                            settings.saveString("pageAsHome", "");
                        } else {
                            settings.saveString("pageAsHome", cfg.getString("home_page"));
                        }
                        settings.saveString("pageashometitle", cfg.getString("home_title"));
                        settings.saveString("pageashomeicon", cfg.getString("home_icon"));
                        settings.saveString("bee", cfg.getString("spambee"));

                        settings.saveString("projectid", cfg.getString("third_party_push"));
                        // With no built-in site resource, a fixed placeholder tracking id is
                        // stored instead of the server's third_party_analytics value.
                        if (getString(R.string.site).equals("")) {
                            settings.saveString("ua", "UA-00000000-0");
                        } else {
                            settings.saveString("ua", cfg.getString("third_party_analytics"));
                        }

                        // When this run came from the "baseurl" extras, or such a launch happened
                        // earlier and left appetize_primary set, all ad keys are blanked. Both
                        // splash ad branches below are then skipped.
                        if (fromAppetize || !settings.loadString("appetize_primary").equals("")) {
                            settings.saveString("admob_t", "");
                            settings.saveString("admob_b", "");
                            settings.saveString("admob_splash", "");
                            settings.saveString("admob_float", "");
                            settings.saveString("adbuddiz", "");
                        } else {
                            settings.saveString("admob_t", cfg.getString("third_party_admob_top"));
                            settings.saveString("admob_b", cfg.getString("third_party_admob_bottom"));
                            settings.saveString("admob_splash", cfg.getString("third_party_admob_splash"));
                            settings.saveString("admob_float", cfg.getString("third_party_admob_float"));
                            settings.saveString("adbuddiz", cfg.getString("third_party_adbuddiz"));
                        }
                        settings.saveString("similaire", cfg.getString("show_similar"));
                        settings.saveString("bio", cfg.getString("show_bio"));
                        settings.saveString("share", cfg.getString("show_share"));
                        settings.saveString("show_search", cfg.getString("show_search"));
                        settings.saveString("launchscreen", cfg.getString("launchscreen"));
                        settings.saveString("version_app", cfg.getString("version_app"));
                        settings.saveString("app_name_", cfg.getString("appname"));
                        settings.saveString("show_share", cfg.getString("show_share"));
                        settings.saveString("show_abonnement", cfg.getString("show_abonnement"));
                        settings.saveString("show_favori", cfg.getString("show_favori"));
                        settings.saveString("commentaire", cfg.getString("show_comments"));
                        // These two keys are optional: isNull is true for a missing key or a JSON
                        // null, and in that case the previously stored value is kept.
                        if (!cfg.isNull("readmarginbottom")) {
                            settings.saveString("readmarginbottom", cfg.getString("readmarginbottom"));
                        }
                        if (!cfg.isNull("all_link_browser")) {
                            settings.saveString("all_link_browser", cfg.getString("all_link_browser"));
                        }
                        settings.saveString("remove_title", cfg.getString("remove_title"));
                        settings.saveString("show_browser", cfg.getString("show_browser"));
                        settings.saveString("show_avatar", cfg.getString("show_avatar"));
                        settings.saveString("show_date", cfg.getString("show_date"));
                        settings.saveString("bienvenue", cfg.getString("page_welcome"));
                        settings.saveString("mentions", cfg.getString("page_about"));
                        // maxID is taken from the server only while the stored value is still 1
                        // and the server sends a non-empty string; a non-numeric string makes
                        // Integer.parseInt throw NumberFormatException, which the JSONException
                        // catch does not handle.
                        if (settings.loadInt("maxID").equals(1) && !cfg.getString("maxID").equals("")) {
                            settings.saveInt("maxID", Integer.parseInt(cfg.getString("maxID")));
                        }

                        // An empty theme falls back to "blue"; onCreate maps the stored name to a
                        // style on the next launch.
                        if (cfg.getString("theme").equals("")) {
                            settings.saveString("theme", "blue");
                        } else {
                            settings.saveString("theme", cfg.getString("theme"));
                        }
                        // Saving the running versionName here is half of the check onCreate uses
                        // to skip this whole reload next time; the other half is the cached
                        // MENU_TITLE.
                        settings.saveString("version", versionName);

                        if (!cfg.optString("force_locale").equals("")) {
                            // Only "en" or "fr" are accepted and stored; the locale is applied to
                            // the default Locale and the base resources immediately, so getString
                            // calls later in this method resolve in that language.
                            if (cfg.getString("force_locale").equals("en") || cfg.getString("force_locale").equals("fr")) {
                                settings.saveString("force_locale", cfg.getString("force_locale"));
                                if (!settings.loadString("force_locale").equals("")) {
                                    String languageToLoad = settings.loadString("force_locale");
                                    Locale locale = new Locale(languageToLoad);
                                    Locale.setDefault(locale);
                                    Configuration config = new Configuration();
                                    config.locale = locale;
                                    getBaseContext().getResources().updateConfiguration(config, null);
                                }
                            }
                        }

                    }

                    // An empty subscription id is stored as 0, and any other id is parsed as an
                    // int; e.g. {"id":"5","name":"News"} adds 5 and "News" at the same index of
                    // the two arrays.
                    if (json.getJSONArray("subscribe") != null) {
                        JSONArray sub = json.getJSONArray("subscribe");
                        for (int s = 0; s < sub.length(); s++) {
                            JSONObject entry = sub.getJSONObject(s);
                            if (entry.getString("id").equals("")) {
                                SUBSCRIBE_ID = appendInt(SUBSCRIBE_ID, 0);
                            } else {
                                SUBSCRIBE_ID = appendInt(SUBSCRIBE_ID, Integer.parseInt(entry.getString("id")));
                            }
                            SUBSCRIBE_NAME = appendString(SUBSCRIBE_NAME, entry.getString("name"));
                        }
                    }

                    // The menu array drives the navigation data that onCreate later reads back to
                    // resolve category titles.
                    JSONArray menu = json.getJSONArray("menu");
                    for (int m = 0; m < menu.length(); m++) {
                        JSONObject entry = menu.getJSONObject(m);
                        // The icon name is looked up as a drawable in this app's package;
                        // getIdentifier returns 0 when no such drawable exists, and that 0 is
                        // stored as is.
                        int iconId = activity.getResources().getIdentifier(entry.getString("icon"), "drawable", activity.getPackageName());

                        // An entry flagged "feat" = "1" is also saved as the featured form; if
                        // several are flagged, the last one wins.
                        if (entry.getString("feat").equals("1")) {
                            settings.saveString("feat_form", entry.getString("id"));
                            settings.saveString("feat_form_title", entry.getString("name"));
                            settings.saveString("feat_form_icon", entry.getString("icon"));
                            settings.saveString("feat_form_type", entry.getString("type"));
                        }

                        MENU_TITLE = appendString(MENU_TITLE, entry.getString("name"));
                        MENU_ICON = appendInt(MENU_ICON, iconId);

                        // Entries without an id, and all "link" entries, get 0 in MENU_ID, while
                        // the raw id text always goes into MENU_LINK. E.g.
                        // {"id":"42","type":"cat"} gives MENU_ID 42 and MENU_LINK "42"; a "link"
                        // entry gives MENU_ID 0 and keeps its id text in MENU_LINK.
                        if (entry.getString("id").equals("") || entry.getString("type").equals("link")) {
                            MENU_ID = appendInt(MENU_ID, 0);
                        } else {
                            MENU_ID = appendInt(MENU_ID, Integer.parseInt(entry.getString("id")));
                        }

                        MENU_TYPE = appendString(MENU_TYPE, entry.getString("type"));
                        MENU_LINK = appendString(MENU_LINK, entry.getString("id"));
                    }

                    // Push registration runs only when the services check passes, a push project
                    // id is stored and "pushenabled" is 1; the registration endpoint is mainUrl
                    // followed by the api_url_register resource.
                    if (isPlayServicesAvailable()) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        String projectId = settings.loadString("projectid");

                        if (!projectId.equals("")) {
                            if (settings.loadInt("pushenabled") == 1) {
                                new RegisterTask(settings.loadString("mainUrl") + getString(R.string.api_url_register), projectId, getApplicationContext(), gcm, true).execute();
                            }
                        }
                    }

                    // The arrays are saved only after all three JSON arrays parsed without error,
                    // so a failure earlier leaves the previously cached menu and subscription
                    // arrays in place.
                    settings.saveStringArray("MENU_TITLE", MENU_TITLE);
                    settings.saveIntArray("MENU_ICON", MENU_ICON);
                    settings.saveIntArray("MENU_ID", MENU_ID);
                    settings.saveStringArray("MENU_TYPE", MENU_TYPE);
                    settings.saveStringArray("MENU_LINK", MENU_LINK);
                    settings.saveStringArray("SUBSCRIBE_NAME", SUBSCRIBE_NAME);
                    settings.saveIntArray("SUBSCRIBE_ID", SUBSCRIBE_ID);

                    // A non-empty pageAsHome chooses the home destination. A value containing
                    // "cat_" opens a category list, e.g. "cat_12" gives mainUrl + api_url_bycat +
                    // "12/". Any other value opens ReadPostActivity with that value as the page
                    // ID.
                    if (!settings.loadString("pageAsHome").equals("")) {
                        Intent show = null;
                        if (settings.loadString("pageAsHome").contains("cat_")) {
                            listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_bycat) + settings.loadString("pageAsHome").replace("cat_", "") + "/";
                            listTitle = settings.loadString("pageashometitle");
                            show = new Intent(StartActivity.this, ListActivity.class);
                            show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            show.putExtra("url", listUrl);
                            show.putExtra("thisisthetitle", listTitle);
                        } else {
                            show = new Intent(StartActivity.this, ReadPostActivity.class);
                            show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            show.putExtra("preloadTitre", settings.loadString("pageashometitle"));
                            show.putExtra("ID", settings.loadString("pageAsHome"));
                            show.putExtra("isPage", "1");
                        }

                        // Records whether an ad path took over navigation; if neither ad key is
                        // stored, the block at the end forwards directly.
                        boolean appStartSpashExecuted = false;

                        // With an AdBuddiz key stored, the delegate callbacks didClick, didHideAd and
                        // didFailToShowAd each forward to the destination and finish this
                        // activity, while didCacheAd and didShowAd leave the screen as it is.
                        if (!settings.loadString("adbuddiz").equals("")) {
                            appStartSpashExecuted = true;

                            // show is reassigned above, so the anonymous callbacks need this final
                            // copy to capture it.
                            final Intent finalShow = show;
                            AdBuddiz.setPublisherKey(settings.loadString("adbuddiz"));
                            AdBuddizDelegate myDelegate = new AdBuddizDelegate() {
                                @Override
                                public void didCacheAd() {
                                }

                                @Override
                                public void didClick() {
                                    // setFlags replaces the CLEAR_TOP flag added earlier with
                                    // CLEAR_TOP plus NO_ANIMATION; overridePendingTransition(0, 0)
                                    // after finish also suppresses the exit transition.
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didHideAd() {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didShowAd() {
                                }

                                @Override
                                public void didFailToShowAd(AdBuddizError e) {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            };
                            AdBuddiz.setDelegate(myDelegate);
                            AdBuddiz.cacheAds(activity);
                            AdBuddiz.showAd(activity);
                        }

                        // With an AdMob splash unit stored, the unit id must be set on
                        // interstitialAd before loadAd; navigation then waits for the listener
                        // callbacks.
                        if (!settings.loadString("admob_splash").equals("")) {
                            appStartSpashExecuted = true;

                            final Intent finalShow = show;
                            interstitialAd.setAdUnitId(settings.loadString("admob_splash"));
                            // onAdFailedToLoad and onAdClosed forward to the destination; onAdLoaded calls
                            // interstitialAd.show() when interstitialAd.isLoaded() returns true, and
                            // otherwise forwards.
                            interstitialAd.setAdListener(new AdListener() {
                                public void onAdFailedToLoad(int errorCode) {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                public void onAdClosed() {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                public void onAdLoaded() {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    } else {
                                        finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(finalShow);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            });

                            // The request is built and the load started; this method returns right
                            // away, and the activity stays on screen until a listener callback
                            // starts the destination.
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }

                        // No ad key stored: forward immediately with the same flags and no
                        // transition.
                        if (!appStartSpashExecuted) {
                            show.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(show);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } else {
                        // With no home page, the list URL computed in onCreate from PAGE_ID is
                        // kept, but the title is always replaced with the "arecent" string.
                        listTitle = getString(R.string.arecent);

                        // Never reassigned, so it can be captured by the ad callbacks directly.
                        final Intent finalShow = new Intent(StartActivity.this, ListActivity.class);
                        finalShow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finalShow.putExtra("url", listUrl);
                        finalShow.putExtra("thisisthetitle", listTitle);

                        boolean appStartSpashExecuted = false;

                        // Same AdBuddiz flow as in the home-page branch: didClick, didHideAd and didFailToShowAd
                        // forward, while didCacheAd and didShowAd do nothing.
                        if (!settings.loadString("adbuddiz").equals("")) {
                            appStartSpashExecuted = true;
                            AdBuddiz.setPublisherKey(settings.loadString("adbuddiz"));
                            AdBuddizDelegate myDelegate = new AdBuddizDelegate() {
                                @Override
                                public void didCacheAd() {
                                }

                                @Override
                                public void didClick() {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didHideAd() {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                @Override
                                public void didShowAd() {
                                }

                                @Override
                                public void didFailToShowAd(AdBuddizError e) {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            };
                            AdBuddiz.setDelegate(myDelegate);

                            AdBuddiz.cacheAds(activity);
                            AdBuddiz.showAd(activity);
                        }

                        // Same AdMob flow as in the home-page branch, forwarding to the default
                        // list.
                        if (!settings.loadString("admob_splash").equals("")) {
                            appStartSpashExecuted = true;
                            interstitialAd.setAdUnitId(settings.loadString("admob_splash"));
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                @Override
                                public void onAdClosed() {
                                    finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(finalShow);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }

                                public void onAdLoaded() {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    } else {
                                        finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(finalShow);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            });

                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }

                        // Direct forward when no ad path was taken.
                        if (!appStartSpashExecuted) {
                            finalShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(finalShow);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the expected keys counts as a failed load.
                    applyConfig(null);
                }
            } else {
                // Load failed: without a built-in site resource, the user is asked for the site
                // again, with the field pre-filled with the last value entered.
                // setCancelable(false) leaves OK as the only way to close the dialog.
                if (getString(R.string.site).equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.entersite));
                    final EditText input = new EditText(activity);
                    input.setText(settings.loadString("mainUrl_visuel"));
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    input.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    builder.setView(input);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String value = input.getText().toString();
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    if (value.length() > 0 && value.charAt(value.length() - 1) != '/') {
                                        value += "/";
                                    }
                                    if (value.length() > 0 && value.startsWith("http") == false) {
                                        value = "http://" + value;
                                    }
                                    settings.saveString("mainUrl", value);
                                    settings.saveString("mainUrl_visuel", value);
                                    // Restarts this activity from its own intent with "load" =
                                    // true in a cleared task; on the new onCreate, the "load"
                                    // extra keeps isAppsetize true so the config is fetched for
                                    // the entered URL.
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("load", true);
                                    finish();
                                    startActivity(intent);
                                }
                            });
                    builder.show();
                }
                // The start layout is set only when launchscreen is "1" and a built-in site
                // exists, so each view may be absent and is null-checked. The "noWP" text is
                // shown, and the progress bar and white image are hidden.
                TextView noWpText = (TextView) findViewById(R.id.noWP);
                if (noWpText != null) {
                    noWpText.setVisibility(View.VISIBLE);
                }
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.superload);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                ImageView whiteImage = (ImageView) findViewById(R.id.iswhite);
                if (whiteImage != null) {
                    whiteImage.setVisibility(View.GONE);
                }
                // The failure toast is shown in every null-response case, alongside the dialog
                // when one appears.
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.load_not_possible),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Runs the launch decision described above, in a fixed order: locale, site URL, theme, target
     * list, then either an immediate forward or a config reload. setTheme is called before any
     * setContentView, so the chosen style takes effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because every later step reads or writes stored preferences.
        settings = new PreferenceStore(this);

        // The forced locale is applied before any getString below, so resource strings resolve in
        // that language.
        if (!settings.loadString("force_locale").equals("")) {
            String languageToLoad = settings.loadString("force_locale");
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }

        String defaultSiteExist = getString(R.string.site);
        String currentSiteExist = settings.loadString("mainUrl");
        // Seeds the stored app name from the resource on first run.
        if (settings.loadString("app_name_").equals("")) {
            settings.saveString("app_name_", getString(R.string.app_name));
        }

        // Stays true unless the app has no built-in site and no PAGE_ID extra was passed, in which
        // case it takes the "load" extra, false when absent. A fresh launch of such an app
        // therefore goes through site entry; -9999 marks a missing PAGE_ID.
        boolean isAppsetize = true;
        Intent intent = getIntent();

        if (getString(R.string.site).equals("") && intent.getIntExtra("PAGE_ID", -9999) == -9999) {
            isAppsetize = intent.getBooleanExtra("load", false);
        }
        // The site is (re)established when none is stored yet, or when this launch did not come
        // from a site-entry restart.
        if (currentSiteExist.equals("") || !isAppsetize) {
            settings.saveString("app_name_", getString(R.string.app_name));
            if (defaultSiteExist.equals("")) {
                // With no built-in site, "baseurl" and its companion extras configure the site
                // directly: colors and name are stored, a trailing slash is added but no scheme,
                // and the activity restarts with "load" = true.
                if (intent.getStringExtra("baseurl") != null) {
                    fromAppetize = true;
                    String baseurl = intent.getStringExtra("baseurl");
                    String appname = intent.getStringExtra("appname");
                    String primary = intent.getStringExtra("primary");
                    settings.saveString("appetize_primary", primary);
                    String accent = intent.getStringExtra("accent");
                    settings.saveString("appetize_accent", accent);
                    String status = intent.getStringExtra("status");
                    settings.saveString("appetize_status", status);
                    // A non-empty "appname" extra replaces the app name seeded from the resource.
                    if (!appname.equals("")) {
                        settings.saveString("app_name_", appname);
                    }
                    if (baseurl.length() > 0 && baseurl.charAt(baseurl.length() - 1) != '/') {
                        baseurl += "/";
                    }
                    settings.saveString("mainUrl", baseurl);
                    settings.saveString("mainUrl_visuel", baseurl);
                    Intent intentre = getIntent();
                    intentre.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentre.putExtra("load", true);
                    finish();
                    startActivity(intentre);
                } else {
                    // Without extras the user must type the site; the normalization and restart
                    // below match the dialog in applyConfig.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.entersite));
                    final EditText input = new EditText(this);
                    input.setText(settings.loadString("mainUrl_visuel"));
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    input.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    builder.setView(input);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String value = input.getText().toString();
                                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    if (value.length() > 0 && value.charAt(value.length() - 1) != '/') {
                                        value += "/";
                                    }
                                    if (value.length() > 0 && value.startsWith("http") == false) {
                                        value = "http://" + value;
                                    }
                                    settings.saveString("mainUrl", value);
                                    settings.saveString("mainUrl_visuel", value);
                                    Intent intent = getIntent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("load", true);
                                    finish();
                                    startActivity(intent);
                                }
                            });
                    builder.show();
                    // Marks this instance as waiting for input, so the rest of onCreate does
                    // nothing until OK restarts the activity.
                    isAppsetize = false;
                }
            } else {
                // A built-in site resource always overrides any stored URL.
                settings.saveString("mainUrl", getString(R.string.site));
            }
        }

        // Set before ConfigLoadTask can start, since applyConfig uses it as the Context.
        activity = this;
        if (isAppsetize) {
            if (!settings.loadString("force_locale").equals("")) {
                String languageToLoad = settings.loadString("force_locale");
                Locale locale = new Locale(languageToLoad);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
            }

            // The stored theme name picks a style pair: NIGHTMODE 0 selects the day style, and any
            // other value selects the night style.
            String theme = settings.loadString("theme");
            int nightmode = settings.loadInt("NIGHTMODE");

            String primary = "";
            String accent = "";
            String status = "";
            // primary is kept for the launch-screen background; unknown or empty theme names fall
            // through to the default case.
            switch (theme) {
                case "blue":
                    primary = "#03A9F4";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Blue);
                    } else {
                        setTheme(R.style.AppTheme_night_Blue);
                    }
                    break;
                case "redblack":
                    primary = "#f44336";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Redblack);
                    } else {
                        setTheme(R.style.AppTheme_night_Redblack);
                    }
                    break;
                case "orangeblue":
                    primary = "#ff9800";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Orangeblue);
                    } else {
                        setTheme(R.style.AppTheme_night_Orangeblue);
                    }
                    break;
                case "lime":
                    primary = "#cddc39";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Lime);
                    } else {
                        setTheme(R.style.AppTheme_night_Lime);
                    }
                    break;
                case "premium":
                    // The premium colors come from the hex strings stored by applyConfig, prefixed
                    // with "#".
                    primary = "#" + settings.loadString("theme_primary");
                    status = "#" + settings.loadString("theme_status");
                    accent = "#" + settings.loadString("theme_accent");
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Premium);
                    } else {
                        setTheme(R.style.AppTheme_night_Premium);
                    }
                    break;
                case "grisrouge":
                    primary = "#607D8B";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Grisrouge);
                    } else {
                        setTheme(R.style.AppTheme_night_Grisrouge);
                    }
                    break;
                case "black":
                    primary = "#818286";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Black);
                    } else {
                        setTheme(R.style.AppTheme_night_Black);
                    }
                    break;
                case "rouge":
                    primary = "#F44336";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Rouge);
                    } else {
                        setTheme(R.style.AppTheme_night_Rouge);
                    }
                    break;
                case "blueyellow":
                    primary = "#2196f3";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Blueyellow);
                    } else {
                        setTheme(R.style.AppTheme_night_Blueyellow);
                    }
                    break;
                case "vert":
                    primary = "#4CAF50";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy_Vert);
                    } else {
                        setTheme(R.style.AppTheme_night_Vert);
                    }
                    break;
                default:
                    primary = "#ffffff";
                    if (nightmode == 0) {
                        setTheme(R.style.AppTheme_dayy);
                    } else {
                        setTheme(R.style.AppTheme_night);
                    }
                    break;
            }

            // Created before either path below, so applyConfig can configure it when a splash unit
            // is stored.
            interstitialAd = new InterstitialAd(this);

            // PAGE_ID picks the list: -2 gives the custom list with EXCLUDE_CAT, -1 gives
            // favorites from FAVORIS, 0 or absent gives recent posts, and any other value gives
            // that category. isHome is true only when both PAGE_ID and HOMETEST are 0 or absent.
            int pageId = intent.getIntExtra("PAGE_ID", 0);
            int appHomeId = intent.getIntExtra("HOMETEST", 0);
            boolean isHome = false;
            if (pageId == 0 && appHomeId == 0) {
                isHome = true;
            }
            // currentitem starts as the raw PAGE_ID and is overwritten below for the recent list
            // (-99) or a matched category (its menu index).
            settings.saveInt("currentitem", pageId);
            if (pageId == -2) {
                listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_custom) + "!00000!" + settings.loadString("EXCLUDE_CAT") + "/";
                listTitle = getString(R.string.recent);
            } else {
                if (pageId == -1) {
                    listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_fav) + settings.loadString("FAVORIS") + "/";
                    listTitle = getString(R.string.favorites);
                } else {
                    if (pageId == 0) {
                        settings.saveInt("currentitem", -99);
                        listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_recent) + "/";
                        listTitle = getString(R.string.arecent);
                    } else {
                        // The title comes from the cached menu: the scan looks for entries whose
                        // MENU_ID equals pageId and whose type is "cat", and the last match wins.
                        // E.g. MENU_ID {0, 12, 7} with types {"link", "cat", "cat"} and pageId 7
                        // gives title MENU_TITLE[2] and currentitem 2. With no match, listTitle
                        // keeps its previous value.
                        listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_bycat) + pageId + "/";
                        String[] theme_menu = settings.loadStringArray("MENU_TITLE");
                        String[] theme_menu_lien_type = settings.loadStringArray("MENU_TYPE");
                        int[] theme_menu_id = settings.loadIntArray("MENU_ID");
                        // The loop bound comes from MENU_ID's length, so all three cached arrays
                        // must have the same length, as applyConfig guarantees by appending to
                        // them in step.
                        int totalmenu = theme_menu_id.length;
                        int q = 0;
                        while (q < totalmenu) {
                            if (theme_menu_id[q] == pageId && theme_menu_lien_type[q].equals("cat")) {
                                listTitle = theme_menu[q];
                                settings.saveInt("currentitem", q);
                            }
                            q++;
                        }
                    }
                }
            }

            PackageInfo pinfo = null;
            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package lookup failed, versionName is null, so the saved version never
            // matches and the config is reloaded.
            versionName = pinfo != null ? pinfo.versionName : null;
            int cacheVersion = settings.getCacheVersion("MENU_TITLE");
            // In the test below, && binds tighter than ||: any PAGE_ID extra forces the immediate
            // forward, whatever the cache state.
            String versionSavedSettings = settings.loadString("version");

            // Menu already cached for this app version, or a page was requested: skip reloading the config
            if (cacheVersion >= 1 && versionSavedSettings.equals(versionName) || intent.getIntExtra("PAGE_ID", -999) != -999) {
                Intent show = null;
                // The configured home page replaces the requested list only on a plain launch
                // (isHome); explicit PAGE_ID or HOMETEST launches go to the computed list.
                if (!settings.loadString("pageAsHome").equals("") && isHome) {
                    if (settings.loadString("pageAsHome").contains("cat_")) {
                        listUrl = settings.loadString("mainUrl") + getString(R.string.api_url_bycat) + settings.loadString("pageAsHome").replace("cat_", "") + "/";
                        listTitle = settings.loadString("pageashometitle");
                        show = new Intent(StartActivity.this, ListActivity.class);
                        show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        show.putExtra("url", listUrl);
                        show.putExtra("thisisthetitle", listTitle);
                    } else {
                        show = new Intent(StartActivity.this, ReadPostActivity.class);
                        show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        show.putExtra("preloadTitre", settings.loadString("pageashometitle"));
                        show.putExtra("ID", settings.loadString("pageAsHome"));
                        show.putExtra("isPage", "1");
                    }
                } else {
                    show = new Intent(StartActivity.this, ListActivity.class);
                    show.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    show.putExtra("url", listUrl);
                    show.putExtra("thisisthetitle", listTitle);
                }


                // setFlags overwrites the CLEAR_TOP added above with CLEAR_TOP plus NO_ANIMATION.
                show.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(show);
                finish();
                overridePendingTransition(0, 0);
            } else {
                // The launch screen is shown only when launchscreen is "1" and a built-in site
                // exists, painted with the theme's primary color; otherwise no layout is set while
                // the config loads.
                if (settings.loadString("launchscreen").equals("1") && !getString(R.string.site).equals("")) {
                    setContentView(R.layout.start);
                    RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.mainbackground);
                    if (relativeLayout != null) {
                        relativeLayout.setBackgroundColor(Color.parseColor(primary));
                    }
                }

                String url = settings.loadString("mainUrl") + getString(R.string.api_url_category);
                String urlnorecent = url.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent");
                settings.expire(urlnorecent);
                // The same URL goes to ConfigLoadTask; onCreate returns at once, and applyConfig
                // finishes this activity once the response is applied.
                new ConfigLoadTask().execute(new String[]{settings.loadString("mainUrl") + getString(R.string.api_url_category)});
            }
        }
    }
}
