/*
 * Shows the reviews of one post in a list. onCreate applies the stored theme and night mode, then
 * loadFromIntent reads the "ID" extra. loadReviews then builds the adapter and the request URL and
 * starts a ReviewLoadTask. The task fetches JSON off the main thread. In onPostExecute it turns
 * each entry of the "data" array into a string map and appends it to the shared reviews list,
 * which both the adapter and PagingScrollListener hold. onNewIntent clears that list and reloads
 * for the new post id, reusing the views found by the earlier load. A button, shown when comments
 * are open, opens PostReviewActivity for the same post.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadReviewActivity extends AppCompatActivity {
    /**
     * Full URL of the latest review request, rebuilt by every loadReviews call.
     */
    @SuppressWarnings("WeakerAccess")
    public String requestUrl;
    private ProgressBar progressBar;
    private ListView contentList;
    private PostAdapter adapter;
    private Activity activity;
    private String postId;
    @SuppressWarnings("FieldCanBeLocal")
    private final ArrayList<HashMap<String, String>> reviews = new ArrayList<>();
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean refreshing = true;

    /**
     * Turns item animation on 400 ms after a load is shown, so rows drawn right after the load do
     * not animate. The Handler binds to the calling thread's looper, which is the main thread here
     * because this is only called from showReviews in onPostExecute.
     */
    private void enableItemAnimation() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.animateItems = true;
            }
        }, 400);
    }

    /**
     * Stores the post id in postId, which openCommentForm later forwards, then starts the load. An
     * encoding failure is only logged, so the screen stays without a request being sent.
     */
    private void loadFromIntent(Intent intent) {
        postId = intent.getStringExtra("ID");
        try {
            loadReviews(postId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh PostAdapter over the shared reviews list with animation off and
     * attaches a new PagingScrollListener, so state held by an earlier adapter is dropped. It also
     * caches contentList and progressBar in fields that onNewIntent and the load task use, so it
     * must run before either of them.
     */
    private void loadReviews(String postId) throws UnsupportedEncodingException {
        contentList = (ListView) findViewById(R.id.main_content);
        adapter = new PostAdapter(ReadReviewActivity.this, reviews);
        adapter.animateItems=false;
        contentList.setAdapter(adapter);
        contentList.setOnScrollListener(new PagingScrollListener(reviews, adapter, this));

        progressBar = (ProgressBar) findViewById(R.id.superload);
        // The id is URL-encoded before it goes into the path. A null id throws here, because
        // encode rejects null.
        String encodedPostId = URLEncoder.encode(postId, "utf-8");
        PreferenceStore prefs = new PreferenceStore(activity);
        requestUrl = prefs.loadString("mainUrl") + getString(R.string.api_url_comment) + encodedPostId + "/";
        // refreshing is true here, so the task clears the list before adding the fetched rows.
        new ReviewLoadTask(refreshing).execute(requestUrl);
    }

    /**
     * The theme must be set before setContentView or the layout will not use it. The switch also
     * picks the toolbar colour (toolbarColor) and the button colour (accentColor).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String statusBarColor;
        // Both are final and are read after the switch, so every branch, including default, must
        // assign them; a new case that skips one will not compile.
        final String accentColor;
        final String toolbarColor;

        PreferenceStore prefs = new PreferenceStore(this);
        activity = this;

        String theme=prefs.loadString("theme");
        int night=new PreferenceStore(this).loadInt("NIGHTMODE");

        // The switch only picks a style and two colours; within a theme, the day and night
        // branches differ only in the style. A NIGHTMODE value of 0 means day, and any other value
        // selects night.
        switch (theme) {
            case "blue":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                    accentColor="#FF5252";
                    toolbarColor="#03A9F4";
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                    accentColor="#FF5252";
                    toolbarColor="#03A9F4";
                }
                break;
            case "rouge":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                    accentColor="#8BC34A";
                    toolbarColor="#F44336";
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                    accentColor="#8BC34A";
                    toolbarColor="#F44336";
                }
                break;
            case "vert":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                    accentColor="#A62A54";
                    toolbarColor="#4CAF50";
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                    accentColor="#A62A54";
                    toolbarColor="#4CAF50";
                }
                break;
            case "grisrouge":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                    accentColor="#ea5758";
                    toolbarColor="#607D8B";
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                    accentColor="#ea5758";
                    toolbarColor="#607D8B";
                }
                break;
            case "lime":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                    accentColor="#ff4081";
                    toolbarColor="#cddc39";
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                    accentColor="#ff4081";
                    toolbarColor="#cddc39";
                }
                break;
            case "blueyellow":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                    accentColor="#ffeb3b";
                    toolbarColor="#2196f3";
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                    accentColor="#ffeb3b";
                    toolbarColor="#2196f3";
                }
                break;
            case "orangeblue":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                    accentColor="#536dfe";
                    toolbarColor="#ff9800";
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                    accentColor="#536dfe";
                    toolbarColor="#ff9800";
                }
                break;
            case "redblack":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                    accentColor="#000000";
                    toolbarColor="#f44336";
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                    accentColor="#000000";
                    toolbarColor="#f44336";
                }
                break;
            case "black":
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                    accentColor="#000000";
                    toolbarColor="#818286";
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                    accentColor="#000000";
                    toolbarColor="#818286";
                }
                break;
            case "premium":
                // The premium theme stores its colours as hex without the "#", so a stored
                // "3F51B5" becomes "#3F51B5". Color.parseColor later throws
                // IllegalArgumentException on a value it cannot parse.
                toolbarColor = "#" + prefs.loadString("theme_primary");
                statusBarColor = "#" + prefs.loadString("theme_status");
                accentColor = "#" + prefs.loadString("theme_accent");

                if (night==0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;
            default:
                if (night==0) {
                    setTheme(R.style.AppTheme_dayy);
                    accentColor="#0099ff";
                    toolbarColor="#03A9F4";
                } else {
                    setTheme(R.style.AppTheme_night);
                    accentColor="#0099ff";
                    toolbarColor="#03A9F4";
                }
                break;
        }
        setContentView(R.layout.search);

        Intent intent=getIntent();
        postId=intent.getStringExtra("ID");
        // Comments count as open when the extra is absent. Only when this is true is the feedback
        // button made visible.
        final boolean commentsOpen=intent.getBooleanExtra("isOpen",true);

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(View.VISIBLE);
            // Alpha 255 makes the toolbar background fully opaque; onResume repeats this.
            toolbar.getBackground().setAlpha(255);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.read_comment));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // From Lollipop on, the status bar is made transparent and the toolbar is padded down
            // by the system status bar height, so its content sits below the bar. If the dimen is
            // not found, resId is 0 and no padding is added.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                int resId=getResources().getIdentifier("status_bar_height","dimen","android");
                int statusBarHeight = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
                toolbar.setPadding(0,statusBarHeight,0,0);
            }
        }

        // Runs after the toolbar is set up; it fills postId again from the same intent and starts
        // the load.
        loadFromIntent(intent);

        ImageButton feedbackFab = (ImageButton) findViewById(R.id.ButtonSendFeedback);
        if (commentsOpen && feedbackFab != null) {
            feedbackFab.setVisibility(View.VISIBLE);
            // Only the premium theme recolours the button. Its background must be a LayerDrawable
            // holding a GradientDrawable layer with id fab_premium_shape, or the casts throw
            // ClassCastException.
            if (prefs.loadString("theme").equals("premium")){
                LayerDrawable layerDrawable=(LayerDrawable) feedbackFab.getBackground();
                GradientDrawable gradientDrawable=(GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.fab_premium_shape);
                gradientDrawable.setColor(Color.parseColor(accentColor));
            }
        }

        final ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
        if ( progress != null ) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) progress.getLayoutParams();
            // Keeps the left, top and right margins and sets the bottom margin to 120 pixels; the
            // change takes effect only once setLayoutParams is called.
            mlp.setMargins( mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 120 );
            progress.setLayoutParams(mlp);
        }

        // Analytics run only when a tracking id is stored. Local dispatch happens every 30 * 60 =
        // 1800 seconds, and one screen view is sent each time this activity is created.
        String ua=prefs.loadString("ua");
        if (!ua.equals("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(30 * 60);
            Tracker tracker = analytics.newTracker(ua);
            tracker.enableExceptionReporting(true);
            tracker.setScreenName(getString(R.string.read_comment));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }


    /**
     * Handles a new post id delivered to a running instance by hiding the result views, emptying
     * the shared list and resetting the adapter's animation position before reloading. It relies
     * on contentList, progressBar and adapter set by the first load. getIntent() is not replaced,
     * so only postId reflects the new post.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        TextView noSearchResult = (TextView) findViewById(R.id.noresult);
        if (noSearchResult != null){
            noSearchResult.setVisibility(View.GONE);
        }
        contentList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        reviews.clear();
        adapter.lastAnimatedPosition=-1;
        adapter.notifyDataSetChanged();

        refreshing=true;

        loadFromIntent(intent);
    }

    /**
     * Runs one fetch: doInBackground calls fetchInBackground on a worker thread, and onPostExecute
     * passes the JSON to showReviews on the main thread. That is why only showReviews touches the
     * views and the list.
     */
    private class ReviewLoadTask extends AsyncTask<String, Integer, JSONObject> {
        public ReviewLoadTask(Boolean refreshList) {
            refresh = refreshList;
        }

        /**
         * Captured per task at construction; when true, the list is cleared before rows are added.
         */
        final Boolean refresh;

        /**
         * Only the first URL is used. A null result is handled by showReviews as no results.
         */
        protected JSONObject fetchInBackground(final String... url) {
            return new ApiClient(activity).loadJson(url[0]);
        }

        protected void showReviews(JSONObject result){
            // Called on every finished load, before the result is checked, including when the
            // result is null.
            new UpdateDialog(activity).showUpdateDialog();
            if (result != null) {
                try {
                    // Clearing in the same main-thread pass as the adds means the list never shows
                    // old and new rows together.
                    if (refresh) {
                        reviews.clear();
                        adapter.lastAnimatedPosition=-1;
                        adapter.notifyDataSetChanged();
                    }

                    // read the review entries
                    JSONArray entries = result.getJSONArray("data");
                    int item_number;
                    // Every field is required. One missing key throws JSONException, which stops
                    // the loop; the rows added before it stay in the list and are shown.
                    for (item_number = 0; item_number < entries.length(); item_number++) {
                        JSONObject entry = entries.getJSONObject(item_number);
                        String id = entry.getString("id");
                        String title = entry.getString("titre");
                        String content = entry.getString("texte");
                        String image = entry.getString("image");
                        String cats=entry.getString("cat");
                        String sticky=entry.getString("sticky");
                        String maxID=entry.getString("maxID");
                        // The map keys match the JSON keys, so each entry becomes one map with
                        // seven string values. getString also converts numbers, so a numeric id 7
                        // is stored as "7".
                        HashMap<String, String> post=new HashMap<>();
                        post.put("id", id);
                        post.put("titre", title);
                        post.put("texte", content);
                        post.put("image", image);
                        post.put("cat", cats);
                        post.put("sticky", sticky);
                        post.put("maxID", maxID);

                        reviews.add(post);
                    }

                    TextView noSearchResult = (TextView) findViewById(R.id.noresult);
                    // After a full loop, item_number equals the array length, so this is a test
                    // for an empty "data" array. Zero entries shows the no-result text and hides
                    // the list.
                    if (item_number>0){
                        if (noSearchResult != null){
                            noSearchResult.setVisibility(View.GONE);
                        }
                        contentList.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }else{
                        if (noSearchResult != null){
                            noSearchResult.setVisibility(View.VISIBLE);
                        }
                        contentList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    // Runs on both the filled and the empty paths, but not after a JSONException.
                    enableItemAnimation();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The rows read before the bad entry are shown and the spinner stops.
                    contentList.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }else{
                // A null result is shown the same way as an empty array: no-result text, no list,
                // no spinner.
                TextView noSearchResult = (TextView) findViewById(R.id.noresult);
                if (noSearchResult != null){
                    noSearchResult.setVisibility(View.VISIBLE);
                }
                contentList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected JSONObject doInBackground(String... url) {
            return fetchInBackground(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            showReviews(result);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; passing 0, 0 removes the exit animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Sets the toolbar visible and fully opaque again on every resume, not only at creation.
        super.onResume();
        Toolbar toolbar = (Toolbar)findViewById(com.google.android.gms.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
        if (getString(R.string.site).equals("")){

        }
    }

    /**
     * Forwards the most recently loaded post id, under the same "ID" key, to PostReviewActivity;
     * the View parameter is not used.
     */
    public void openCommentForm(View view) {
        Intent commentIntent=new Intent(this,PostReviewActivity.class);
        commentIntent.putExtra("ID",postId);
        startActivity(commentIntent);
    }
}
