/*
 * Lets the user write a comment on a post and submit it as a form POST to the site's
 * wp-comments-post.php endpoint. onCreate picks the theme and bar colours from stored preferences,
 * reads the post id from the launching intent and pre-fills name, email and homepage from the last
 * successful submission. The send menu item calls sendFeedback, which validates the form, hides it
 * behind a progress bar and starts CommentPoster. The task's background step writes the form and,
 * on success, saves the author details; its UI step then either closes the screen or restores the
 * form. The context, toast and commentField fields are shared between sendFeedback and the task.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostReviewActivity extends AppCompatActivity {

    /**
     * Preference store created in onCreate and read later by sendFeedback and the task for
     * "mainUrl", so neither may run before onCreate.
     */
    private PreferenceStore settings;
    /**
     * The "sending" toast from sendFeedback, kept so the result step can cancel it before showing
     * the outcome.
     */
    private Toast toast;
    /**
     * Bound in sendFeedback and cleared by the task when the post succeeds.
     */
    private EditText commentField;
    /**
     * Application context, null until sendFeedback sets it; while it is null the task neither
     * saves the author details nor reacts to the result.
     */
    private Context context;
    /**
     * Hex colour strings for Color.parseColor; every branch of the theme switch in onCreate
     * assigns all three.
     */
    private String  toolbarColor;
    private String  statusBarColor;
    private String  accentColor;
    /**
     * Empty until onCreate reads the "ID" extra; an empty id blocks sending.
     */
    private String  postId;

    public PostReviewActivity() {
        toast        = null;
        commentField = null;
        context      = null;
        postId       = "";
    }

    /**
     * Invalid homepage or email values are blanked rather than rejected, so a bad homepage is
     * simply dropped while a bad email fails the required-field check; for example "bob@" becomes
     * "" and only the check_input toast appears, with no request made.
     */
    private void sendFeedback() {

        Context context = getApplicationContext();
        this.context = context;

        String url = settings.loadString("mainUrl" ) + "wp-comments-post.php";

        String author  = ((EditText) findViewById(R.id.EditTextName )).getText().toString();
        String email   = ((EditText) findViewById(R.id.EditTextEmail)).getText().toString();
        String home    = ((EditText) findViewById(R.id.EditTextUrl  )).getText().toString();
        commentField   = ((EditText) findViewById(R.id.EditTextComment));
        String comment = commentField.getText().toString();

        if (!Patterns.WEB_URL.matcher(home).matches()) {
            home = "";
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            email = "";
        }

        if (author.equals("") || email.equals("") || comment.equals("") || postId.equals("")) {
            Toast.makeText(context, getString(R.string.check_input), Toast.LENGTH_SHORT).show();
        } else {

            ScrollView formLayout = (ScrollView)    this.findViewById(R.id.main_content   );
            ProgressBar pb 		  = (ProgressBar)   this.findViewById(R.id.superload);

            // The form stays hidden and the progress bar visible until onCommentResult either
            // restores them on failure or finishes the screen.
            formLayout.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
            this.toast = Toast.makeText(context, getString(R.string.send_comment), Toast.LENGTH_SHORT);
            this.toast.show();

            // Argument order is relied on by postComment: 0 url, 1 author, 2 email, 3 comment
            // text, 4 homepage, 5 the stored "bee" value.
            new CommentPoster().execute(
                    url,
                    author,
                    email,
                    comment,
                    home,
                    new PreferenceStore(this).loadString("bee"));
        }
    }

    /**
     * setTheme has to run before setContentView for the chosen style to apply to the inflated
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new PreferenceStore(this);

        String theme = new PreferenceStore(this).loadString("theme");
        // A mode of 0 selects the day style; any other value selects the night style.
        int mode = new PreferenceStore(this).loadInt("NIGHTMODE");

        switch (theme) {
            case "vert":
                accentColor = "#A62A54";
                toolbarColor = "#4CAF50";
                statusBarColor = "#1a7d1e";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                }else{
                    setTheme(R.style.AppTheme_night_Vert);
                }
                break;

            // Colours come from stored hex digits with "#" prepended; for example a stored
            // "3F51B5" becomes "#3F51B5".
            case "premium":
                toolbarColor   = "#"+settings.loadString("theme_primary");
                statusBarColor = "#"+settings.loadString("theme_status" );
                accentColor    = "#"+settings.loadString("theme_accent" );

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                }else{
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;

            case "rouge":
                accentColor = "#8BC34A";
                toolbarColor = "#F44336";
                statusBarColor = "#c21104";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                }else{
                    setTheme(R.style.AppTheme_night_Rouge);
                }
                break;

            case "orangeblue":
                accentColor = "#536dfe";
                toolbarColor = "#ff9800";
                statusBarColor = "#cd6600";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                }else{
                    setTheme(R.style.AppTheme_night_Orangeblue);
                }
                break;

            case "blue":
                accentColor = "#FF5252";
                toolbarColor = "#03A9F4";
                statusBarColor = "#0077c2";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                }else{
                    setTheme(R.style.AppTheme_night_Blue);
                }
                break;

            case "redblack":
                accentColor = "#000000";
                toolbarColor = "#f44336";
                statusBarColor = "#c21104";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                }else{
                    setTheme(R.style.AppTheme_night_Redblack);
                }
                break;

            case "lime":
                accentColor = "#ff4081";
                toolbarColor = "#cddc39";
                statusBarColor = "#9baa07";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                }else{
                    setTheme(R.style.AppTheme_night_Lime);
                }
                break;

            case "blueyellow":
                accentColor = "#ffeb3b";
                toolbarColor = "#2196f3";
                statusBarColor = "#0064c1";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                }else{
                    setTheme(R.style.AppTheme_night_Blueyellow);
                }
                break;

            case "grisrouge":
                accentColor = "#ea5758";
                toolbarColor = "#607D8B";
                statusBarColor = "#2e4b59";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                }else{
                    setTheme(R.style.AppTheme_night_Grisrouge);
                }
                break;

            case "black":
                accentColor = "#000000";
                toolbarColor = "#818286";
                statusBarColor = "#4f5054";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                }else{
                    setTheme(R.style.AppTheme_night_Black);
                }
                break;

            // Used for any theme name not matched above.
            default:
                accentColor = "#0099ff";
                toolbarColor = "#03A9F4";
                statusBarColor = "#333333";

                if(mode == 0) {
                    setTheme(R.style.AppTheme_dayy);
                }else{
                    setTheme(R.style.AppTheme_night);
                }
        }

        setContentView(R.layout.comment_post);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setStatusBarColor exists only from API 21, and it takes effect only when system bar
        // backgrounds are drawn and translucent status is off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
        }

        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(Toolbar.VISIBLE);
            // 255 makes the toolbar background fully opaque; onResume applies the same value
            // again.
            toolbar.getBackground().setAlpha(255);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.commenter_article));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        Intent intent = getIntent();
        // The id is used both as comment_post_ID and inside the redirect_to URL.
        postId = intent.getStringExtra("ID");

        // Pre-fill the form with the details used for the last comment
        SharedPreferences shared = getSharedPreferences(StartActivity.class.getSimpleName(), MODE_PRIVATE);
        // Same preference file and keys that postComment writes after a successful send, with ""
        // when nothing has been saved.
        String savedName     = shared.getString ("comment_author", "");
        String savedEmail    = shared.getString("comment_email", "");
        String savedHomepage = shared.getString ("comment_url"   , "");
        ((EditText) findViewById(R.id.EditTextName )).setText(savedName    , TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.EditTextEmail)).setText(savedEmail   , TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.EditTextUrl  )).setText(savedHomepage, TextView.BufferType.EDITABLE);
        // With name and email already filled, focus moves straight to the comment box.
        if ( ! savedName.equals("") && ! savedEmail.equals("")) {
            ((EditText) findViewById(R.id.EditTextComment)).requestFocus();
        }

        String trackId = new PreferenceStore(this).loadString("ua");

        // Analytics runs only when a "ua" id is stored.
        if ( ! trackId.equals("")) {

            // Obtain the shared Tracker instance.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The period is in seconds, so queued hits are sent in batches every 30 minutes.
            analytics.setLocalDispatchPeriod(1800);
            Tracker tracker = analytics.newTracker(trackId);
            tracker.enableExceptionReporting(true);
            tracker.setScreenName(getString(R.string.commenter_article));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    /**
     * Tints the first item's icon white; SRC_ATOP keeps the icon's shape and replaces its colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post, menu);
        Drawable icon = menu.getItem(0).getIcon();
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The send item starts submission, and the up arrow closes the screen with no transition
     * animation; both count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                sendFeedback();
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(0, 0);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reapplies toolbar visibility and full opacity each time the screen returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(Toolbar.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
    }

    /**
     * Inner task, so it reads the activity's settings, postId and context directly; doInBackground
     * runs the network call on a worker thread and onPostExecute delivers the result on the UI
     * thread.
     */
    private class CommentPoster extends AsyncTask<String, Void, Boolean> {

        /**
         * Returns true only when every step through getInputStream finishes without throwing; any
         * Throwable gives false.
         */
        protected Boolean postComment(String... data) {
            HttpURLConnection wpConn = null;
            try {

                wpConn = (HttpURLConnection) new URL(data[0]).openConnection();
                wpConn.setInstanceFollowRedirects(true);
                // This static setter changes the redirect default for every HttpURLConnection
                // created later in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                // Waits up to 10 s for data and 15 s to connect before throwing, which counts as a
                // failure.
                wpConn.setReadTimeout (10000);
                wpConn.setRequestProperty("X-Posted-With", "WPAPPNINJA");
                wpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Android Lolipop Build/XXXXX) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                wpConn.setConnectTimeout(15000);
                wpConn.setRequestMethod("POST");
                wpConn.setDoInput (true);
                wpConn.setDoOutput(true);

                // The builder is used only to produce a URL-encoded body such as
                // "author=Ann&email=..."; redirect_to is the site base plus the api_url_comment
                // string, the post id and a trailing slash, and comment_parent 0 makes this a
                // top-level comment.
                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("redirect_to", settings.loadString("mainUrl") + getString(R.string.api_url_comment) + postId + "/")
                        .appendQueryParameter("author", data[1])
                        .appendQueryParameter("email", data[2])
                        .appendQueryParameter("comment_post_ID", postId)
                        .appendQueryParameter("comment_parent", "0")
                        .appendQueryParameter("WPAPPNINJA", "1")
                        .appendQueryParameter("url", data[4]); // homepage

                // With a non-empty value in data[5], the plain comment field is sent empty and the
                // text goes under a field built from that value; for example "abc" gives
                // "abc-comment".
                if (!data[5].equals("")) {
                    // The comment text goes into a field named after the stored prefix
                    uriBuilder.appendQueryParameter("comment", "");
                    uriBuilder.appendQueryParameter(data[5] + "-comment", data[3]);

                } else {
                    uriBuilder.appendQueryParameter("comment", data[3]);
                }

                // Writing through getOutputStream already opens the connection, so the later
                // connect() call adds nothing.
                String postData = uriBuilder.build().getEncodedQuery();
                OutputStream wpOuts = wpConn.getOutputStream();
                BufferedWriter wpWr = new BufferedWriter(new OutputStreamWriter(wpOuts, "UTF-8"));
                wpWr.write(postData);
                wpWr.flush();
                wpWr.close();
                wpOuts.close();

                wpConn.connect();

                // The response body is never read; this call completes the exchange and throws for
                // error statuses such as 404 or 500, sending control to the catch.
                wpConn.getInputStream().close();

                // Author details are saved only after a successful send, so a failed attempt
                // leaves the previous pre-fill untouched.
                if (context != null) {

                    SharedPreferences shared = context.getSharedPreferences(StartActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putString("comment_author",   data[1]);
                    editor.putString("comment_email",    data[2]);
                    editor.putString("comment_url"   ,   data[4]);
                    editor.apply();
                }
            } catch (Throwable caught) {

                caught.printStackTrace();
                return false;
            } finally {
                if (wpConn != null) {
                    wpConn.disconnect();
                }
            }
            return true;
        } // protected Boolean postComment(String... data)

        /**
         * Success clears the comment box, replaces the sending toast with comment_sent and closes
         * the screen; failure shows oups_send_fail and brings back the form with its text intact
         * so the user can retry.
         */
        protected void onCommentResult(Boolean result) {
            if (context != null) {
                if (result) {
                    commentField.setText("", TextView.BufferType.EDITABLE);
                    Toast toast  = Toast.makeText(context, getString(R.string.comment_sent         ), Toast.LENGTH_SHORT);
                    if (PostReviewActivity.this.toast != null) { PostReviewActivity.this.toast.cancel(); }
                    toast.show();
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    Toast toast = Toast.makeText(context, getString(R.string.oups_send_fail        ), Toast.LENGTH_SHORT);
                    if (PostReviewActivity.this.toast != null) { PostReviewActivity.this.toast.cancel(); }

                    ScrollView formLayout = (ScrollView)  PostReviewActivity.this.findViewById(R.id.main_content   );
                    ProgressBar pb 		  = (ProgressBar) PostReviewActivity.this.findViewById(R.id.superload);
                    formLayout.setVisibility(View.VISIBLE);
                    pb.setVisibility( View.GONE );

                    toast.show();
                }
            }
        } // protected void onCommentResult(Boolean result)

        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs off the UI thread, so postComment touches no views.
            return postComment(strings);
        } // protected Boolean doInBackground(String... strings)

        @Override
        protected void onPostExecute(Boolean bRes) {
            // Runs on the UI thread, which is why the view changes live in onCommentResult.
            onCommentResult(bRes);
        } // protected void onPostExecute(Boolean bRes)
    } // private class CommentPoster extends AsyncTask<String, Void, Boolean>
}
