/*
 * Shows the main list of posts. It themes itself from stored preferences, builds a navigation
 * drawer whose single group lists the configured menu entries, and fills a ListView with posts
 * that a background PostLoader fetches as JSON. Nearly all configuration and UI state goes through
 * PreferenceStore: the parallel menu arrays, colors, feature flags and the integer "currentitem"
 * that marks which drawer entry is highlighted. Click handlers write "currentitem" and call
 * updateMenuColors. onResume later writes back the value captured at the end of onCreate and
 * repaints. Tapping a category entry rebuilds currentUrl, empties the shared posts list and starts
 * a new PostLoader, while the other entries launch separate activities.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {
    /**
     * The endpoint the list was last loaded from. onCreate sets it from mainUrl, from the intent's
     * "url" extra or from the custom-endpoint rule, and it is replaced whenever a category entry
     * is tapped. The swipe-refresh handler derives its expiry key from it.
     */
    public String currentUrl;
    private String title;
    private Activity activity;
    private PreferenceStore prefs;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private List<String> expandableListTitle;
    private HashMap<String, List<String>> expandableListDetail;
    /**
     * Holds the child position of the last tapped category entry, not a group index. onCreate uses
     * it, while it is still 0, to index MENU_TITLE for the fallback subtitle.
     */
    private int selectedChild = 0;
    private String accentColor;
    private String primaryColor;
    /**
     * Loaded from the "ua" preference in onCreate. An empty value skips every analytics call in
     * this class.
     */
    private String trackingId = "";
    /**
     * Set by openCommentForm and ouvrirFlux. The next onResume clears it and relaunches this
     * activity with its own intent.
     */
    private boolean pendingRestart = false;
    /**
     * -1000 marks that no selection has been captured yet. onCreate stores the "currentitem" value
     * here as its last step, so onResume can restore it after click handlers have overwritten it.
     */
    private int savedItem = -1000;
    private MenuAdapter menuadapter;
    private PostAdapter postadapter;
    /**
     * Backing rows for postadapter, one map per post with id, titre, texte, image, cat, sticky and
     * maxID. The same list instance is handed to the adapter and to PagingScrollListener, so it is
     * cleared and refilled in place; being final, it is never reassigned.
     */
    private final ArrayList<HashMap<String, String>> posts = new ArrayList<>();
    /**
     * Becomes true after the first swipe refresh and stays true. From then on, category loads also
     * clear the list again when their response arrives.
     */
    private Boolean refreshRequested = false;
    /** The latest list load, cancelled when a category replaces the list before it answers. */
    private PostLoader postLoader;
    /**
     * Static, so one tracker is shared by every instance of this activity. It is assigned only
     * when trackingId is non-empty, and both places that use it check that same condition first.
     */
    private static Tracker analyticsTracker;
    private com.google.zxing.integration.android.IntentIntegrator barcodeScanner;

    /**
     * Briefly highlights the settings entry. It stores -200 so that updateMenuColors paints that
     * entry, then writes the earlier value back after 400 ms. The restore only touches preferences
     * and does not repaint, so the highlight stays until the next updateMenuColors call.
     */
    private void flashMenuSelection() {
        final int savedIndex = prefs.loadInt("currentitem");
        prefs.saveInt("currentitem", -200);
        updateMenuColors();
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Restores the copy taken when this method was called, not savedItem.
                prefs.saveInt("currentitem", savedIndex);
            }
        }, 400);
    }


    /**
     * Repaints the four fixed drawer entries (home, settings, favorites, subscriptions) from
     * "currentitem": -99 is home, -1 favorites, -2 subscriptions and -200 settings. Any other
     * value, such as the non-negative child position of a menu row, leaves all four unhighlighted.
     */
    private void updateMenuColors(){
        View activeItem = null;
        ImageView activeIcon = null;
        TextView activeText = null;
        int currentitem = prefs.loadInt("currentitem");
        RelativeLayout item_h = (RelativeLayout) findViewById(R.id.homepageitem);
        ImageView icon_h = (ImageView) findViewById(R.id.homeicon);
        TextView text_h = (TextView) findViewById(R.id.hometext);
        RelativeLayout item_s = (RelativeLayout) findViewById(R.id.settingitem);
        ImageView icon_s = (ImageView) findViewById(R.id.settingicon);
        TextView text_s = (TextView) findViewById(R.id.settingtext);
        RelativeLayout item_f = (RelativeLayout) findViewById(R.id.favoriitem);
        ImageView icon_f = (ImageView) findViewById(R.id.favicon);
        TextView text_f = (TextView) findViewById(R.id.favtext);
        RelativeLayout item_b = (RelativeLayout) findViewById(R.id.aboitem);
        ImageView icon_b = (ImageView) findViewById(R.id.subicon);
        TextView text_b = (TextView) findViewById(R.id.subtext);
        View separator = findViewById(R.id.separator_new_menu);

        // With both flags at "0" the separator is hidden as well. The two checks below then hide
        // each entry on its own flag, so one entry can disappear alone while the separator stays.
        if((prefs.loadString("show_abonnement").equals("0")) && (prefs.loadString("show_favori").equals("0"))){
            if (separator!=null) {separator.setVisibility(View.GONE);}
            if (item_b!=null) {item_b.setVisibility(View.GONE);}
            if (item_f!=null) {item_f.setVisibility(View.GONE);}
        }

        if((prefs.loadString("show_abonnement").equals("0"))) {
            if (item_b!=null) {item_b.setVisibility(View.GONE);}
        }
        if((prefs.loadString("show_favori").equals("0"))) {
            if (item_f!=null) {item_f.setVisibility(View.GONE);}
        }
        if(currentitem == -99) {
            activeItem = item_h;
            activeIcon = icon_h;
            activeText = text_h;
        } else if(currentitem == -1) {
            activeItem = item_f;
            activeIcon = icon_f;
            activeText = text_f;
        } else if(currentitem == -2) {
            activeItem = item_b;
            activeIcon = icon_b;
            activeText = text_b;
        } else if(currentitem == -200) {
            activeItem = item_s;
            activeIcon = icon_s;
            activeText = text_s;
        }

        // The menu adapter was built with the same PreferenceStore, so it is redrawn here along
        // with the fixed entries.
        menuadapter.notifyDataSetChanged();

        // Day palette by default; NIGHTMODE 1 swaps in dark backgrounds and a white foreground.
        // The setters below run without null checks, so the layout must contain all four entries
        // even when they were hidden above.
        String bgcolor = "#FFFFFF";
        String bgactivecolor = "#EEEEEE";
        String fgcolor = "#555555";
        if(prefs.loadInt("NIGHTMODE") == 1) {
            bgcolor = "#000000";
            bgactivecolor = "#191919";
            fgcolor = "#FFFFFF";
        }
        item_h.setBackgroundColor(Color.parseColor(bgcolor));
        icon_h.setColorFilter(Color.parseColor(fgcolor));
        text_h.setTextColor(Color.parseColor(fgcolor));

        item_s.setBackgroundColor(Color.parseColor(bgcolor));
        icon_s.setColorFilter(Color.parseColor(fgcolor));
        text_s.setTextColor(Color.parseColor(fgcolor));

        item_f.setBackgroundColor(Color.parseColor(bgcolor));
        icon_f.setColorFilter(Color.parseColor(fgcolor));
        text_f.setTextColor(Color.parseColor(fgcolor));

        item_b.setBackgroundColor(Color.parseColor(bgcolor));
        icon_b.setColorFilter(Color.parseColor(fgcolor));
        text_b.setTextColor(Color.parseColor(fgcolor));

        // highlight the selected entry after the reset above
        if (activeItem != null) {
            // activeIcon and activeText are always assigned together with activeItem, so this
            // single null check covers all three. The highlight uses accentColor from the theme
            // chosen in onCreate.
            activeItem.setBackgroundColor(Color.parseColor(bgactivecolor));
            activeIcon.setColorFilter(Color.parseColor(accentColor));
            activeText.setTextColor(Color.parseColor(accentColor));
        }
    }

    /**
     * Turns the adapter's animateItems flag back on 400 ms after a load completes. The category
     * handler and the refresh handler switch it off before new data arrives, so this is the only
     * place it is re-enabled.
     */
    private void allowPostLoading(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                postadapter.animateItems = true;
            }
        }, 400);
    }

    /**
     * Builds the drawer data: one group keyed by the "app_name_" value, whose children are the
     * MENU_TITLE strings in stored order. That order is why child positions index directly into
     * the parallel MENU_* arrays in onCreate. It also sets the home entry's text and its icon,
     * which is looked up by drawable name.
     */
    private void initMenuData() {
        expandableListTitle = new ArrayList<>();
        expandableListDetail = new HashMap<>();
        expandableListTitle.add(prefs.loadString("app_name_"));
        List<String> menuTitles = new ArrayList<>();
        Collections.addAll(menuTitles, prefs.loadStringArray("MENU_TITLE"));
        expandableListDetail.put(expandableListTitle.get(0), menuTitles);

        TextView titre_home = (TextView) findViewById(R.id.hometext);
        titre_home.setText(prefs.loadString("pageashometitle"));
        String pageIcon = prefs.loadString("pageashomeicon");
        // getIdentifier returns 0 when no drawable has that name.
        int homeIconId = activity.getResources().getIdentifier(pageIcon, "drawable", activity.getPackageName());
        ImageView homeIcon = (ImageView) findViewById(R.id.homeicon);
        homeIcon.setImageResource(homeIconId);
        homeIcon.setColorFilter(Color.parseColor(accentColor));

        ImageView star_icon = (ImageView) findViewById(R.id.favicon);
        star_icon.setColorFilter(Color.parseColor("#fec615"));


        ImageView subs_icon = (ImageView) findViewById(R.id.subicon);
        if(prefs.loadInt("NIGHTMODE") == 0) {
            subs_icon.setColorFilter(Color.parseColor("#222222"));
        } else {
            subs_icon.setColorFilter(Color.parseColor("#FFFFFF"));
        }

        ImageView sets_icon = (ImageView) findViewById(R.id.settingicon);
        if(prefs.loadInt("NIGHTMODE") == 0) {
            sets_icon.setColorFilter(Color.parseColor("#222222"));
        } else {
            sets_icon.setColorFilter(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * abonnements, favoris and homepage each store their selection code, repaint, and open
     * StartActivity with a PAGE_ID of -2, -1 or 0. onResume later restores the code captured in
     * onCreate.
     */
    public void abonnements(View v){
        prefs.saveInt("currentitem", -2);
        updateMenuColors();
        Intent i = new Intent(ListActivity.this, StartActivity.class);
        i.putExtra("PAGE_ID", -2);
        startActivity(i);
    }

    public void favoris(View v){
        prefs.saveInt("currentitem", -1);
        updateMenuColors();
        Intent i = new Intent(ListActivity.this, StartActivity.class);
        i.putExtra("PAGE_ID", -1);
        startActivity(i);
    }

    public void homepage(View v){
        // Home is stored as -99 but sent as PAGE_ID 0.
        prefs.saveInt("currentitem", -99);
        updateMenuColors();
        Intent i = new Intent(ListActivity.this, StartActivity.class);
        i.putExtra("PAGE_ID", 0);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // When barcodeScanner's helper returns null, nothing happens. Otherwise the result's text
        // is routed: missing text shows a toast, text containing this app's own scheme opens as a
        // deep link, any other valid URL follows the "all_link_browser" setting, and anything else
        // becomes the title of a dialog.
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
        if (result.getContents() == null) {
                Toast.makeText(this, "Empty code", Toast.LENGTH_LONG).show();
            } else {
                String appScheme = activity.getString(R.string.app_uri).replaceAll("\\.", "");
                if (result.getContents().contains(appScheme + "://")) {
                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                    deepLinkIntent.setData(Uri.parse(result.getContents()));
                    startActivity(deepLinkIntent);
                } else if (URLUtil.isValidUrl(result.getContents())) {
                // "1" opens the link inside FormActivity through its permalink extra; any other
                // value hands it to an external ACTION_VIEW handler. The drawer's link entries and
                // the featured menu item follow the same rule.
                if (prefs.loadString("all_link_browser").equals("1")) {
                Intent formIntent = new Intent(ListActivity.this, FormActivity.class);
                formIntent.putExtra("permalink", result.getContents());
                startActivity(formIntent);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(result.getContents()));
                    startActivity(browserIntent);
                }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.setTitle(result.getContents());
                    alert.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        prefs = new PreferenceStore(this);
        barcodeScanner = new com.google.zxing.integration.android.IntentIntegrator(this);
        String curtheme = new PreferenceStore(this).loadString("theme");
        int nightMode = prefs.loadInt("NIGHTMODE");
        // setTheme has to run before setContentView below so that the inflated views use the
        // chosen style. Each case sets primaryColor for the toolbar and accentColor for the
        // highlight in updateMenuColors, then picks the day or night style from NIGHTMODE.
        // "premium" prepends # to colors read from preferences, and unknown theme names fall
        // through to default.
        switch (curtheme) {
            case "premium":
                primaryColor = "#" + prefs.loadString("theme_primary");
                accentColor = "#" + prefs.loadString("theme_status");
                String actionco = "#" + prefs.loadString("theme_accent");
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;
            case "redblack":
                primaryColor = "#f44336";
                accentColor = "#c21104";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                }
                break;
            case "black":
                primaryColor = "#818286";
                accentColor = "#4f5054";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                }
                break;
            case "blueyellow":
                primaryColor = "#2196f3";
                accentColor = "#0064c1";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                }
                break;
            case "grisrouge":
                primaryColor = "#607D8B";
                accentColor = "#2e4b59";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                }
                break;
            case "orangeblue":
                primaryColor = "#ff9800";
                accentColor = "#cd6600";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                }
                break;
            case "vert":
                primaryColor = "#4CAF50";
                accentColor = "#1a7d1e";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                }
                break;
            case "blue":
                primaryColor = "#03A9F4";
                accentColor = "#0077c2";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                }
                break;
            case "rouge":
                primaryColor = "#F44336";
                accentColor = "#c21104";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                }
                break;
            case "lime":
                primaryColor = "#cddc39";
                accentColor = "#9baa07";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                }
                break;
            default:
                primaryColor = "#03A9F4";
                accentColor = "#333333";
                if(nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy);
                } else {
                    setTheme(R.style.AppTheme_night);
                }
                break;
        }
        setContentView(R.layout.list);

        // Parallel arrays indexed by drawer child position. They are read once here, so menu
        // changes in preferences are only seen after the activity is recreated.
        final String[] MENU_TITLE = prefs.loadStringArray("MENU_TITLE");
        final String[] MENU_LINK = prefs.loadStringArray("MENU_LINK");
        final String[] MENU_TYPE = prefs.loadStringArray("MENU_TYPE");
        final int[] MENU_ID = prefs.loadIntArray("MENU_ID");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(prefs.loadString("app_name_"));
            }
            // From Lollipop on, the status bar is made transparent and the toolbar is pushed down
            // by the status bar height. If the system dimension is not found, the padding stays 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int plusbar = 0;
                if (resourceId > 0) {
                    plusbar = getResources().getDimensionPixelSize(resourceId);
                }

                toolbar.setPadding(0, plusbar, 0, 0);
            }
        }

        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.RecyclerView);

        View header = getLayoutInflater().inflate(R.layout.header_expandable, null);
        View footer = getLayoutInflater().inflate(R.layout.footer_expandable, null);

        expandableListView.addHeaderView(header);
        expandableListView.addFooterView(footer);

        // The footer is made invisible rather than removed for sites under the fixed host prefix,
        // so it still takes up its space.
        if (prefs.loadString("mainUrl").contains("http://apps.example/me/")) {
            footer.setVisibility(View.INVISIBLE);
        }

        initMenuData();
        menuadapter = new MenuAdapter(this, expandableListTitle, expandableListDetail, prefs);
        expandableListView.setAdapter(menuadapter);
        expandableListView.setIndicatorBounds(50, 50);
        // The MENU_TYPE value at the tapped position decides the action, and any type not listed
        // here only closes the drawer. Returning false leaves the click unconsumed by this
        // listener.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, android.view.View v, int groupPosition, int childPosition, long id) {
                // The child position doubles as the selection code, so category rows use values 0
                // and up while the fixed entries use negative codes.
                prefs.saveInt("currentitem", childPosition);
                updateMenuColors();
                switch(MENU_TYPE[childPosition]){
                    case "page":
                        {
                        Intent intent = new Intent(ListActivity.this, ReadPostActivity.class);
                        intent.putExtra("ID",String.valueOf(MENU_ID[childPosition]));
                        intent.putExtra("isPage","1");
                        intent.putExtra("preloadTitre",MENU_TITLE[childPosition]);
                        startActivity(intent);

                        }

                        break;
                    case "link":
                        if (prefs.loadString("all_link_browser").equals("1")) {
                        Intent formIntent = new Intent(ListActivity.this, FormActivity.class);
                        formIntent.putExtra("permalink", MENU_LINK[childPosition]);
                        startActivity(formIntent);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(MENU_LINK[childPosition]));
                            startActivity(browserIntent);
                        }
                        break;
                    case "qrcode":
                            barcodeScanner.setOrientationLocked(false);
                            barcodeScanner.initiateScan();
                        break;
                    case "form":
                        {
                        Intent formIntent = new Intent(ListActivity.this, FormActivity.class);
                        formIntent.putExtra("ID",String.valueOf(MENU_ID[childPosition]));
                        formIntent.putExtra("preloadTitre",MENU_TITLE[childPosition]);
                        startActivity(formIntent);
                        }
                        break;
                    // Switches the list in place. The new URL is mainUrl, then the by-category API
                    // path, then the entry's id, then "/". The list is hidden and emptied before
                    // the loader runs, so old rows never show beside new ones.
                    case "cat": {
                        currentUrl = prefs.loadString("mainUrl") + getString(R.string.api_url_bycat) + MENU_ID[childPosition] +  "/";
                        selectedChild = childPosition;
                        if(toolbar != null){
                            toolbar.setTitle(prefs.loadString("app_name_"));
                            toolbar.setSubtitle(MENU_TITLE[childPosition]);
                                if (!trackingId.equals("")) {
                                    analyticsTracker.setScreenName(MENU_TITLE[childPosition]);
                                    analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                }
                            }


                        listView.setVisibility(View.GONE);
                        listView.setSelectionAfterHeaderView();
                        progressBar.setVisibility(View.VISIBLE);
                        posts.clear();
                        // Resets the adapter's animation state for the refilled list;
                        // allowPostLoading turns animateItems back on after the response.
                        postadapter.lastAnimatedPosition = -1;
                        postadapter.animateItems = false;
                        postadapter.notifyDataSetChanged();
                        // Passes the current refreshRequested value, which only decides whether
                        // posts is cleared again on arrival. A load still running for the old
                        // source is cancelled, so its rows never join the new ones.
                        postLoader.cancel(false);
                        postLoader = (PostLoader) new PostLoader(refreshRequested).execute(new String[]{currentUrl});
                        break; }
                }
                drawerLayout.closeDrawers();
                return false;
            }
        });
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });
        // Consuming group clicks keeps the single group from collapsing, and expandGroup below
        // opens it once.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, android.view.View v, int groupPosition, long id) {
                return true;
            }
        });

        expandableListView.expandGroup(0);

        trackingId = prefs.loadString("ua");
        // The default source is the recent-posts endpoint; a non-empty "url" extra overrides it.
        currentUrl = prefs.loadString("mainUrl") + getString(R.string.api_url_recent) + "/";

        Intent intent = getIntent();
        if(intent.getStringExtra("url") != null && !intent.getStringExtra("url").equals("")) {
            currentUrl = intent.getStringExtra("url");
        }

        // Any custom endpoint, whatever its origin, is rebuilt from mainUrl with the stored
        // EXCLUDE_CAT value appended.
        if(currentUrl.contains("/" + getString(R.string.api_url_custom))) {
            currentUrl = prefs.loadString("mainUrl") + getString(R.string.api_url_custom) + "!00000!" + prefs.loadString("EXCLUDE_CAT") + "/";
        }

        boolean is_custom_title = false;
        // A non-empty "thisisthetitle" extra sets the subtitle, unless the URL matches one of the
        // named endpoints checked further down, which take precedence.
        if(intent.getStringExtra("thisisthetitle") != null && !intent.getStringExtra("thisisthetitle").equals("")) {
            title = intent.getStringExtra("thisisthetitle");
            is_custom_title = true;
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        Intent cleanMenuIntent = getIntent();
        boolean isCleanMenu = cleanMenuIntent.getBooleanExtra("clean_menu", false);
        // The "clean_menu" extra chooses between the drawer toggle and an up arrow. In the clean
        // case, android.R.id.home finishes the activity with no transition.
        if(!isCleanMenu){
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ouvrir, R.string.fermer) {
            // when opened
            @Override
            public void onDrawerOpened(android.view.View drawerView) {
                super.onDrawerOpened(drawerView);
                updateMenuColors();
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        } else {
            if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        }

        listView = (ListView) findViewById(R.id.main_content);
        int viewType = prefs.loadInt("TYPE_DE_VUE");
        // TYPE_DE_VUE 0 gives a divider height of 20; any other value gives none.
        if(viewType == 0) { listView.setDividerHeight(20); } else { listView.setDividerHeight(0); }
        postadapter = new PostAdapter(this, posts);
        postadapter.animateItems = false;
        listView.setAdapter(postadapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRequested = true;
                postadapter.animateItems = false;
                prefs.expire(currentUrl.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent").replace("!", "_"));
                // Always passes true, so the old rows are cleared when the fresh response arrives
                // rather than at once, and the list stays visible during the reload.
                postLoader = (PostLoader) new PostLoader(true).execute(new String[]{currentUrl});
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent = new Intent(ListActivity.this, ReadPostActivity.class);
                intent.putExtra("ID", posts.get(position).get("id"));
                intent.putExtra("preloadTitre", posts.get(position).get("titre"));
                intent.putExtra("preloadImage", posts.get(position).get("image"));
                startActivity(intent);
            }
        });

        // The scroll listener gets the same posts list and adapter instance that the loaders fill.
        listView.setOnScrollListener(new PagingScrollListener(posts, postadapter, this));

        // progressBar is assigned before the first loader starts; onPostExecute and the category
        // handler both dereference it.
        progressBar = (ProgressBar) findViewById(R.id.superload);

        postLoader = (PostLoader) new PostLoader(refreshRequested).execute(new String[]{currentUrl});

        // Subtitle precedence is custom endpoint, then favorites, then recent, then the explicit
        // title extra. Only after those does it fall back to the first menu title, since
        // selectedChild is still 0 here.
        if(currentUrl.contains("/" + getString(R.string.api_url_custom))) {
            title = getString(R.string.recents);
        } else if(currentUrl.contains("/" + getString(R.string.api_url_fav))) {
            title = getString(R.string.favorites);
        } else if (currentUrl.contains("/" + getString(R.string.api_url_recent))) {
            title = getString(R.string.arecent);
        } else {
            if (!is_custom_title) {
                title = MENU_TITLE[selectedChild];
            }
        }

        if(toolbar != null){
            toolbar.setTitle(prefs.loadString("app_name_"));
            toolbar.setSubtitle(title);
        }

        if (!trackingId.equals("")) {
            // Analytics is set up only when "ua" is non-empty, and the tracker goes into the
            // static field that the category handler reuses.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(1800); // 30 minutes
            analyticsTracker = analytics.newTracker(trackingId);
            analyticsTracker.enableExceptionReporting(true);
            analyticsTracker.setScreenName(title);
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

        // An ad bar is added only when an ad unit id is stored. The loading layout then gets a
        // bottom margin of 90 so it is not covered by the bar.
        if((!prefs.loadString("admob_float").equals(""))) {
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(prefs.loadString("admob_float"));
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            findViewById(R.id.floatingbar).setVisibility(View.VISIBLE);
            LinearLayout floatingBar = (LinearLayout) findViewById(R.id.floatingbar);
            floatingBar.addView(mAdView);

            RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) loading.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 90);
            loading.setLayoutParams(mlp);

        }

        // The repaint and the capture into savedItem come last, after every setup step that could
        // change "currentitem".
        updateMenuColors();

        savedItem = prefs.loadInt("currentitem");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sites under the fixed host prefix get only the featured item, at index 0 because nothing
        // else is in the menu yet. They skip the clean_menu and search handling entirely.
        if(prefs.loadString("mainUrl").contains("http://apps.example/me/")) {
            String feat_form = prefs.loadString("feat_form");
            String feat_form_icon = prefs.loadString("feat_form_icon");
            if(!feat_form.equals("")) {
                int featIconId = activity.getResources().getIdentifier(feat_form_icon, "drawable", activity.getPackageName());
                menu.add(Menu.NONE, 200, Menu.NONE, "")
                        .setIcon(featIconId)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

        return super.onCreateOptionsMenu(menu);
        }
        Intent intent = getIntent();
        boolean isCleanMenu = intent.getBooleanExtra("clean_menu", false);
        if(!isCleanMenu){
        // k is the index the featured item will have: 1 after menu_nosearch and 2 after the search
        // menu. getItem(k) depends on those resources holding one and two items respectively.
        int k = 1;
        MenuInflater inflater = getMenuInflater();
        if(prefs.loadString("show_search").equals("1")) {
            k++;
            inflater.inflate(R.menu.menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        // Search queries from this view are routed to SearchableActivity.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchView.setQueryHint(getString(R.string.hint));
        } else {
            inflater.inflate(R.menu.menu_nosearch, menu);
        }

            String feat_form = prefs.loadString("feat_form");
            String feat_form_icon = prefs.loadString("feat_form_icon");
            if(!feat_form.equals("")) {
                int featIconId = activity.getResources().getIdentifier(feat_form_icon, "drawable", activity.getPackageName());
                // Id 200 is the featured action handled in onOptionsItemSelected. Its icon is
                // found by the name in feat_form_icon and tinted white.
                menu.add(Menu.NONE, 200, Menu.NONE, "")
                        .setIcon(featIconId)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.getItem(k).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent intent = getIntent();
        boolean isCleanMenu = intent.getBooleanExtra("clean_menu", false);
        // In clean_menu mode, true is returned without calling the superclass.
        return isCleanMenu || super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.about:
                Intent intent = new Intent(ListActivity.this, ContactActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                overridePendingTransition(0, 0);
                return true;
            // The featured action opens a form, a link, a StartActivity page or a post page,
            // chosen by "feat_form_type", and always reads its target from "feat_form". An unknown
            // type does nothing but still consumes the click.
            case 200:
            String feat_form_type = prefs.loadString("feat_form_type");
            switch (feat_form_type) {
                case "form":
                    Intent formIntent = new Intent(ListActivity.this, FormActivity.class);
                    formIntent.putExtra("preloadTitre", prefs.loadString("feat_form_title"));
                    formIntent.putExtra("ID",prefs.loadString("feat_form"));
                    startActivity(formIntent);
                    break;
                case "link":
                    if (prefs.loadString("all_link_browser").equals("1")) {
                    Intent inAppLinkIntent = new Intent(ListActivity.this, FormActivity.class);
                    inAppLinkIntent.putExtra("permalink", prefs.loadString("feat_form"));
                    startActivity(inAppLinkIntent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(prefs.loadString("feat_form")));
                        startActivity(browserIntent);
                    }
                    break;
                case "cat":
                    Intent categoryIntent = new Intent(ListActivity.this, StartActivity.class);
                    // For "cat" the target must parse as a decimal integer, or Integer.parseInt
                    // throws NumberFormatException.
                    categoryIntent.putExtra("PAGE_ID", Integer.parseInt(prefs.loadString("feat_form")));
                    startActivity(categoryIntent);
                        break;
                case "page":
                    Intent pageIntent = new Intent(ListActivity.this, ReadPostActivity.class);
                    // CLEAR_TOP means that if a ReadPostActivity is already in the task, the
                    // activities above it are closed and it receives this intent.
                    pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pageIntent.putExtra("ID",prefs.loadString("feat_form"));
                    pageIntent.putExtra("isPage","1");
                    pageIntent.putExtra("preloadTitre",prefs.loadString("feat_form_title"));
                    startActivity(pageIntent);
                    break;
            }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen. It reapplies the toolbar color, performs any
        // restart armed by openCommentForm or ouvrirFlux, and restores the selection captured in
        // onCreate, undoing codes that click handlers wrote before launching another screen.
        super.onResume();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
        }

        if (pendingRestart) {
            pendingRestart = false;

        Intent intent = getIntent();
        // The launching intent is reused with NEW_TASK and CLEAR_TASK, so the relaunch starts a
        // fresh task whose new instance rereads the current preferences.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
        }
        if(savedItem != -1000) {
        prefs.saveInt("currentitem", savedItem);
        }
        updateMenuColors();
        postadapter.notifyDataSetChanged();
        if (getString(R.string.site).equals("")) {

        }
    }

    /**
     * openCommentForm and ouvrirFlux both open HideActivity and arm pendingRestart, so returning
     * rebuilds this screen. ouvrirFlux also repaints the menu first.
     */
    public void openCommentForm(View v){
        pendingRestart = true;

        Intent intent = new Intent(ListActivity.this, HideActivity.class);
        startActivity(intent);
        flashMenuSelection();
    }

    public void ouvrirFlux(View v){
        updateMenuColors();
        pendingRestart = true;

        Intent intent = new Intent(ListActivity.this, HideActivity.class);
        startActivity(intent);
        flashMenuSelection();

    }

    /**
     * Fetches one JSON page off the main thread and merges it into posts on the main thread. The
     * refresh flag is fixed at construction and decides whether existing rows are dropped when the
     * response arrives.
     */
    private class PostLoader extends AsyncTask {

        final Boolean refresh;

        public PostLoader(Boolean refresh){
            this.refresh = refresh;
        }

        @Override
        protected JSONObject doInBackground(Object[] params0) {
            String[] params = (String[]) params0;
            // The URL is the first parameter; every caller passes a one-element array holding
            // currentUrl.
            return new ApiClient(activity).loadJson(params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // UpdateDialog.showUpdateDialog is called on every completed load, whatever the
            // response.
            new UpdateDialog(activity).showUpdateDialog();
            JSONObject reponseJSON = (JSONObject) result;
            try {
                // A null response changes nothing: the progress bar, list visibility and swipe
                // indicator stay as they were.
                if(reponseJSON != null){
                    if(refresh) {
                        posts.clear();
                        postadapter.lastAnimatedPosition = -1;
                        postadapter.notifyDataSetChanged();
                    }
                    JSONArray dataJsonArr;
                    // Expects a "data" array whose elements each carry the seven string fields
                    // below. A missing key throws JSONException, which stops the loop, keeps the
                    // rows already added and skips the visibility updates.
                    dataJsonArr = reponseJSON.getJSONArray("data");

                    int i;
                    for (i = 0; i < dataJsonArr.length(); i++) {
                        JSONObject articleOBJ = dataJsonArr.getJSONObject(i);

                        String my_id, titre, texte, image,cat,sticky,maxID;

                        my_id = articleOBJ.getString("id");
                        titre = articleOBJ.getString("titre");
                        texte = articleOBJ.getString("texte");
                        image = articleOBJ.getString("image");
                        cat = articleOBJ.getString("cat");
                        sticky = articleOBJ.getString("sticky");
                        maxID = articleOBJ.getString("maxID");
                        HashMap<String, String> map = new HashMap<>();

                        map.put("id", my_id);
                        map.put("titre", titre);
                        map.put("texte", texte);
                        map.put("image", image);
                        map.put("cat", cat);
                        map.put("sticky", sticky);
                        map.put("maxID", maxID);
                        posts.add(map);
                    }

                    TextView noResultText = (TextView) findViewById(R.id.noresult);
                    // i counts only the items in this response. With 0 items, the no-result text
                    // replaces the list.
                    if (i > 0) {
                        if(noResultText!=null) {noResultText.setVisibility(View.GONE);}
                        listView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        postadapter.notifyDataSetChanged();
                    } else {
                        if(noResultText!=null) {noResultText.setVisibility(View.VISIBLE);}
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                    // Runs for any non-null response, whether empty or not.
                    allowPostLoading();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
