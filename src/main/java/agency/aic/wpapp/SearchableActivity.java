/*
 * Shows search results for a query that arrives in a search intent. It themes the screen from
 * stored preferences, builds a request URL from a stored base URL plus the encoded query, and
 * fetches JSON on a background task. Both onCreate and onNewIntent go through handleIntent, which
 * calls search to set up the list, adapter, click and scroll listeners before starting SearchTask.
 * SearchTask fills the shared results list that the adapter shows and that the click listener
 * reads by position, then switches between the list, the progress bar and the no-result text. A
 * new search intent empties the list and resets the adapter before searching again.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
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

public class SearchableActivity extends AppCompatActivity {

    /**
     * Set by each call to search to the full URL of the latest request.
     */
    public String searchUrl;

    /**
     * Final, so every adapter made by search, the scroll listener and the click listener all hold
     * this one list; it is cleared and refilled in place, never replaced.
     */
    private final ArrayList<HashMap<String, String>> results = new ArrayList<>();

    private PostAdapter adapter;
    private Activity activity;

    private ListView resultList;
    private ProgressBar progressBar;
    private String query;
    private PreferenceStore prefs;

    /**
     * Handed to each SearchTask. It starts true and onNewIntent sets it true again, so each search
     * replaces the rows rather than appending to them.
     */
    private Boolean clearOnLoad = true;

    /**
     * Turns the adapter's animateItems flag back on 400 ms later. The Handler is created on the
     * main thread, because populate runs in onPostExecute, so the flag is also set on that thread.
     */
    private void enableAdapter() {
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // Reads the adapter field when the delay ends, so if search has made a newer
                // adapter in the meantime, the newer one is changed.
                adapter.animateItems = true;
            }
        }, 400);
    }

    /**
     * Only ACTION_SEARCH intents start a search. The query is also kept in a field, where
     * onCreateOptionsMenu reads it to fill the SearchView.
     */
    private void handleIntent(Intent intent) {
        // Get the intent, verify the action and get the query
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            try {
                search(query);
            } catch (UnsupportedEncodingException e) {
                // The charset name is "utf-8", which every Java platform must support, so this
                // branch only logs.
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call makes a new PostAdapter over the same results list and binds the listeners again.
     * It must run after setContentView, because it looks views up by id.
     */
    private void search(String q) throws UnsupportedEncodingException {
        resultList = (ListView) findViewById(R.id.main_content);
        // A stored TYPE_DE_VUE of 0 leaves 20 px between rows; any other value leaves no gap.
        if(prefs.loadInt("TYPE_DE_VUE") == 0) {
            resultList.setDividerHeight(20);
        } else {
            resultList.setDividerHeight(0);
        }
        adapter = new PostAdapter(this, results);
        // Animation stays off while the first batch loads; enableAdapter turns it on after the
        // data is shown.
        adapter.animateItems = false;
        resultList.setAdapter(adapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent posts = new Intent(SearchableActivity.this, ReadPostActivity.class);
                // The position indexes results directly; the keys "id", "titre" and "image" match
                // those that populate writes into each row map.
                posts.putExtra("ID", results.get(position).get("id"));
                posts.putExtra("preloadTitre", results.get(position).get("titre"));
                posts.putExtra("preloadImage", results.get(position).get("image"));
                startActivity(posts);
            }
        });

        resultList.setOnScrollListener(new PagingScrollListener(results, adapter, this));

        progressBar = (ProgressBar) findViewById(R.id.superload);

        // URLEncoder turns spaces into '+' and percent-encodes UTF-8 bytes, for example "café bar"
        // becomes "caf%C3%A9+bar". The URL is then the stored mainUrl, plus the search path
        // string, plus that text, plus a trailing "/".
        String searchQuery = URLEncoder.encode(q, "utf-8");
        searchUrl = prefs.loadString("mainUrl") + getString(R.string.api_url_search) + searchQuery + "/";

        // The task copies clearOnLoad's value at construction, so later changes to the field do
        // not affect a running request.
        new SearchTask(clearOnLoad).execute(new String[]{searchUrl});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must exist before handleIntent runs, because search reads the view type and
        // mainUrl from it.
        prefs = new PreferenceStore(this);
        activity = this;
        String toolbarColor = "";
        String theme = prefs.loadString("theme");
        int NIGHTMODE = new PreferenceStore(this).loadInt("NIGHTMODE");
        // The theme must be set before setContentView so the inflated views use it. Each named
        // theme picks a day style when NIGHTMODE is 0 and a night style otherwise, with the same
        // toolbar colour in both modes. Any unknown name falls through to the default style.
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
                // The stored colour is hex without the '#'; for example a stored "3F51B5" gives
                // "#3F51B5".
                toolbarColor = "#"+prefs.loadString("theme_primary");
                String statusBarColor = "#"+prefs.loadString("theme_status");
                String accentColor = "#"+prefs.loadString("theme_accent");
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy_Premium); } else { setTheme(R.style.AppTheme_night_Premium); }
                break;
            default:
                if(NIGHTMODE == 0) { setTheme(R.style.AppTheme_dayy); toolbarColor = "#03A9F4"; } else { setTheme(R.style.AppTheme_night); toolbarColor = "#03A9F4"; }
                break;
        }

        setContentView(R.layout.search);

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // Read here as well, so the toolbar title can show the query before handleIntent runs.
        query = intent.getStringExtra(SearchManager.QUERY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(query);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // On Lollipop and later the status bar is made transparent and the toolbar is padded
            // down by the system's status_bar_height. If that resource is not found, the padding
            // stays 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }
        }

        // Runs after setContentView, since search finds the list and progress bar by id.
        handleIntent(intent);

        // Analytics run only when a tracking id is stored. The dispatch period of 1800 is in
        // seconds. The screen name is the search label followed by the query.
        String ua = prefs.loadString("ua");
        if(!ua.equals("")) {
            GoogleAnalytics mGa = GoogleAnalytics.getInstance(this);
            mGa.setLocalDispatchPeriod(1800);
            Tracker mTracker = mGa.newTracker(ua);
            mTracker.enableExceptionReporting(true);
            mTracker.setScreenName(getString(R.string.recherche_) + query);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // A banner is added only when an ad unit id is stored. The loading spinner's bottom margin
        // is then set to 120 px to leave room for the banner.
        if(!prefs.loadString("admob_float").equals("")) {
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(prefs.loadString("admob_float"));

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            LinearLayout floatingBar = (LinearLayout) findViewById(R.id.floatingbar);
            if (floatingBar != null) {
                floatingBar.setVisibility(View.VISIBLE);
                floatingBar.addView(mAdView);
            }

            ProgressBar load = (ProgressBar) findViewById(R.id.loading);
            if(load != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) load.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 120);
                load.setLayoutParams(params);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.hint));
        // Prefills the current query without submitting it. Expanding the view and then clearing
        // focus shows the field without opening the keyboard.
        searchView.setQuery(query, false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        searchView.clearFocus();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Assumes search has already run once, so resultList, progressBar and adapter are set. The
     * list is hidden and the spinner shown until the new results arrive.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        TextView noSearchResult = (TextView) findViewById(R.id.noresult);
        if (noSearchResult != null) { noSearchResult.setVisibility(View.GONE); }
        resultList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        results.clear();
        // The same reset that populate does when it clears before filling.
        adapter.lastAnimatedPosition = -1;
        adapter.notifyDataSetChanged();
        clearOnLoad = true;

        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Up finishes this screen with no transition animation; other items go to the default
        // handling.
        if(item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Untyped AsyncTask: fetch runs in doInBackground off the main thread, and populate runs in
     * onPostExecute on it.
     */
    private class SearchTask extends AsyncTask {

        final Boolean clearFirst;

        public SearchTask(Boolean clearFirst) {
            this.clearFirst = clearFirst;
        }

        /**
         * Only the first URL is used.
         */
        protected JSONObject fetch(String... searchUrls) {
            ApiClient api = new ApiClient(activity);
            return api.loadJson(searchUrls[0]);
        }

        protected void populate(JSONObject data) {

            // Runs on every completion, before the data is looked at, even when the load failed.
            new UpdateDialog(activity).showUpdateDialog();

            if (data != null) {
                try {
                    // Clearing here, not before the request, keeps the old rows visible until new
                    // data arrives.
                    if (clearFirst) {
                        results.clear();
                        adapter.lastAnimatedPosition = -1;
                        adapter.notifyDataSetChanged();
                    }
                    // Expects an object with a "data" array whose items each have all seven string
                    // keys. A missing key throws JSONException, which stops the loop and skips the
                    // visibility changes below; rows added before it stay in results.
                    JSONArray posts = data.getJSONArray("data");
                    int j = 0;
                    for (; j < posts.length(); j++) {
                        JSONObject post = posts.getJSONObject(j);
                        String id = post.getString("id");
                        String titre = post.getString("titre");
                        String texte = post.getString("texte");
                        String image = post.getString("image");
                        String cat = post.getString("cat");
                        String sticky = post.getString("sticky");
                        String maxID = post.getString("maxID");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("id", id);
                        map.put("titre", titre);
                        map.put("texte", texte);
                        map.put("image", image);
                        map.put("cat", cat);
                        map.put("sticky", sticky);
                        map.put("maxID", maxID);
                        results.add(map);
                    }
                    TextView noSearchResult = (TextView) findViewById(R.id.noresult);
                    // j ends equal to posts.length(); for example, an empty array gives 0, which
                    // hides the list and shows the no-result text.
                    if(j > 0) {
                        if(noSearchResult!=null) {noSearchResult.setVisibility(View.GONE);}
                        resultList.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        if(noSearchResult!=null) {noSearchResult.setVisibility(View.VISIBLE);}
                        resultList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                    // Runs in both branches, so animation is turned on whether or not anything was
                    // found.
                    enableAdapter();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response is shown the same way as an empty result.
                TextView noSearchResult = (TextView) findViewById(R.id.noresult);
                if(noSearchResult!=null) {noSearchResult.setVisibility(View.VISIBLE);}
                resultList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because search always passes a String[] to execute.
            return fetch((String[])params);
        }

        @Override
        protected void onPostExecute(Object data) {
            populate((JSONObject) data);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
        if(getString(R.string.site).equals("")) {
        }
    }

    /**
     * Public with a View parameter, which is the signature an android:onClick layout attribute
     * needs; it opens HideActivity.
     */
    public void openCommentForm(View v) {
        Intent homeIntent = new Intent(this, HideActivity.class);
        startActivity(homeIntent);
    }
}
