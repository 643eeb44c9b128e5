/*
 * Shows one post or page loaded from the site's JSON API, either as HTML rendered in a TextView or
 * by loading its permalink in a WebView. onCreate reads theme colours and flags from
 * PreferenceStore, builds the side drawer, shows any title or image passed in by the launching
 * intent, and then starts PostLoadTask. PostLoadTask's onPostExecute fills in the rest of the
 * screen: title, author and date row, header image, similar posts, floating bubble buttons, ads
 * and app indexing. onScrolled ties header parallax, toolbar opacity and toolbar and button-box
 * hiding to the scroll position, through flags that showBubbles and onPause/onResume also read.
 * Preference keys such as "currentitem", "FAVORIS" and "EXCLUDE_CAT" are shared state between the
 * drawer highlighting, the toggle buttons and the other screens.
 */
package agency.aic.wpapp;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.QuoteSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadPostActivity extends AppCompatActivity implements ScrollBinder.ScrollListener {

    /**
     * Static, so it is shared by every instance of this screen. It is assigned in onCreate only
     * when the "ua" preference is non-empty, and onPostExecute uses it only behind the same check.
     */
    private static Tracker analyticsTracker;
    private DrawerLayout drawerLayout;
    /**
     * Starts true and is cleared in onCreate when the "webview" preference is 0. onPostExecute
     * sets it back to true whenever it takes the WebView branch, for example when the post body is
     * empty. Ad placement and the spinner handling later in onPostExecute then follow the mode
     * that was actually used.
     */
    private boolean  webviewEnabled = true;
    private PreferenceStore prefs;
    private String primaryColor;
    private String statusColor;
    private ScrollBinder scrollView;
    private View imageContainer;
    private WebView webView = null;
    private List<String> groupTitles;
    private HashMap<String, List<String>> childItems;
    private TextView dateView;
    /**
     * Left padding as defined by the layout, read before any restyling. Every later setPadding on
     * the title reuses it as both left and right padding, so horizontal spacing stays as the
     * layout set it.
     */
    private int titlePaddingLeft;
    /**
     * Set just before HideActivity is started. onResume clears it and relaunches this screen with
     * its own intent in a cleared task.
     */
    private boolean restartPending = false;
    /**
     * -1000 means no post has loaded yet. After a load it holds the drawer index picked in
     * onPostExecute, and onResume writes it back to "currentitem" because other screens change
     * that shared preference.
     */
    private int savedItemIndex = -1000;
    /**
     * Cleared when the API reports comments as closed, and passed as "isOpen" to the review
     * screen.
     */
    private boolean commentsOpen = true;
    /**
     * Makes the page-finished work in onProgressChanged run once per load. It is reset before each
     * in-site navigation.
     */
    private boolean pageLoaded = false;
    /**
     * Set when an in-site link is reloaded, so that onPageStarted leaves the WebView hidden behind
     * the progress bar.
     */
    private boolean loadingInternal = false;
    /**
     * Category id of the loaded post, used for the "!id!" marker in EXCLUDE_CAT and to find the
     * matching drawer entry. It stays null until the post has loaded.
     */
    private String catId;
    /**
     * Category name from the API. Up navigation compares it with headerTitle to decide whether to
     * reopen the category list.
     */
    private String catName = "";
    private String headerTitle = "";
    private String permalink = "";
    private String catTitle = "";
    /**
     * "1" marks a page rather than a post. Pages hide the author row and the favourite and
     * subscribe bubbles. Either the intent extra or the API response can set it.
     */
    private String isPage = "0";
    private Boolean isSeo = false;
    /**
     * Full URL carried by SEO launches. When the API finds no post, it is opened in FormActivity
     * if it is a valid URL.
     */
    private String completePermalink = null;
    private Boolean isIntent = false;
    private String accentColor;
    private MenuAdapter menuAdapter;
    private LinearLayout similarLayout = null;
    /**
     * True when the intent supplied a title, so onPostExecute does not overwrite it.
     */
    private boolean hasPreloadTitle = false;
    /**
     * True when the intent supplied a non-blank image, so onPostExecute neither reloads the header
     * image nor restyles the title band.
     */
    private boolean hasPreloadImage = false;
    /**
     * Scroll distance gathered since the toolbar last changed state. onScrolled hides or shows the
     * toolbar once it passes +20 or -20 pixels.
     */
    private int scrollDelta = 0;
    /**
     * Whether the toolbar and button box are currently in view. It guards the show and hide
     * animations so each one runs once per change.
     */
    private boolean toolbarShown = true;
    /**
     * Becomes true once scrolling has pushed the toolbar fully off screen past the header. Only in
     * that state does direction-based show and hide apply.
     */
    private boolean toolbarHidden = false;
    private Uri appUri = null;
    private Uri webUri = null;
    private String postTitle = null;
    private String pageTitle;
    private String postId = "";
    private Toolbar toolbar;
    private Activity activity;
    /**
     * Toolbar background alpha as last set, reapplied in onResume.
     */
    private int toolbarAlpha = 0;
    /**
     * Toolbar translation saved in onPause and restored in onResume.
     */
    private float toolbarY = 0;
    private boolean toolbarWasVisible = true;
    private TextView commentCountView = null;
    private ImageButton commentButton = null;
    private ImageButton favoriteButton = null;
    private ImageButton shareButton = null;
    private ImageButton silentButton = null;
    private RelativeLayout buttonBox;
    private boolean hasComments = false;
    /**
     * Set once the reader passes the end-of-content threshold. While true, the toolbar is not
     * pushed up with the content; it is cleared above the header and very near the end.
     */
    private boolean toolbarAutoHide = false;
    /**
     * Whether the bubble buttons are fanned out. showBubbles derives it from button positions, and
     * scrolling clears it.
     */
    private boolean bubblesOpen = false;
    private boolean silenced = false;
    private boolean favorited = false;
    private ImageButton menuButton ;
    /**
     * Fallback result for the pre-Lollipop chooser when the returned intent is null.
     */
    private Uri cameraUri = null;

    /**
     * Pre-Lollipop upload callback. onActivityResult answers it once and then drops it.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Callback of the pending WebView file chooser. It must get exactly one onReceiveValue, even
     * with null, before the WebView will offer another chooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" URI of the photo file the camera was asked to write, used when the camera returns no
     * data.
     */
    private String cameraPhotoPath;

    /**
     * App indexing client. It is built in onCreate, connected when the post loads, and
     * disconnected in onStop.
     */
    private GoogleApiClient apiClient;
    /**
     * Launches the barcode scanner. Its result comes back through onActivityResult.
     */
    private com.google.zxing.integration.android.IntentIntegrator barcodeScanner;


    private Spanned rewriteLinks(Spanned text) {

        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            URLSpan resultSpan = null;

            if (span instanceof URLSpan) {
                URLSpan urlSpan = (URLSpan) span;
                if (!urlSpan.getURL().startsWith("http") && !urlSpan.getURL().startsWith(getString(R.string.app_uri).replaceAll("\\.", ""))) {

                    // A leading slash would double the slash that mainUrl ends with, so the
                    // substring trims mainUrl's final character before joining.
                    if (urlSpan.getURL().startsWith("/")) {
                        //prefix replace
                        String mainUrlWithoutSlash = prefs.loadString("mainUrl").substring(0,prefs.loadString("mainUrl").length() - 1);
                        resultSpan = new URLSpan(mainUrlWithoutSlash + urlSpan.getURL());
                    } else {
                        resultSpan = new URLSpan(prefs.loadString("mainUrl") + urlSpan.getURL());
                    }
                } else {
                    resultSpan = urlSpan;
                }
                // Now apply the span with the absolute URL
                ((Spannable) text).removeSpan(span);
                span = resultSpan;
                ((Spannable) text).setSpan(span, start, end, flags);
            }
        }

        return text;
    }


    /**
     * Reports true when an active network exists and is connected or connecting. The WebView setup
     * uses it to choose between normal and cache-first loading.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Puts -200, the settings-row sentinel, into "currentitem" and repaints the drawer so that row
     * is highlighted. After 400 ms a Handler on the main thread writes the previous value back.
     * Both callers run this right after starting HideActivity.
     */
    private void resetCurrentItem() {

        final int previousItem = prefs.loadInt("currentitem");
        prefs.saveInt("currentitem", -200);
        updateMenuColors();

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                prefs.saveInt("currentitem", previousItem);
            }
        }, 400);

    }

    /**
     * Repaints the four fixed drawer rows from the "currentitem" preference. -99 selects home, -1
     * favourites, -2 subscriptions and -200 settings. Any other value, such as a menu child index
     * or -100, selects none of them, and the adapter is notified so child rows can redraw. Every
     * row is first reset to the base palette (black and white swapped in night mode). The selected
     * row then gets the grey background and statusColor for its icon and text.
     */
    private void updateMenuColors() {

        int current = prefs.loadInt("currentitem");
        RelativeLayout home = (RelativeLayout) findViewById(R.id.homepageitem);
        ImageView homeIcon = (ImageView) findViewById(R.id.homeicon);
        TextView homeText = (TextView) findViewById(R.id.hometext);

        RelativeLayout set = (RelativeLayout) findViewById(R.id.settingitem);
        ImageView setIcon = (ImageView) findViewById(R.id.settingicon);
        TextView setText = (TextView) findViewById(R.id.settingtext);

        RelativeLayout fav = (RelativeLayout) findViewById(R.id.favoriitem);
        ImageView favIcon = (ImageView) findViewById(R.id.favicon);
        TextView favText = (TextView) findViewById(R.id.favtext);

        RelativeLayout sub = (RelativeLayout) findViewById(R.id.aboitem);
        ImageView subIcon = (ImageView) findViewById(R.id.subicon);
        TextView subText = (TextView) findViewById(R.id.subtext);

        View separ = findViewById(R.id.separator_new_menu);

        // The separator is hidden only when both the subscription and favourite rows are turned
        // off. Each row is also hidden on its own flag below.
        if (prefs.loadString("show_abonnement").equals("0") && prefs.loadString("show_favori").equals("0")) {
            if (separ != null) {
                separ.setVisibility(View.GONE);
            }
            if (sub != null) {
                sub.setVisibility(View.GONE);
            }
            if (fav != null) {
                fav.setVisibility(View.GONE);
            }
        }

        if (prefs.loadString("show_abonnement").equals("0")) {
            if (sub != null) {
                sub.setVisibility(View.GONE);
            }
        }
        if (prefs.loadString("show_favori").equals("0")) {
            if (fav != null) {
                fav.setVisibility(View.GONE);
            }
        }

        RelativeLayout selectedRow;
        ImageView selectedIcon;
        TextView selectedText;

        if (current == -99) {
            selectedRow = home;
            selectedIcon = homeIcon;
            selectedText = homeText;
        } else if (current == -1) {
            selectedRow = fav;
            selectedIcon = favIcon;
            selectedText = favText;
        } else if (current == -2) {
            selectedRow = sub;
            selectedIcon = subIcon;
            selectedText = subText;
        } else if (current == -200) {
            selectedRow = set;
            selectedIcon = setIcon;
            selectedText = setText;
        } else {
            selectedRow = null;
            selectedIcon = null;
            selectedText = null;
        }
        // MenuAdapter holds the same PreferenceStore, so notifying it lets child rows update their
        // highlight from the new "currentitem".
        menuAdapter.notifyDataSetChanged();

        String whiteColor = "#FFFFFF";
        String greyColor = "#EEEEEE";
        String textColor = "#555555";

        if (prefs.loadInt("NIGHTMODE") == 1) {
            whiteColor = "#000000";
            greyColor = "#191919";
            textColor = "#FFFFFF";
        }

        home.setBackgroundColor(Color.parseColor(whiteColor));
        homeIcon.setColorFilter(Color.parseColor(textColor));
        homeText.setTextColor(Color.parseColor(textColor));

        set.setBackgroundColor(Color.parseColor(whiteColor));
        setIcon.setColorFilter(Color.parseColor(textColor));
        setText.setTextColor(Color.parseColor(textColor));

        fav.setBackgroundColor(Color.parseColor(whiteColor));
        favIcon.setColorFilter(Color.parseColor(textColor));
        favText.setTextColor(Color.parseColor(textColor));

        sub.setBackgroundColor(Color.parseColor(whiteColor));
        subIcon.setColorFilter(Color.parseColor(textColor));
        subText.setTextColor(Color.parseColor(textColor));


        if (selectedRow != null) {
            selectedRow.setBackgroundColor(Color.parseColor(greyColor));
            selectedIcon.setColorFilter(Color.parseColor(statusColor));
            selectedText.setTextColor(Color.parseColor(statusColor));
        }

    }

    /**
     * Fills groupTitles and childItems with one group (the app name) whose children are the
     * MENU_TITLE entries, so it must run before MenuAdapter is built in onCreate. The home row's
     * icon is looked up by its drawable name from "pageashomeicon"; getIdentifier returns 0 when
     * no drawable has that name.
     */
    private void setupMenuIcons() {
        groupTitles = new ArrayList<>();
        childItems = new HashMap<>();

        groupTitles.add(prefs.loadString("app_name_"));
        List<String> list = new ArrayList<>();
        Collections.addAll(list, prefs.loadStringArray("MENU_TITLE"));

        childItems.put(groupTitles.get(0),list);

        TextView homeText = (TextView) findViewById(R.id.hometext);
        homeText.setText(prefs.loadString("pageashometitle"));

        String localHome = prefs.loadString("pageashomeicon");
        int iconRubriqueHomeIn = activity.getResources().getIdentifier(localHome, "drawable", activity.getPackageName());
        ImageView homeIcon = (ImageView) findViewById(R.id.homeicon);
        homeIcon.setImageResource(iconRubriqueHomeIn);
        homeIcon.setColorFilter(Color.parseColor(statusColor));

        ImageView favIcon = (ImageView) findViewById(R.id.favicon);
        favIcon.setColorFilter(Color.parseColor("#fec615"));

        ImageView subIcon = (ImageView) findViewById(R.id.subicon);
        if (prefs.loadInt("NIGHTMODE") == 0) {
            subIcon.setColorFilter(Color.parseColor("#222222"));
        } else {
            subIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        }

        ImageView setIcon = (ImageView) findViewById(R.id.settingicon);
        if (prefs.loadInt("NIGHTMODE") == 0) {
            setIcon.setColorFilter(Color.parseColor("#222222"));
        } else {
            setIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * Converts the theme's actionBarSize attribute to pixels and returns 0 when the theme does not
     * define it. Title bands use it so the text sits below the transparent toolbar.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Asks for storage write access with request code 0, which onRequestPermissionsResult matches.
     * The WebView file chooser calls it when it lacks that permission. When a rationale is due,
     * the request waits behind a Snackbar that stays until the user taps OK.
     */
    private void requestStoragePermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Snackbar.make(scrollView, getString(R.string.media_required),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);
                        }
                    })
                    .show();
        } else {
            // Request permission. It's possible this can be auto answered if the user selected "Don't ask
            // again" on a previous request.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Runs on every scroll step of ScrollBinder, with y as the step delta. It moves the header at
     * 30% of the scroll (parallax) and fades the toolbar in past the header. It then pushes the
     * toolbar up with the content until it is hidden, lets scroll direction hide or show it again,
     * and near the end of the post forces the toolbar and button box back into view.
     */
    @Override
    public void onScrolled(int x, int y) {

        int scrollY = scrollView.getScrollY();
        int similarHeight = 0;

        if (similarLayout != null) {
            similarHeight = similarLayout.getHeight();
        }

        // Scroll position from which "near the end" is measured. With content 5000, viewport 1000
        // and similar list 600, bottomLimit = 5000 - 2000 - 600 = 2400, and showToolbarScrollY =
        // 2400 - 1000/2/3 = 2400 - 166 = 2234 in integer division.
        int bottomLimit = scrollView.getChildAt(0).getHeight() - scrollView.getHeight() * 2 - similarHeight;
        int statusBarHeight = 0;
        int toolHeight = toolbar.getHeight();
        int imgHeight = 0;
        // Scroll distance over which the header stays visible below the toolbar. Header 800,
        // toolbar 150 and status bar 75 give 800 - 150 - 75 = 575. The status bar height counts
        // only once the header has a height.
        int imgShow = imageContainer.getHeight() - toolHeight;

        // VERSION_CODES.BASE is API level 1, so this branch runs on every device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                if (imageContainer.getHeight() > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
            imgShow = imgShow - statusBarHeight;
        }

        int showToolbarScrollY = bottomLimit - scrollView.getHeight() / 2 / 3;

        // The clamp keeps imgShow at least 1, because it is used as a divisor just below. A hidden
        // header would otherwise give 0 or a negative value.
        if (imgShow < 1) {
            imgShow = 1;
        }
        imageContainer.setTranslationY(scrollY * 0.3F);
        // Toolbar opacity grows once the header image has scrolled out of view
        double val = (255.0 / imgShow) * (scrollY - (imgShow - imgHeight)) * 10;

        // imgHeight is 0, so val = 255/imgShow × (scrollY - imgShow) × 10. With imgShow 575,
        // scrollY 575 gives 0 and scrollY 633 gives about 257, which is clamped to 255. The
        // toolbar therefore goes from transparent to opaque over the first tenth of imgShow past
        // the header, and the shadow fades in the opposite direction.
        if (val > 255) {
            val = 255;
        } else if (val < 0) {
            val = 0;
        }

        findViewById(R.id.shadow_tool).setAlpha((float) ((255.0 - val) / 255));
        toolbar.getBackground().setAlpha((int) val);

        if (scrollY < imgShow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
            }
            toolbarAlpha = 0;
        }

        // Very near the end, past bottomLimit plus one viewport, the show threshold is inflated.
        // In the example, (600 + 2234) × 99 = 280566, so the forced show below cannot fire there,
        // and auto-hide is cleared so push-up can resume.
        if (scrollY > bottomLimit +scrollView.getHeight()) {
            showToolbarScrollY = (similarHeight + showToolbarScrollY) * 99;
            toolbarAutoHide = false;
        }

        // While the toolbar is fully opaque and not yet hidden, it moves up one pixel per pixel
        // scrolled. With imgShow 575 and status bar 75, scrollY 700 gives translation -50.
        if (scrollY < showToolbarScrollY && toolbarAutoHide == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
                if (toolbar.getTranslationY() > -toolHeight && val == 255 && toolbarHidden == false && scrollY - imgShow - statusBarHeight > 0) {
                    toolbar.setTranslationY(-(scrollY - imgShow - statusBarHeight));
                }
            } else {
                if (toolbar.getTranslationY() > -toolHeight && val == 255 && toolbarHidden == false) {
                    toolbar.setTranslationY(-(scrollY - imgShow));
                }
            }
            // Once the push-up reaches the toolbar height (at scrollY 800 for a 150 toolbar in the
            // example), it is pinned at -toolHeight and direction-based hiding takes over.
            if (toolbar.getTranslationY() <= -toolHeight && toolbarHidden == false && val == 255) {
                toolbarHidden = true;
                toolbar.setTranslationY(-toolHeight);
            }
        }

        // Scrolling back into the header makes val drop below 255, which resets the hidden state
        // so the header region behaves as on first load.
        if (val < 255 && toolbarHidden == true) {
            toolbarHidden = false;
            toolbarShown = true;
            scrollDelta = 0;
        }

        if (scrollY < imgShow) {
            toolbar.setTranslationY(0);
            toolbarAutoHide = false;
        }

        // Past the end threshold, the toolbar and button box slide back into view once (guarded by
        // toolbarShown), and auto-hide stays on.
        if (scrollY > showToolbarScrollY) {
            toolbarAutoHide = true;
            toolbarHidden = false;
            bubblesOpen = false;
            if (toolbarShown != true) {
                toolbar.setTitle(pageTitle);
                toolbar.getBackground().setAlpha(255);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
                }
                toolbarAlpha = 255;
                toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                bubblesOpen = false;
                buttonBox.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                toolbarShown = true;
                scrollDelta = 0;
            }
        }

        // In the hidden state, more than 20 pixels of downward scroll hide the toolbar and slide
        // the button box off by its bottom margin plus height, collapsing the bubbles. More than
        // 20 pixels of upward scroll bring both back. scrollDelta restarts from 0 after each
        // change.
        if (toolbarHidden == true) {
            if (scrollDelta > 20 && toolbarShown == true) {
                toolbar.animate().translationY(-toolHeight).setInterpolator(new AccelerateInterpolator(2));
                int parentMargin = ((RelativeLayout.LayoutParams) buttonBox.getLayoutParams()).bottomMargin;

                bubblesOpen = true;
                // In the hosted-app variant, whose mainUrl contains the fixed cloud prefix, the
                // menu button shows a share icon set in onCreate. This keeps that icon from being
                // replaced.
                if (!prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
                    menuButton.setImageResource(R.drawable.open_menu);
                }
                favoriteButton.setVisibility(View.GONE);
                favoriteButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();

                shareButton.setVisibility(View.GONE);
                shareButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();

                silentButton.setVisibility(View.GONE);
                silentButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();

                buttonBox.animate().translationY(parentMargin + buttonBox.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();

                toolbarShown = false;
                scrollDelta = 0;
                toolbarAutoHide = false;
            } else if (scrollDelta < -20 && toolbarShown == false) {
                toolbar.setTitle(pageTitle);
                toolbar.getBackground().setAlpha(255);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
                }
                toolbarAlpha = 255;
                toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
                bubblesOpen = false;
                buttonBox.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();

                toolbarShown = true;
                scrollDelta = 0;
            }
            // && binds tighter than ||, so deltas are counted only in the direction that would
            // change the state: downward while shown, upward while hidden. A reversal therefore
            // does not cancel progress already made.
            if (toolbarShown == true && y > 0 || toolbarShown == false && y < 0) {
                scrollDelta = scrollDelta + y;
            }
        }

    }


    /**
     * Theme and colours must be chosen before setContentView so setTheme takes effect. The views
     * are then bound, the drawer is built from the MENU_* preference arrays, and launch extras
     * shape the first render. Only after that does the API load start, with optional analytics, a
     * floating banner and the text size applied on top.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PreferenceStore(this);
        if (prefs.loadString("remove_title").equals("1")) {
        }

        activity = this;

        // A "webview" preference of 0 selects TextView rendering, unless the post body turns out
        // to be empty.
        if (prefs.loadInt("webview") == 0 ) {
            webviewEnabled = false;
        }


        barcodeScanner = new com.google.zxing.integration.android.IntentIntegrator(this);
        String style = prefs.loadString("theme");
        int Daynight = prefs.loadInt("NIGHTMODE");

        // Each theme sets accent, primary and status colours and picks the day or night style from
        // NIGHTMODE (0 is day). "premium" reads its three colours from preferences as hex without
        // "#". Any unknown name falls to the default palette.
        switch (style) {

            case "black":
                this.accentColor = "#000000";
                this.primaryColor = "#818286";
                this.statusColor = "#4f5054";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                }
                break;

            case "grisrouge":
                this.accentColor = "#ea5758";
                this.primaryColor = "#607D8B";
                this.statusColor = "#2e4b59";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                }
                break;

            case "blueyellow":
                this.accentColor = "#ffeb3b";
                this.primaryColor = "#2196f3";
                this.statusColor = "#0064c1";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                }
                break;

            case "vert":
                this.accentColor = "#A62A54";
                this.primaryColor = "#4CAF50";
                this.statusColor = "#1a7d1e";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                }
                break;

            case "rouge":
                this.accentColor = "#8BC34A";
                this.primaryColor = "#F44336";
                this.statusColor = "#c21104";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                }
                break;

            case "redblack":
                this.accentColor = "#000000";
                this.primaryColor = "#f44336";
                this.statusColor = "#c21104";
                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                }
                break;

            case "lime":
                this.accentColor = "#ff4081";
                this.primaryColor = "#cddc39";
                this.statusColor = "#9baa07";
                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                }
                break;

            case "orangeblue":
                this.accentColor = "#536dfe";
                this.primaryColor = "#ff9800";
                this.statusColor = "#cd6600";
                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                }
                break;

            case "blue":
                this.accentColor = "#FF5252";
                this.primaryColor = "#03A9F4";
                this.statusColor = "#0077c2";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                }
                break;

            case "premium":
                this.primaryColor = "#" + prefs.loadString("theme_primary");
                this.statusColor = "#" + prefs.loadString("theme_status");
                this.accentColor = "#" + prefs.loadString("theme_accent");

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;

            default:
                this.accentColor = "#0099ff";
                this.primaryColor = "#03A9F4";
                this.statusColor = "#333333";

                if (Daynight == 0) {
                    setTheme(R.style.AppTheme_dayy);
                } else {
                    setTheme(R.style.AppTheme_night);
                }
                break;
        }

        // On Lollipop and later the window draws its own status bar background, which is needed
        // for setStatusBarColor to have any effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor(statusColor));
        }

        setContentView(R.layout.read);

        TextView title = (TextView) findViewById(R.id.titre);
        titlePaddingLeft = title.getPaddingLeft();


        if (prefs.loadString("readmarginbottom").equals("1")) {
            View bottomMarginSpacer = findViewById(R.id.readmarginbottom);
            bottomMarginSpacer.setVisibility(View.GONE);
        }


        if (Daynight != 0) {
            ImageView similarLogo = (ImageView) findViewById(R.id.logo_similar);
            similarLogo.setColorFilter(Color.parseColor("#ffffff"));
        }


        // Rating prompt. While "seuilrate" is neither "0" nor empty, "ratestatus" counts opens and
        // the dialog shows when the count equals the threshold. "Later" resets the counter to 0,
        // so the prompt returns after threshold more opens. "Never" leaves the counter to pass the
        // threshold, so equality is not hit again. The rate button opens the market URI and falls
        // back to the http URI when no app handles it.
        if (!(prefs.loadString("seuilrate").equals("0") || prefs.loadString("seuilrate").equals(""))) {

            if (prefs.loadInt("ratestatus") == Integer.parseInt(prefs.loadString("seuilrate"))) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri locationPlay = Uri.parse(getString(R.string.market_uri) + getString(R.string.app_uri));

                        Intent openPlayStoreIntent = new Intent(Intent.ACTION_VIEW, locationPlay);
                        try {
                            startActivity(openPlayStoreIntent);
                        } catch (ActivityNotFoundException ae) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.http_uri) + getString(R.string.app_uri))));
                        }

                    }
                });
                dialog.setNeutralButton(getString(R.string.plustard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefs.saveInt("ratestatus", 0);
                    }
                });
                dialog.setNegativeButton(getString(R.string.never), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                dialog.setMessage(prefs.loadString("texterate")).setTitle(prefs.loadString("titrerate"));
                dialog.show();
            }
            prefs.saveInt("ratestatus", prefs.loadInt("ratestatus") + 1);

        }
        // Installs the platform HTTP response cache of 30 × 1024 × 1024 = 31,457,280 bytes in
        // cache/http through reflection. If that fails for any reason, the screen carries on
        // without it.
        File httpCacheDir;
        long httpCacheSize = 30 * 1024 * 1024;
        try {

            httpCacheDir = new File(getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception e) {

        }

        buttonBox = (RelativeLayout) findViewById(R.id.box_bouton);
        commentCountView = (TextView) findViewById(R.id.commentaireCount);
        commentButton = (ImageButton) findViewById(R.id.ButtonSendFeedback);
        favoriteButton = (ImageButton) findViewById(R.id.buttonAddFavori);
        silentButton = (ImageButton) findViewById(R.id.buttonSilent);
        shareButton = (ImageButton) findViewById(R.id.buttonShare);

        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // The toolbar starts fully transparent so the header image shows through. onScrolled
        // raises its alpha as the header scrolls away.
        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        if (toolbar != null) {

            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(prefs.loadString("app_name_"));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.getBackground().setAlpha(0);
            toolbarAlpha = 0;
        }

        menuButton = (ImageButton) findViewById(R.id.imageButton);

        // Premium themes tint the round backgrounds with the accent colour. Both backgrounds must
        // be LayerDrawables that contain a GradientDrawable layer fab_premium_shape, or the casts
        // fail.
        if (prefs.loadString("theme").equals("premium")) {

            LayerDrawable bgFabPremium = (LayerDrawable) menuButton.getBackground();
            GradientDrawable gradientDrawableFabPremium = (GradientDrawable) bgFabPremium.findDrawableByLayerId(R.id.fab_premium_shape);
            gradientDrawableFabPremium.setColor(Color.parseColor(accentColor));

            LayerDrawable bgFabpremComm = (LayerDrawable) commentCountView.getBackground();
            GradientDrawable gradientDrawablFabPremiumComm = (GradientDrawable) bgFabpremComm.findDrawableByLayerId(R.id.fab_premium_shape);
            gradientDrawablFabPremiumComm.setColor(Color.parseColor(accentColor));
        }

        scrollView = (ScrollBinder) findViewById(R.id.supercontent);
        scrollView.setOnScrollChangedListener(this);
        imageContainer = findViewById(R.id.img_container);
        dateView = (TextView) findViewById(R.id.ilya);

        // "ID" feeds the API URL below. The remaining extras are optional flags that only change
        // behaviour when present.
        Intent launchIntent = getIntent();
        postId = launchIntent.getStringExtra("ID");

        if (launchIntent.getStringExtra("isPage") != null) {
            isPage = launchIntent.getStringExtra("isPage");
        }
        if (launchIntent.getStringExtra("isIntent") != null) {
            isIntent = true;
        }

        if (launchIntent.getStringExtra("thisisthetitle") != null) {
            headerTitle = launchIntent.getStringExtra("thisisthetitle");
        }

        // For SEO launches the SEO block stays invisible until the API answer arrives.
        // onPostExecute then either shows it or redirects.
        if (launchIntent.getStringExtra("isSEO") != null) {
            isSeo = true;
            RelativeLayout bouton = (RelativeLayout) findViewById(R.id.seo_div);
            bouton.setVisibility(View.INVISIBLE);
            if (launchIntent.getStringExtra("completePerma") != null) {
                completePermalink = launchIntent.getStringExtra("completePerma");
            }
        }

        ImageView imageTitle = (ImageView) findViewById(R.id.image);

        // A non-empty preloaded title is shown before the network load, and onPostExecute then
        // leaves the title text alone. "remove_title" equal to "1" keeps the view visible but
        // empty.
        if (launchIntent.getStringExtra("preloadTitre") != null && !launchIntent.getStringExtra("preloadTitre").equals("")) {

            hasPreloadTitle = true;
            if (!prefs.loadString("remove_title").equals("1")) {
                title.setText(launchIntent.getStringExtra("preloadTitre"));
            }
            title.setVisibility(View.VISIBLE);
        }

        if (isPage.equals("1")) {
            View authorRow = findViewById(R.id.hide_me_1);
            authorRow.setVisibility(View.GONE);
            View authorDivider = findViewById(R.id.hide_me_2);
            authorDivider.setVisibility(View.GONE);
        }

        // A non-blank preloaded image is shown at once in the header. Without one, the title
        // becomes a primary-coloured band whose top padding is 64 plus the action bar height, so
        // its text clears the transparent toolbar. "remove_title" then shrinks the band to the
        // action bar height.
        if (launchIntent.getStringExtra("preloadImage") != null) {

            if (!launchIntent.getStringExtra("preloadImage").equals("") && !launchIntent.getStringExtra("preloadImage").equals(" ")) {
                hasPreloadImage = true;
                ImageLoader loader = new ImageLoader(activity.getApplicationContext());

                loader.displayImage(launchIntent.getStringExtra("preloadImage"), imageTitle);
                imageContainer.setVisibility(View.VISIBLE);

                if (prefs.loadString("remove_title").equals("1")) {
                    title.setHeight(0);
                    title.setPadding(0,0,0,0);
                }

            } else {
                title.setPadding(titlePaddingLeft, 64 + getActionBarHeight(), titlePaddingLeft, 64);
                title.setBackgroundColor(Color.parseColor(primaryColor));
                title.setTextColor(Color.parseColor("#ffffff"));
                findViewById(R.id.shadow_tool).setVisibility(View.GONE);
                if (!isPage.equals("1")) {
                    View authorSpacer = findViewById(R.id.spacerauthor);
                    authorSpacer.setVisibility(View.VISIBLE);
                }

                if (prefs.loadString("remove_title").equals("1")) {
                    title.setHeight(getActionBarHeight());
                    title.setPadding(0,0,0,0);
                }
            }
        } else {

            title.setPadding(titlePaddingLeft, 64 + getActionBarHeight(), titlePaddingLeft, 64);
            title.setBackgroundColor(Color.parseColor(primaryColor));
            title.setTextColor(Color.parseColor("#ffffff"));
            findViewById(R.id.shadow_tool).setVisibility(View.GONE);
            if (!isPage.equals("1")) {
                View authorSpacer = findViewById(R.id.spacerauthor);
                authorSpacer.setVisibility(View.VISIBLE);
            }

            if (prefs.loadString("remove_title").equals("1")) {
                title.setHeight(getActionBarHeight());
                title.setPadding(0,0,0,0);
            }
        }

        // The author row and divider start hidden whatever the launch extras say. onPostExecute
        // makes them visible once it knows the post's date and avatar settings.
        View authorRow = findViewById(R.id.hide_me_1);
        authorRow.setVisibility(View.GONE);
        View authorDivider = findViewById(R.id.hide_me_2);
        authorDivider.setVisibility(View.GONE);

        // Parallel arrays indexed by drawer child position. They must have equal lengths, because
        // a click reads the same index from each.
        final String[] titre = prefs.loadStringArray("MENU_TITLE");
        final String[] type = prefs.loadStringArray("MENU_TYPE");
        final String[] link = prefs.loadStringArray("MENU_LINK");
        final int[] item_id = prefs.loadIntArray("MENU_ID");

        ExpandableListView menuListView = (ExpandableListView) findViewById(R.id.RecyclerView);

        View header = getLayoutInflater().inflate(R.layout.header_expandable_nopaddingtop, null);
        View footer = getLayoutInflater().inflate(R.layout.footer_expandable, null);

        menuListView.addHeaderView(header);
        menuListView.addFooterView(footer);

        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
            footer.setVisibility(View.INVISIBLE);
        }

        // Must run before MenuAdapter is created, because it builds the groupTitles and childItems
        // lists the adapter receives.
        setupMenuIcons();

        menuAdapter = new MenuAdapter(ReadPostActivity.this, groupTitles, childItems, prefs);
        menuListView.setAdapter(menuAdapter);
        menuListView.setIndicatorBounds(50, 50);
        // Stores the tapped index as "currentitem" and then acts on MENU_TYPE: "page" reopens this
        // screen as a page, "form" opens FormActivity, "cat" opens StartActivity on that category,
        // "link" opens in-app or in the browser depending on "all_link_browser", and "qrcode"
        // starts the scanner. Other types only close the drawer.
        menuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                prefs.saveInt("currentitem", childPosition);
                updateMenuColors();

                switch (type[childPosition]) {

                    case "page":
                        Intent intent = new Intent(ReadPostActivity.this, ReadPostActivity.class);
                        intent.putExtra("ID", String.valueOf(item_id[childPosition]));
                        intent.putExtra("isPage", "1");
                        intent.putExtra("preloadTitre", titre[childPosition]);
                        startActivity(intent);
                        break;

                    case "form":
                        Intent formIntent = new Intent(ReadPostActivity.this, FormActivity.class);
                        formIntent.putExtra("ID", String.valueOf(item_id[childPosition]));
                        formIntent.putExtra("preloadTitre", titre[childPosition]);
                        startActivity(formIntent);
                        break;

                    case "cat":
                        Intent categoryIntent = new Intent(ReadPostActivity.this, StartActivity.class);
                        categoryIntent.putExtra("PAGE_ID", item_id[childPosition]);
                        categoryIntent.putExtra("HOMETEST", 1);
                        startActivity(categoryIntent);
                        break;

                    case "link":
                        if (prefs.loadString("all_link_browser").equals("1")) {
                            Intent linkIntent = new Intent(ReadPostActivity.this, FormActivity.class);
                            linkIntent.putExtra("permalink", link[childPosition]);
                            startActivity(linkIntent);
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(link[childPosition]));
                            startActivity(browserIntent);
                        }
                        break;

                    case "qrcode":
                        barcodeScanner.setOrientationLocked(false);
                        barcodeScanner.initiateScan();
                        break;
                }
                drawerLayout.closeDrawers();

                return false;
            }
        });

        menuListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Returning true consumes group clicks, so the single group expanded below cannot be
        // collapsed.
        menuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });


        menuListView.expandGroup(0);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.ouvrir, R.string.fermer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateMenuColors();
            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // When this post is configured as the home page, the home row is highlighted instead of a
        // menu entry.
        if (prefs.loadString("pageAsHome").equals(postId)) {
            prefs.saveInt("currentitem", -99);
        }

        updateMenuColors();
        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {

            menuButton.setImageResource(R.drawable.share);
            menuButton.setColorFilter(Color.WHITE);
        }
        // Request URL is mainUrl + api_url_read + post id; PostLoadTask fetches it off the main
        // thread.
        new PostLoadTask().execute(prefs.loadString("mainUrl") + getString(R.string.api_url_read) + postId);

        String trackingId = prefs.loadString("ua");

        if (!trackingId.equals("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Analytics hits are dispatched in batches every 1800 seconds.
            analytics.setLocalDispatchPeriod(1800);
            analyticsTracker = analytics.newTracker(trackingId);
            analyticsTracker.enableExceptionReporting(true);
        }

        // When a floating banner unit is set, the banner goes into floatingbar. The bubble
        // container's bottom margin becomes 120 and each bubble's 140 so they sit above it, and a
        // spacer is shown so content is not covered.
        if (!prefs.loadString("admob_float").equals("")) {
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);

            adView.setAdUnitId(prefs.loadString("admob_float"));
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            AdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);

            findViewById(R.id.floatingbar).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.floatingbar)).addView(adView);

            ViewGroup.MarginLayoutParams paramsFb = (ViewGroup.MarginLayoutParams) buttonBox.getLayoutParams();
            paramsFb.setMargins(paramsFb.leftMargin, paramsFb.topMargin, paramsFb.rightMargin, 120);
            buttonBox.setLayoutParams(paramsFb);

            ViewGroup.MarginLayoutParams paramsF = (ViewGroup.MarginLayoutParams) favoriteButton.getLayoutParams();
            paramsF.setMargins(paramsF.leftMargin, paramsF.topMargin, paramsF.rightMargin, 140);
            favoriteButton.setLayoutParams(paramsF);

            ViewGroup.MarginLayoutParams paramsS = (ViewGroup.MarginLayoutParams) silentButton.getLayoutParams();
            paramsS.setMargins(paramsS.leftMargin, paramsS.topMargin, paramsS.rightMargin, 140);
            silentButton.setLayoutParams(paramsS);

            ViewGroup.MarginLayoutParams paramsSh = (ViewGroup.MarginLayoutParams) shareButton.getLayoutParams();
            paramsSh.setMargins(paramsSh.leftMargin, paramsSh.topMargin, paramsSh.rightMargin, 140);
            shareButton.setLayoutParams(paramsSh);

            findViewById(R.id.admobmargin).setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) findViewById(R.id.texte);
        // Maps the reading-size preference to text sizes from 10 to 26 sp. Any other value keeps
        // the size from the layout.
        switch (prefs.loadString("readsize")) {
            case "verysmall":
                text.setTextSize(10);
                break;
            case "small":
                text.setTextSize(14);
                break;
            case "normal":
                text.setTextSize(18);
                break;
            case "big":
                text.setTextSize(22);
                break;
            case "verybig":
                text.setTextSize(26);
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Index that the extra menu item gets after the inflated items
        int offset = 2;
        // offset is the index of the item the featured entry follows, used to tint its icon white.
        // It equals the number of items already inflated: 3 with browser and search, 1 with
        // neither, 2 otherwise. In the hosted-app variant nothing is inflated, so the entry sits
        // at index 0.
        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
            String iconePerso = prefs.loadString("feat_form_icon");
            String form = prefs.loadString("feat_form");
            if (!form.equals("")) {
                int id = activity.getResources().getIdentifier(iconePerso, "drawable", activity.getPackageName());
                // Item id 200 marks the featured entry, and onOptionsItemSelected dispatches on
                // "feat_form_type" when it is tapped.
                menu.add(Menu.NONE, 200, Menu.NONE, "").setIcon(id).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.getItem(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

            return super.onCreateOptionsMenu(menu);
        } else {

            MenuInflater inflater = getMenuInflater();

            if (prefs.loadString("show_browser").equals("0")) {

                if (prefs.loadString("show_search").equals("1")) {
                    inflater.inflate(R.menu.menu_read_nobrowser, menu);
                } else {
                    inflater.inflate(R.menu.menu_read_nobrowser_nosearch, menu);
                    offset = 1;
                }

            } else {

                if (prefs.loadString("show_search").equals("1")) {
                    inflater.inflate(R.menu.menu_read, menu);
                    offset = 3;
                } else {
                    inflater.inflate(R.menu.menu_read_nosearch, menu);
                }

            }
            // The search field submits to SearchableActivity. Opening it makes the toolbar opaque
            // and visible so the field stays readable over the header.
            if (prefs.loadString("show_search").equals("1")) {

                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
                searchView.setQueryHint(getString(R.string.hint));

                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
                        if (toolbar != null) {
                            toolbar.setVisibility(View.VISIBLE);
                            toolbar.getBackground().setAlpha(255);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
                            }
                        }
                    }
                });
            }

            String iconePerso = prefs.loadString("feat_form_icon");
            String form = prefs.loadString("feat_form");
            if (!form.equals("")) {
                int id = activity.getResources().getIdentifier(iconePerso, "drawable", activity.getPackageName());
                menu.add(Menu.NONE, 200, Menu.NONE, "").setIcon(id).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.getItem(offset).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * Opening in browser requires a valid permalink, which is empty until the post loads, so early
     * taps show a toast. Home finishes without animation, and for SEO or external launches it
     * reopens the category list when headerTitle differs from the category name. Id 200 maps
     * "feat_form_type" to a code and opens the form, link, category or page; an unknown type (-1)
     * does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_open_browser) {
            if (URLUtil.isValidUrl(permalink)) {

                Intent intent = new Intent(this, FormActivity.class);
                intent.putExtra("permalink", permalink);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.open_impossible), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.about) {
            startActivity(new Intent(this, ContactActivity.class));
        } else if (id == android.R.id.home) {

            finish();
            overridePendingTransition(0, 0);
            if (!(headerTitle.equals(catName)) && (isSeo || isIntent)) {
                Intent categoryIntent = new Intent(this, StartActivity.class);
                categoryIntent.putExtra("white", "1");
                categoryIntent.putExtra("catselect", catName);
                startActivity(categoryIntent);
            }

        } else if (id == 200) {

            int typeItem = -1;

            switch (prefs.loadString("feat_form_type")) {

                case "page":
                    typeItem = 3;
                    break;

                case "link":
                    typeItem = 1;
                    break;

                case "form":
                    typeItem = 0;
                    break;

                case "cat":
                    typeItem = 2;
                    break;
            }

            switch (typeItem) {

                case 0:
                    Intent intent = new Intent(this, FormActivity.class);
                    intent.putExtra("preloadTitre", prefs.loadString("feat_form_title"));
                    intent.putExtra("ID", prefs.loadString("feat_form"));
                    startActivity(intent);
                    break;
                case 3:
                    Intent pageIntent = new Intent(this, ReadPostActivity.class);
                    pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pageIntent.putExtra("ID", prefs.loadString("feat_form"));
                    pageIntent.putExtra("isPage", "1");
                    pageIntent.putExtra("preloadTitre", prefs.loadString("feat_form_title"));
                    startActivity(pageIntent);
                    break;
                case 1:
                    if (prefs.loadString("all_link_browser").equals("1")) {
                        Intent linkIntent = new Intent(this, FormActivity.class);
                        linkIntent.putExtra("permalink", prefs.loadString("feat_form"));
                        startActivity(linkIntent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(prefs.loadString("feat_form")));
                        startActivity(browserIntent);
                    }
                    break;

                case 2:
                    Intent categoryIntent = new Intent(this, StartActivity.class);
                    // Category targets need "feat_form" to be numeric, because it is parsed as the
                    // PAGE_ID integer.
                    categoryIntent.putExtra("PAGE_ID", Integer.parseInt(prefs.loadString("feat_form")));
                    startActivity(categoryIntent);
                    break;

            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Opens HideActivity and flags a restart, so returning to this screen relaunches it fresh from
     * onResume. resetCurrentItem briefly highlights the settings row.
     */
    public void openCommentForm(View v) {
        restartPending = true;
        startActivity(new Intent(this, HideActivity.class));
        resetCurrentItem();
    }

    /**
     * -2 is the subscriptions sentinel, used both for the drawer highlight and as StartActivity's
     * PAGE_ID.
     */
    public void abonnements(View v) {
        prefs.saveInt("currentitem", -2);
        updateMenuColors();
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("PAGE_ID", -2);
        startActivity(intent);
    }

    /**
     * -1 is the favourites sentinel, used both for the drawer highlight and as StartActivity's
     * PAGE_ID.
     */
    public void favoris(View v) {
        prefs.saveInt("currentitem", -1);
        updateMenuColors();
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("PAGE_ID", -1);
        startActivity(intent);
    }

    public void ouvrirFlux(View v) {
        updateMenuColors();
        restartPending = true;
        startActivity(new Intent(this, HideActivity.class));
        resetCurrentItem();
    }

    /**
     * -99 highlights the home row, while PAGE_ID 0 asks StartActivity for its home list.
     */
    public void homepage(View v) {
        prefs.saveInt("currentitem", -99);
        updateMenuColors();
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("PAGE_ID", 0);
        startActivity(intent);
    }

    public void sendFeedback(View v) {
        Intent intent = new Intent(ReadPostActivity.this, ReadReviewActivity.class);
        intent.putExtra("ID", postId);
        intent.putExtra("isOpen", commentsOpen);
        startActivity(intent);
    }

    /**
     * Toggles the bubble stack above the menu button; the hosted-app variant skips it. The first
     * enabled bubble sitting at translation 0 means the stack is collapsed, so the call opens it.
     * If share, favourite and subscribe are all disabled, bubblesOpen keeps its last value.
     * Enabled bubbles are made visible, with favourite and subscribe shown only for posts. Each
     * one then animates up by a growing offset, with a steeper interpolator for each bubble
     * further out.
     */
    public void showBubbles(View v) {
        if (!prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
            if (commentButton != null && favoriteButton != null && silentButton != null && shareButton != null && buttonBox != null) {

                if (prefs.loadString("show_share").equals("1")) {
                    bubblesOpen = (shareButton.getTranslationY() == 0);
                } else if (prefs.loadString("show_favori").equals("1")) {
                    bubblesOpen = (favoriteButton.getTranslationY() == 0);
                } else if (prefs.loadString("show_abonnement").equals("1")) {
                    bubblesOpen = (silentButton.getTranslationY() == 0);
                }

                if (bubblesOpen) {
                    if (hasComments) {
                        if (!commentCountView.getText().equals("0")) {
                            commentCountView.setVisibility(View.VISIBLE);
                        }
                        commentButton.setVisibility(View.VISIBLE);
                    }

                    if (isPage.equals("0")) {
                        if (prefs.loadString("show_favori").equals("1")) {
                            favoriteButton.setVisibility(View.VISIBLE);
                        }
                        if (prefs.loadString("show_abonnement").equals("1")) {
                            silentButton.setVisibility(View.VISIBLE);
                        }
                    }

                    if (prefs.loadString("show_share").equals("1")) {
                        shareButton.setVisibility(View.VISIBLE);
                    }
                }

                int imgRes = !bubblesOpen ? R.drawable.open_menu : R.drawable.closemenu;
                ((ImageButton) v).setImageResource(imgRes);

                // Worked offsets for a 200-pixel box, 100-pixel bubbles and comments present:
                // 200/2 - 10 = 90, share at 205, favourite at 320, subscribe at 435. Without
                // comments the start drops by one button height, to -10, so share moves to 105 and
                // takes the comment button's place.
                int multiBack = 2;
                int bubbleOffset = (buttonBox.getHeight() / 2) - 10;
                if (!hasComments) {
                    bubbleOffset -= shareButton.getHeight();
                }

                if (prefs.loadString("show_share").equals("1")) {

                    multiBack = multiBack + 1;

                    bubbleOffset = bubbleOffset + shareButton.getHeight() + 15;
                    if (bubblesOpen) {
                        shareButton.animate().translationY(-bubbleOffset).setInterpolator(new AccelerateInterpolator(3)).start();
                    } else {
                        shareButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(3)).start();
                    }
                }

                if (isPage.equals("0")) {

                    if (prefs.loadString("show_favori").equals("1")) {
                        multiBack = multiBack + 1;

                        bubbleOffset = bubbleOffset + favoriteButton.getHeight() + 15;
                        if (bubblesOpen) {
                            favoriteButton.animate().translationY(-bubbleOffset).setInterpolator(new AccelerateInterpolator(multiBack)).start();
                        } else {
                            favoriteButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(multiBack)).start();
                        }
                    }

                    if (prefs.loadString("show_abonnement").equals("1")) {

                        multiBack = multiBack + 1;

                        bubbleOffset = bubbleOffset + silentButton.getHeight() + 15;
                        if (bubblesOpen) {
                            silentButton.animate().translationY(-bubbleOffset).setInterpolator(new AccelerateInterpolator(multiBack)).start();
                        } else {
                            silentButton.animate().translationY(0).setInterpolator(new AccelerateInterpolator(multiBack)).start();
                        }
                    }
                }
                // After closing, the bubbles are set GONE straight away rather than waiting for
                // the slide back to end.
                if (!bubblesOpen) {
                    favoriteButton.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    silentButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * EXCLUDE_CAT is a string of "!id!" markers. Any marker for this category is removed first, so
     * silencing appends exactly one. For example "!3!!7!" with catId 7 becomes "!3!" and then
     * "!3!!7!" again. The icon follows the stored string, not the flag.
     */
    public void modeSilence(View v) {
        String catMark = "!" + catId + "!";
        String catReplace = prefs.loadString("EXCLUDE_CAT").replace(catMark, "");

        if (!silenced) {
            silenced = true;
            prefs.saveString("EXCLUDE_CAT", catReplace + catMark);
            Toast.makeText(activity, activity.getString(R.string.nowdiscrete) + " " + catTitle, Toast.LENGTH_SHORT).show();
        } else {
            silenced = false;
            prefs.saveString("EXCLUDE_CAT", catReplace);
            Toast.makeText(activity, activity.getString(R.string.nowvisible) + " " + catTitle, Toast.LENGTH_SHORT).show();
        }
        if (prefs.loadString("EXCLUDE_CAT").contains("!" + catId + "!")) {
            ((ImageButton) v).setImageResource(R.drawable.stream_offg);
        } else {
            ((ImageButton) v).setImageResource(R.drawable.stream_ong);
        }
    }

    /**
     * Same marker scheme as modeSilence, applied to FAVORIS with the post id. After saving, the
     * flag is reset from the stored string so it matches what other screens will read.
     */
    public void ajouterFavori(View v) {
        String favMark = "!" + postId + "!";
        String favReplace = prefs.loadString("FAVORIS").replace(favMark, "");

        if (!favorited) {
            favorited = true;
            prefs.saveString("FAVORIS", favReplace + favMark);
            Toast.makeText(activity, activity.getString(R.string.nowfavori), Toast.LENGTH_SHORT).show();
        } else {
            favorited = false;
            prefs.saveString("FAVORIS", favReplace);
            Toast.makeText(activity, activity.getString(R.string.nownotfavori), Toast.LENGTH_SHORT).show();
        }

        if (prefs.loadString("FAVORIS").contains("!" + postId + "!")) {
            ((ImageButton) v).setImageResource(R.drawable.fav_on);
            favorited = true;
        } else {
            ((ImageButton) v).setImageResource(R.drawable.starr);
            favorited = false;
        }
    }

    /**
     * Three kinds of result arrive here. Scanner results are recognised by parseActivityResult,
     * which returns null for other request codes. The file chooser uses request code 1, and older
     * and newer Android versions answer it through different callbacks. Scanned text is opened as
     * an app link if it contains the app scheme, as a URL if valid, or otherwise just shown as a
     * dialog title.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResults) {
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intentResults);

        if (result != null) {

            if (result.getContents() == null) {
                Toast.makeText(this, "Empty code", Toast.LENGTH_LONG).show();
            } else {
                if (result.getContents().contains(getString(R.string.app_uri).replaceAll("\\.", "") + "://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(result.getContents()));
                    startActivity(intent);
                } else {
                    if (URLUtil.isValidUrl(result.getContents())) {

                        if (prefs.loadString("all_link_browser").equals("1")) {
                            Intent formIntent = new Intent(this, FormActivity.class);
                            formIntent.putExtra("permalink", result.getContents());
                            startActivity(formIntent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(result.getContents()));
                            startActivity(intent);
                        }

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setTitle(result.getContents());
                        builder.show();

                    }
                }
            }
        }

        // Before Lollipop the chooser expects one Uri. A null result intent means the camera wrote
        // the photo, so cameraUri is used. Cancelling sends null, and the callback is dropped
        // after one answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1) {
                if (null == this.fileUploadCallback) return;
                Uri selectedUri = null;
                try {
                    if (resultCode != Activity.RESULT_OK) {
                        selectedUri = null;
                    } else {
                        selectedUri = (null == intentResults) ? cameraUri : intentResults.getData();
                    }
                } catch (Exception ignored) {

                }
                fileUploadCallback.onReceiveValue(selectedUri);
                fileUploadCallback = null;
            }
        }


        // The chosen content's data string wins, and the camera file path is the fallback when no
        // data came back. The callback is answered even with null results and then cleared, which
        // lets the WebView open a chooser again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 1 && filePathCallback != null) {
                Uri[] results = null;

                if (resultCode == Activity.RESULT_OK) {
                    if (intentResults == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        String dataString = intentResults.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    if (results == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    }
                }

                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intentResults);
            }
        }

    }

    /**
     * Saves the toolbar's translation and visibility so onResume can restore the scroll-driven
     * state. The WebView is paused along with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        toolbarY = toolbar.getTranslationY();
        toolbarWasVisible = (toolbar.getVisibility() == View.VISIBLE);
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Restores the toolbar state saved in onPause. A pending restart relaunches this screen with
     * its original intent in a cleared task. Otherwise the drawer index from the last load is
     * written back to "currentitem", because other screens overwrite that shared value while this
     * one is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        toolbar.getBackground().setAlpha(toolbarAlpha);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (toolbarAlpha == 0) {
                activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
            } else {
                activity.getWindow().setStatusBarColor(Color.parseColor(statusColor));
            }
        }

        toolbar.setTranslationY(toolbarY);
        if (toolbarWasVisible) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);

        }

        if (restartPending) {

            restartPending = false;
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);

        }
        if (savedItemIndex != -1000) {
            prefs.saveInt("currentitem", savedItemIndex);
        }

        updateMenuColors();

        if (webView != null) {
            webView.onResume();
        }

        if (getString(R.string.site).equals("")) {
        }
    }

    /**
     * Ends the app indexing view that onPostExecute started and disconnects the client. This
     * happens only when a post title was loaded, which is when that view was started.
     */
    @Override
    public void onStop() {

        if (postTitle != null) {
            Action action = Action.newAction(
                    "http://schema.org/ViewAction",
                    postTitle,
                    webUri,
                    appUri
            );
            com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, action);
            apiClient.disconnect();
        }

        super.onStop();
    }

    /**
     * Code 0 matches requestStoragePermission. Granting does not resume the upload; the Snackbar
     * tells the user they can now send, so they retry from the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(scrollView, getString(R.string.youcansend), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(scrollView, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }

    }


    /**
     * Fetches the post JSON in doInBackground through ApiClient and builds the screen from it on
     * the main thread in onPostExecute. The constants name the keys of the response, which has the
     * form {"data":[post, ...]}. "bio" and "similaire" hold nested JSON as strings.
     */
    private class PostLoadTask extends AsyncTask<String, Void, JSONObject> {

        private static final String DATA = "data";
        private static final String ID = "id";
        private static final String POST_ID = "postID";
        private static final String TITRE = "titre";
        private static final String IMAGE = "image";
        private static final String TEXTE = "texte";
        private static final String EXCERPT = "excerpt";
        private static final String INFO = "info";
        private static final String CAT = "cat";
        private static final String CAT_ID = "catID";
        private static final String PERMALINK = "permalink";
        private static final String COMMENTAIRE_COUNT = "commentaire_count";
        private static final String COMMENTOPEN = "commentopen";
        private static final String IS_PAGE = "isPage";
        private static final String INFO_AVATAR = "info_avatar";
        private static final String INFO_NAME = "info_name";
        private static final String SIMILAIRE = "similaire";
        private static final String BIO = "bio";
        private static final String CAT_SEO_ID = "id_cat";


        @Override
        protected JSONObject doInBackground(String... params) {
            return new ApiClient(activity).loadJson(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject rootJson) {
            // The update dialog is offered on every load result, before the response is even
            // checked. A null response leaves the progress bar showing with nothing else filled
            // in.
            new UpdateDialog(activity).showUpdateDialog();
            try {
                if (rootJson != null) {
                    JSONArray dataArray = rootJson.getJSONArray(DATA);
                    for (int i = 0; i < dataArray.length(); i++) {
                        final JSONObject post = dataArray.getJSONObject(i);

                        if (isSeo) {
                            RelativeLayout bouton = (RelativeLayout) findViewById(R.id.seo_div);
                            bouton.setVisibility(View.VISIBLE);
                        }

                        // An SEO lookup can resolve to a category ("cat" as the id), which is
                        // redirected to the category list, or to nothing ("0"). For nothing, the
                        // full permalink opens in FormActivity when valid, and the home screen
                        // opens otherwise. Both cases finish this screen and break out of the
                        // loop.
                        if (isSeo && post.getString(ID).equals("cat")) {

                            finish();
                            overridePendingTransition(0, 0);
                            String query_url = prefs.loadString("mainUrl") + getString(R.string.api_url_bycat) + post.getString(CAT_SEO_ID) + "/";
                            Intent intent = new Intent(ReadPostActivity.this, ListActivity.class);
                            intent.putExtra("url", query_url);
                            startActivity(intent);
                            break;

                        } else if (isSeo && post.getString(ID).equals("0")) {

                            finish();
                            overridePendingTransition(0, 0);

                            if (URLUtil.isValidUrl(completePermalink)) {
                                Intent intent = new Intent(ReadPostActivity.this, FormActivity.class);
                                intent.putExtra("permalink", completePermalink);
                                startActivity(intent);
                            } else {
                                Intent startIntent = new Intent(ReadPostActivity.this, StartActivity.class);
                                startIntent.putExtra("white", "1");
                                startActivity(startIntent);
                            }
                            break;
                        }

                        // The server's id replaces the launch id and is what favourites, the
                        // drawer match and later requests use.
                        postId = post.getString(ID);

                        if (post.getString(IS_PAGE).equals("1")) {
                            isPage = "1";
                        }

                        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.superload);
                        toolbar.setVisibility(View.VISIBLE);

                        final TextView text = (TextView) findViewById(R.id.texte);

                        LinearLayout biobox = (LinearLayout) findViewById(R.id.biobox);
                        TextView bioname = (TextView) findViewById(R.id.bioname);
                        TextView biocontent = (TextView) findViewById(R.id.biocontent);
                        final TextView biolink = (TextView) findViewById(R.id.biourl);

                        // The bio is shown only for posts with the "bio" preference on. Its string
                        // holds another {"data":[...]} object, and only the first entry is used,
                        // and only when both name and description are non-empty.
                        if (!post.getString(BIO).equals("") && prefs.loadString("bio").equals("1") && !isPage.equals("1")) {

                            JSONObject mainObject = new JSONObject(post.getString(BIO));
                            JSONArray dataArrayBio = mainObject.getJSONArray("data");

                            if (dataArrayBio.length() > 0) {
                                for (int ib = 0; ib < dataArrayBio.length(); ib++) {
                                    JSONObject bio = dataArrayBio.getJSONObject(ib);
                                    if (ib == 0 && !bio.getString("name").equals("") && !bio.getString("description").equals("")) {
                                        biobox.setVisibility(View.VISIBLE);
                                        bioname.setText(bio.getString("name"));

                                        if (!bio.getString("url").equals("")) {
                                            biolink.setText(bio.getString("url"));
                                            biolink.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String bioUrl = biolink.getText().toString();
                                                    if (URLUtil.isValidUrl(bioUrl)) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(bioUrl));
                                                        startActivity(intent);
                                                    }
                                                }
                                            });
                                        }

                                        biocontent.setText(Html.fromHtml(bio.getString("description"), null, new HtmlTagHandler()));
                                        biocontent.setMovementMethod(LinkMovementMethod.getInstance());
                                        biocontent.setLinkTextColor(Color.parseColor(accentColor));

                                    }
                                }
                            }
                        }


                        // Shares the title plus "share_permalink", or in the hosted-app variant
                        // just "sharelink". A missing key is logged and the chooser still opens.
                        shareButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                try {
                                    if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
                                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, post.getString("sharelink"));
                                    } else {
                                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, post.getString(TITRE) + " " + post.getString("share_permalink"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.partager)));
                            }
                        });


                        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
                            menuButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    try {
                                        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, post.getString("sharelink"));
                                        } else {
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, post.getString(TITRE) + " " + post.getString(PERMALINK));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(Intent.createChooser(shareIntent, getString(R.string.partager)));
                                }
                            });
                        }


                        if (post.getString(COMMENTOPEN).equals("0")) {
                            commentsOpen = false;
                        }

                        // The comment button stays when comments are open, or when they are closed
                        // but some already exist, and only if the "commentaire" preference is "1".
                        // A count of "0" hides only the badge.
                        if (post.getString(COMMENTOPEN).equals("1") || (post.getString(COMMENTOPEN).equals("0") && !post.getString(COMMENTAIRE_COUNT).equals("0"))) {

                            if (prefs.loadString("commentaire").equals("1")) {

                                hasComments = true;

                                commentCountView.setText(post.getString(COMMENTAIRE_COUNT));
                                if (commentCountView.getText().equals("0")) {
                                    commentCountView.setVisibility(View.GONE);
                                }
                            } else {
                                commentCountView.setVisibility(View.GONE);
                                commentButton.setVisibility(View.GONE);

                            }
                        } else {
                            commentCountView.setVisibility(View.GONE);
                            commentButton.setVisibility(View.GONE);
                        }


                        final TextView title = (TextView) findViewById(R.id.titre);
                        final ImageView imageView = (ImageView) findViewById(R.id.image);

                        // TextView rendering is used when WebView mode is off and the body is
                        // non-empty; otherwise the permalink loads in the WebView.
                        if (!webviewEnabled && !post.getString(TEXTE).equals("")) {
                            HtmlImageGetter imageGetter = new HtmlImageGetter(text, activity.getApplicationContext());

                            text.setText(Html.fromHtml(post.getString(TEXTE), imageGetter, new HtmlTagHandler()));
                            // Html.fromHtml output is copied into a SpannableString so the spans
                            // can be replaced here and rewriteLinks can cast it to Spannable.
                            Spannable styledText = new SpannableString(text.getText());

                            // Each quote block gets a ColoredQuoteSpan, with a background matching
                            // the page (white by day, black at night) and an accent-coloured mark,
                            // and is set in monospace.
                            for (QuoteSpan span : styledText.getSpans(0, styledText.length(), QuoteSpan.class)) {
                                int start = styledText.getSpanStart(span);
                                int end = styledText.getSpanEnd(span);
                                int flags = styledText.getSpanFlags(span);

                                String col = "#FFFFFF";
                                if (prefs.loadInt("NIGHTMODE") == 1) {
                                    col = "#000000";
                                }

                                ColoredQuoteSpan newSpan = new ColoredQuoteSpan(
                                        Color.parseColor(col),
                                        Color.parseColor(accentColor)
                                );
                                styledText.removeSpan(span);
                                styledText.setSpan(newSpan, start, end, flags);
                                styledText.setSpan(new TypefaceSpan("monospace"), start, end, flags);
                            }

                            text.setText(rewriteLinks(styledText));
                            text.setMovementMethod(LinkMovementMethod.getInstance());
                            text.setLinkTextColor(Color.parseColor(accentColor));
                        } else {
                            webviewEnabled = true;
                            Map<String, String> headers = new HashMap<String, String>();

                            // Custom headers mark the request as coming from the app, flag demo
                            // builds (empty site string) and pass the night mode setting. The
                            // device id is added only when the permalink contains the fixed cloud
                            // prefix.
                            if (getString(R.string.site).equals("")) {
                                headers.put("X-WPAPPNINJA-DEMO", "1");
                            }
                            headers.put("X-WPAPPNINJA", "1");
                            headers.put("X-WPAPPNINJA-NIGHT", prefs.loadInt("NIGHTMODE").toString());
                            String postPerma = post.getString(PERMALINK);
                            if (postPerma.contains("http://cloud.appmaker.example/me/")) {
                                headers.put("X-WPAPPNINJA-ID", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                            }
                            webView = (WebView) findViewById(R.id.webview);

                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.requestFocus(View.FOCUS_DOWN);
                            // Focus is requested on touch so form fields inside the page can take
                            // the keyboard. Returning false lets the WebView still handle the
                            // touch itself.
                            webView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                        case MotionEvent.ACTION_UP:
                                            if (!v.hasFocus()) {
                                                v.requestFocus();
                                            }
                                            break;
                                    }
                                    return false;
                                }
                            });
                            webView.loadUrl(postPerma, headers);
                            if (prefs.loadString("readmarginbottom").equals("1")) {
                                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                                p.bottomMargin = 0;
                                webView.setLayoutParams(p);
                            }

                            // Pages load normally online. Offline they come from cache when
                            // possible, falling back to the network.
                            webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
                            webView.getSettings().setAllowFileAccess(false);
                            webView.getSettings().setAppCacheEnabled(true);
                            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                            if (!isNetworkAvailable()) {
                                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                            }

                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                                    if (!loadingInternal) {
                                        webView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                    if (!url.startsWith("data:")) {

                                        if (url.contains(getString(R.string.app_uri).replaceAll("\\.", "") + "://")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url));
                                            startActivity(intent);
                                            return true;
                                        }

                                        if (!url.contains(prefs.loadString("mainUrl").replace("http://", "").replace("https://", ""))) {
                                            if (prefs.loadString("all_link_browser").equals("1")) {
                                                Intent formIntent = new Intent(ReadPostActivity.this, FormActivity.class);
                                                formIntent.putExtra("permalink", url);
                                                startActivity(formIntent);
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(url));
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        } else {
                                            // Internal navigation reloads inside this WebView. The
                                            // scroll jumps to the WebView's top, and the view is
                                            // hidden behind the progress bar. pageLoaded is reset
                                            // so that the next progress of 100 reveals it and renews
                                            // the ads. The same headers are resent, but without
                                            // the device id.
                                            pageLoaded = false;
                                            loadingInternal = true;
                                            scrollView.scrollTo(0, webView.getTop());
                                            webView.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.VISIBLE);
                                            Map<String, String> headers = new HashMap<String, String>();
                                            if (getString(R.string.site).equals("")) {
                                                headers.put("X-WPAPPNINJA-DEMO", "1");
                                            }
                                            headers.put("X-WPAPPNINJA", "1");
                                            headers.put("X-WPAPPNINJA-NIGHT", prefs.loadInt("NIGHTMODE").toString());
                                            webView.loadUrl(url, headers);
                                        }
                                        return true;
                                    }
                                    return false;
                                }

                            });


                            webView.setWebChromeClient(new WebChromeClient() {

                                // Photo target: Pictures/<app_uri> on mounted external storage,
                                // otherwise the app cache directory. The name is IMG_<current
                                // millis>.jpg, so successive photos get separate files.
                                private File createImageFile() {
                                    File imageStorageDir = null;
                                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                        imageStorageDir = new File(
                                                Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES),
                                                activity.getString(R.string.app_uri));
                                    } else {
                                        imageStorageDir = activity.getCacheDir();
                                    }
                                    if (!imageStorageDir.exists()) {
                                        imageStorageDir.mkdirs();
                                    }
                                    return new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                                }


                                @Override
                                public void onProgressChanged(WebView view, int progress) {

                                    // Past 40% progress the WebView is switched to wrap its
                                    // content, so it grows with the page inside the outer scroll
                                    // view.
                                    if (progress > 40) {
                                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    }
                                    // pageLoaded makes this block run once per load, even though
                                    // progress 100 can be reported more than once. Each run puts
                                    // new ad views in place of the old ones in the top and bottom
                                    // containers.
                                    if (progress == 100 && pageLoaded == false) {
                                        pageLoaded = true;
                                        webView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                        AdView adViewt = new AdView(activity);
                                        AdView adViewb = new AdView(activity);

                                        String admobTokenTop = prefs.loadString("admob_t");
                                        String admobTokenBottom = prefs.loadString("admob_b");

                                        if (!admobTokenTop.equals("") || !admobTokenBottom.equals("")) {

                                            if (!admobTokenTop.equals("")) {
                                                adViewt.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                adViewt.setAdUnitId(admobTokenTop);
                                                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                                                AdRequest adRequest = adRequestBuilder.build();
                                                adViewt.loadAd(adRequest);
                                                findViewById(R.id.adView_top).setVisibility(View.VISIBLE);
                                                ((LinearLayout) findViewById(R.id.adView_top)).removeAllViews();
                                                ((LinearLayout) findViewById(R.id.adView_top)).addView(adViewt);
                                            }

                                            if (!admobTokenBottom.equals("")) {
                                                adViewb.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                                adViewb.setAdUnitId(admobTokenBottom);
                                                AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();
                                                AdRequest adRequest2 = adRequestBuilder2.build();
                                                adViewb.loadAd(adRequest2);
                                                findViewById(R.id.adView_bottom).setVisibility(View.VISIBLE);
                                                ((LinearLayout) findViewById(R.id.adView_bottom)).removeAllViews();
                                                ((LinearLayout) findViewById(R.id.adView_bottom)).addView(adViewb);
                                            }

                                        }


                                    }
                                }

                                // With storage permission, any pending chooser callback is
                                // answered with null before the new one is stored, since each must
                                // be answered once. The chooser offers any file type, plus the
                                // camera when one is available. Without permission it requests it
                                // and returns false, so the WebView treats the chooser as not
                                // shown.
                                @Override
                                public boolean onShowFileChooser(
                                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                                        FileChooserParams fileChooserParams) {
                                    if (ContextCompat.checkSelfPermission(activity,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                        if (ReadPostActivity.this.filePathCallback != null) {
                                            ReadPostActivity.this.filePathCallback.onReceiveValue(null);
                                        }
                                        ReadPostActivity.this.filePathCallback = filePathCallback;

                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                                            File photoFile = createImageFile();
                                            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                                            // Continue only if the File was successfully created
                                            if (photoFile != null) {
                                                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                            } else {
                                                takePictureIntent = null;
                                            }
                                        }

                                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                        contentSelectionIntent.setType("*/*");

                                        Intent[] intentArray;
                                        if (takePictureIntent != null) {
                                            intentArray = new Intent[]{takePictureIntent};
                                        } else {
                                            intentArray = new Intent[0];
                                        }

                                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                                        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser));
                                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                                        startActivityForResult(chooserIntent, 1);
                                    } else {
                                        requestStoragePermission();
                                        return false;
                                    }
                                    return true;

                                }


                            });

                        }

                        // The API title is used only when no title was preloaded, and
                        // "remove_title" keeps it blank.
                        if (!hasPreloadTitle) {
                            if (!prefs.loadString("remove_title").equals("1")) {
                                title.setText(post.getString(TITRE));
                            }
                            title.setVisibility(View.VISIBLE);
                        }

                        dateView.setText(post.getString(INFO));

                        TextView authorname = (TextView) findViewById(R.id.authorname);
                        authorname.setText(post.getString(INFO_NAME));

                        ImageView trombine = (ImageView) findViewById(R.id.trombine);
                        // A missing avatar, or avatars turned off, removes the picture and pads
                        // the date and name instead. Turning avatars off also hides the author
                        // name.
                        if (post.getString(INFO_AVATAR).equals("") || prefs.loadString("show_avatar").equals("0")) {
                            trombine.setVisibility(View.GONE);

                            dateView.setPadding(34, 5, 20, 7);
                            authorname.setPadding(34, 5, 20, 4);

                            if (prefs.loadString("show_avatar").equals("0")) {
                                authorname.setVisibility(View.GONE);
                            }

                        } else {
                            trombine.setVisibility(View.VISIBLE);
                            ImageLoader loader = new ImageLoader(activity.getApplicationContext());
                            loader.displayImageRounded(post.getString(INFO_AVATAR), trombine);
                        }

                        // With dates off, two spacer views take the date's place. With avatars off
                        // but dates on, the date is indented with three spaces.
                        if (prefs.loadString("show_date").equals("0")) {
                            dateView.setVisibility(View.GONE);
                            View noDateSpacer = findViewById(R.id.hide_me_no_date);
                            View noDateSpacerB = findViewById(R.id.hide_me_no_date_b);
                            noDateSpacer.setVisibility(View.VISIBLE);
                            noDateSpacerB.setVisibility(View.VISIBLE);
                        } else if (prefs.loadString("show_avatar").equals("0")) {
                            dateView.setText("   " + post.getString(INFO));
                        }

                        View authorRow = findViewById(R.id.hide_me_1);
                        // Pages, and posts with both date and avatar turned off, lose the whole
                        // author row.
                        if (isPage.equals("1") || (prefs.loadString("show_date").equals("0") && prefs.loadString("show_avatar").equals("0"))) {
                            authorRow.setVisibility(View.GONE);
                            View authorDivider = findViewById(R.id.hide_me_2);
                            authorDivider.setVisibility(View.GONE);
                            View authorSpacer = findViewById(R.id.spacerauthor);
                            authorSpacer.setVisibility(View.GONE);

                        }

                        // A post without an image gets the coloured title band, as in onCreate.
                        // With an image, the header is loaded and the title restyled only when no
                        // preload image already did so.
                        if (post.getString(IMAGE).equals("")) {
                            imageContainer.setVisibility(View.GONE);

                            title.setPadding(titlePaddingLeft, 64 + getActionBarHeight(), titlePaddingLeft, 64);
                            title.setBackgroundColor(Color.parseColor(primaryColor));
                            title.setTextColor(Color.parseColor("#ffffff"));
                            findViewById(R.id.shadow_tool).setVisibility(View.GONE);
                            if (!isPage.equals("1")) {
                                View authorSpacer = findViewById(R.id.spacerauthor);
                                authorSpacer.setVisibility(View.VISIBLE);
                            }

                            if (prefs.loadString("remove_title").equals("1")) {
                                title.setHeight(getActionBarHeight());
                                title.setPadding(0, 0, 0, 0);
                            }

                        } else {
                            if (!hasPreloadImage) {
                                ImageLoader loader = new ImageLoader(activity.getApplicationContext());

                                loader.displayImage(post.getString(IMAGE), imageView);
                                imageContainer.setVisibility(View.VISIBLE);

                                title.setPadding(titlePaddingLeft, 48, titlePaddingLeft, 36);
                                title.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                title.setTextColor(Color.parseColor("#000000"));

                                if (prefs.loadInt("NIGHTMODE") == 1) {
                                    title.setBackgroundColor(Color.parseColor("#000000"));
                                    title.setTextColor(Color.parseColor("#FFFFFF"));
                                }

                                findViewById(R.id.shadow_tool).setVisibility(View.VISIBLE);

                                View authorSpacer = findViewById(R.id.spacerauthor);
                                authorSpacer.setVisibility(View.GONE);

                                if (prefs.loadString("remove_title").equals("1")) {
                                    title.setHeight(0);
                                    title.setPadding(0, 0, 0, 0);
                                }
                            }
                        }

                        if (!isPage.equals("1")) {
                            if (prefs.loadString("show_date").equals("1") || prefs.loadString("show_avatar").equals("1")) {
                                authorRow.setVisibility(View.VISIBLE);
                                View authorDivider = findViewById(R.id.hide_me_2);
                                authorDivider.setVisibility(View.VISIBLE);
                            }
                        }


                        if (prefs.loadString("show_date").equals("0") && prefs.loadString("show_avatar").equals("0")) {
                            View authorSpacer2 = findViewById(R.id.spacerauthor2);
                            authorSpacer2.setVisibility(View.GONE);
                            View authorSpacer = findViewById(R.id.spacerauthor);
                            authorSpacer.setVisibility(View.GONE);
                        }

                        // pageTitle ends up as the app name, which onScrolled puts back on the
                        // toolbar. catName feeds the up-navigation check.
                        if (toolbar != null) {
                            if (isPage.equals("1")) {
                                pageTitle = post.getString(TITRE);
                            } else {
                                pageTitle = post.getString(CAT);
                            }
                            pageTitle = prefs.loadString("app_name_");
                            catName = post.getString(CAT);

                            if (!prefs.loadString("ua").equals("")) {

                                analyticsTracker.setScreenName(post.getString(TITRE));
                                analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            }
                        }

                        if (prefs.loadString("mainUrl").contains("http://cloud.appmaker.example/me/")) {
                            TextView similartitle = (TextView) findViewById(R.id.similarposttitle);
                            if (similartitle != null) {
                                similartitle.setText("News");
                            }
                        }

                        // Similar posts come as a nested {"data":[...]} string. Each item is
                        // inflated in the compact or full layout chosen by TYPE_DE_VUE. The title
                        // view's tag carries the image URL, so a click can pass it on as
                        // "preloadImage". The star toggles the item's "!id!" marker in FavORIS
                        // directly.
                        if (!post.getString(SIMILAIRE).equals("")) {

                            JSONObject mainSimObject = new JSONObject(post.getString(SIMILAIRE));
                            JSONArray dataSimArray = mainSimObject.getJSONArray(DATA);

                            int y = 0;
                            int layout;
                            int margin;
                            LinearLayout similarList = (LinearLayout) findViewById(R.id.similairebibox_list);
                            for (y = 0; y < dataSimArray.length(); y++) {
                                JSONObject sim = dataSimArray.getJSONObject(y);

                                if (prefs.loadInt("TYPE_DE_VUE") == 1) {
                                    layout = R.layout.item_compact;
                                    margin = 0;
                                } else {
                                    layout = R.layout.item;
                                    margin = 20;
                                }

                                View bloc = getLayoutInflater().inflate(layout, null);
                                similarList.addView(bloc);

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bloc.getLayoutParams();
                                params.setMargins(0, 0, 0, margin); // left, top, right, bottom
                                bloc.setLayoutParams(params);

                                TextView simTitle = (TextView) bloc.findViewById(R.id.titre);
                                TextView content = (TextView) bloc.findViewById(R.id.texte);

                                ImageView thumbnailView = (ImageView) bloc.findViewById(R.id.image);

                                simTitle.setText(sim.getString(TITRE));
                                simTitle.setTag(sim.getString(IMAGE));
                                content.setText(sim.getString(EXCERPT));

                                if (sim.getString(EXCERPT).equals("")) {
                                    ImageView excerptIcon = (ImageView) bloc.findViewById(R.id.imageView);
                                    excerptIcon.setVisibility(View.GONE);
                                }

                                if (!sim.getString(IMAGE).equals("") && !sim.getString(IMAGE).equals(" ")) {
                                    ImageLoader imageLoader = new ImageLoader(activity.getApplicationContext());
                                    imageLoader.displayImage(sim.getString(IMAGE), thumbnailView);

                                } else {
                                    RelativeLayout noImage = (RelativeLayout) bloc.findViewById(R.id.no_image);
                                    noImage.setVisibility(View.GONE);
                                }

                                ImageView favoriteIcon = (ImageView) bloc.findViewById(R.id.favorited);
                                if (prefs.loadString("show_favori").equals("0")){
                                    favoriteIcon.setVisibility(View.GONE);
                                }

                                if (prefs.loadString("FAVORIS").contains("!" + sim.getString(POST_ID) + "!")) {
                                    favoriteIcon.setImageResource(R.drawable.fav_on);

                                } else {
                                    favoriteIcon.setImageResource(R.drawable.starr);
                                }

                                favoriteIcon.setTag(sim.getString(POST_ID));

                                favoriteIcon.setClickable(true);
                                favoriteIcon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String favMark = "!" + ((String) v.getTag()) + "!";
                                        String favReplace = prefs.loadString("FAVORIS").replace(favMark, "");

                                        if (!prefs.loadString("FAVORIS").contains(favMark)) {
                                            prefs.saveString("FAVORIS", favReplace + favMark);
                                        } else {
                                            prefs.saveString("FAVORIS", favReplace);
                                        }

                                        if (prefs.loadString("FAVORIS").contains(favMark)) {
                                            ((ImageView) v).setImageResource(R.drawable.fav_on);
                                        } else {
                                            ((ImageView) v).setImageResource(R.drawable.starr);
                                        }
                                    }
                                });

                                bloc.setTag(sim.getString(POST_ID));
                                bloc.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String similarPostId = (String) v.getTag();
                                        TextView title = (TextView) v.findViewById(R.id.titre);

                                        Intent intent = new Intent(ReadPostActivity.this, ReadPostActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("ID", similarPostId);
                                        intent.putExtra("preloadTitre", title.getText().toString());
                                        intent.putExtra("preloadImage", title.getTag().toString());
                                        startActivity(intent);
                                    }
                                });

                                if (prefs.loadInt("NIGHTMODE") == 1) {
                                    ImageView image = (ImageView) bloc.findViewById(R.id.imageView);
                                    image.setColorFilter(Color.WHITE);
                                    favoriteIcon.setColorFilter(Color.WHITE);
                                }
                            }

                            // After the loop y equals the item count. A non-empty list is shown
                            // and stored in similarLayout so onScrolled can subtract its height.
                            if (y > 0) {
                                findViewById(R.id.similairebibox_list).setVisibility(View.VISIBLE);
                                similarLayout = (LinearLayout) findViewById(R.id.similairebibox_list);
                            }
                        }

                        // Unless this is the home page, "currentitem" is set to -100 and then to
                        // the last menu index whose "cat" id equals catId or whose "page" id
                        // equals postId. Both ids are parsed as integers for the comparison.
                        catId = post.getString(CAT_ID);
                        if (!prefs.loadString("pageAsHome").equals(postId)) {
                            prefs.saveInt("currentitem", -100);

                            final int[] item_id = prefs.loadIntArray("MENU_ID");
                            final String[] type = prefs.loadStringArray("MENU_TYPE");

                            for (int cu = 0; cu < item_id.length; cu++) {

                                switch (type[cu]) {

                                    case "cat":
                                        if (!catId.equals("")) {
                                            if (item_id[cu] == Integer.parseInt(catId)) {
                                                prefs.saveInt("currentitem", cu);
                                            }
                                        }
                                        break;

                                    case "page":
                                        if (item_id[cu] == Integer.parseInt(postId)) {
                                            prefs.saveInt("currentitem", cu);
                                        }
                                        break;
                                }

                            }
                            updateMenuColors();
                        }

                        catTitle = post.getString(CAT);
                        // The subscribe and favourite icons and flags start from the stored marker
                        // strings, so the toggles in modeSilence and ajouterFavori flip the
                        // correct state.
                        if (prefs.loadString("EXCLUDE_CAT").contains("!" + catId + "!")) {
                            silentButton.setImageResource(R.drawable.stream_offg);
                            silenced = true;
                        } else {
                            silentButton.setImageResource(R.drawable.stream_ong);
                            silenced = false;
                        }

                        if (prefs.loadString("FAVORIS").contains("!" + postId + "!")) {
                            favoriteButton.setImageResource(R.drawable.fav_on);
                            favorited = true;
                        } else {
                            favoriteButton.setImageResource(R.drawable.starr);
                            favorited = false;
                        }

                        if (toolbar != null) {
                            toolbar.setSubtitle(post.getString(CAT));
                        }

                        postTitle = post.getString(TITRE);
                        permalink = post.getString(PERMALINK);
                        webUri = Uri.parse(post.getString(PERMALINK));

                        appUri = Uri.parse("android-app://" +
                                getPackageName() +
                                "/http/" +
                                post.getString(PERMALINK).replace("http://", "").replace("https://", "")
                        );

                        apiClient.connect();
                        Action viewAction = Action.newAction(
                                "http://schema.org/ViewAction",
                                postTitle,
                                webUri,
                                appUri
                        );
                        AppIndex.AppIndexApi.start(apiClient, viewAction);

                        AdView adViewt = new AdView(activity);
                        AdView adViewb = new AdView(activity);

                        String admobTokenTop = prefs.loadString("admob_t");
                        String admobTokenBottom = prefs.loadString("admob_b");

                        // These ad slots are filled only in TextView mode. In WebView mode
                        // onProgressChanged fills them once the page reaches 100.
                        if ((!admobTokenTop.equals("") || !admobTokenBottom.equals("")) && webviewEnabled == false) {

                            if (!admobTokenTop.equals("")) {
                                adViewt.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                adViewt.setAdUnitId(admobTokenTop);
                                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                                AdRequest adRequest = adRequestBuilder.build();
                                adViewt.loadAd(adRequest);
                                findViewById(R.id.adView_top).setVisibility(View.VISIBLE);
                                ((LinearLayout) findViewById(R.id.adView_top)).addView(adViewt);
                            }

                            if (!admobTokenBottom.equals("")) {
                                adViewb.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                adViewb.setAdUnitId(admobTokenBottom);
                                AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();
                                AdRequest adRequest2 = adRequestBuilder2.build();
                                adViewb.loadAd(adRequest2);
                                findViewById(R.id.adView_bottom).setVisibility(View.VISIBLE);
                                ((LinearLayout) findViewById(R.id.adView_bottom)).addView(adViewb);
                            }
                        }

                        if (!webviewEnabled) {
                            text.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }




                        // The button box starts 200 pixels below its place and slides up to 0
                        // (mustAdd) after a 200 ms delay over 400 ms. nbBubble counts the enabled
                        // buttons: with none, the box is hidden; with only comments, the menu
                        // button goes and the box height is set to 250.
                        int parentMargin = ((RelativeLayout.LayoutParams) buttonBox.getLayoutParams()).bottomMargin;
                        int mustAdd = 0;
                        buttonBox.setTranslationY(200);
                        buttonBox.setVisibility(View.VISIBLE);
                        int nbBubble = 0;
                        if (hasComments) {
                            nbBubble++;
                        }
                        if (prefs.loadString("show_share").equals("1")) {
                            nbBubble++;
                        }
                        if (isPage.equals("0") && prefs.loadString("show_abonnement").equals("1")) {
                            nbBubble++;
                        }
                        if (isPage.equals("0") && prefs.loadString("show_favori").equals("1")) {
                            nbBubble++;
                        }
                        if (nbBubble == 0)
                            buttonBox.setVisibility(View.GONE);

                        if (nbBubble == 1 && hasComments) {
                            menuButton.setVisibility((View.GONE));
                            ViewGroup.LayoutParams lpb = buttonBox.getLayoutParams();
                            lpb.height = 250;
                            buttonBox.setLayoutParams(lpb);
                        }

                        buttonBox.animate().setDuration(400).setStartDelay(200).translationY(mustAdd).setInterpolator(new DecelerateInterpolator(1)).start();

                        if (hasComments) {
                            commentCountView.setVisibility(View.VISIBLE);
                            if (commentCountView.getText().equals("0")) {
                                commentCountView.setVisibility(View.GONE);
                            }
                            commentButton.setVisibility(View.VISIBLE);
                        }
                        // The other bubbles stay INVISIBLE until showBubbles fans them out. They
                        // keep their layout space, so the offset maths uses their real heights.
                        favoriteButton.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        silentButton.setVisibility(View.INVISIBLE);
                        // Keeps the drawer index just chosen, so onResume can restore it after
                        // other screens have changed "currentitem".
                        savedItemIndex = prefs.loadInt("currentitem");

                        // Writes 0 under the per-post key "read" + postId.
                        prefs.saveInt("read" + postId, 0);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
