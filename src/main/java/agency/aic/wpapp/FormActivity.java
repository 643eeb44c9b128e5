/*
 * Shows one web page inside a themed screen: either a permalink passed in the launching intent, or
 * a form address built from the stored main URL, the form ID, the theme's accent colour and a
 * night flag. onCreate picks colours and a style from the stored theme and night mode, builds the
 * address, and configures a WebView. Its client decides which links stay inside the view, and its
 * chrome client drives the progress bar and file uploads. Uploads start a chooser with request
 * code 1, and onActivityResult later hands the picked URIs to the callback held in a field.
 * Storage permission is requested with code 0, and onRequestPermissionsResult either finishes an
 * image download or tells the user to retry sending.
 */
package agency.aic.wpapp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FormActivity extends AppCompatActivity {

    /**
     * Final page address, set once in onCreate; the download menu action and the permission
     * callback both fetch it and take the saved file name from its last path segment.
     */
    private String url;
    /**
     * Becomes true in onCreate when the address ends in an image extension; it turns on zoom
     * settings, shows the download menu and makes a permission grant start the download.
     */
    private boolean isImageUrl = false;

    private Context context;
    private Activity activity;
    /**
     * Assigned first in onCreate because the premium theme branch and isNetworkAvailable use it
     * before activity and context are assigned.
     */
    private Activity hostActivity;
    /**
     * Both colours are "#"-prefixed strings set by the theme switch and later passed to
     * Color.parseColor, so each must be a form that method accepts, including the premium values
     * read from preferences.
     */
    private String toolbarColor;
    private String statusBarColor;
    private View mainLayout;
    private ProgressBar progressBar;

    /**
     * Single-URI upload callback, read only on the pre-Lollipop path of onActivityResult, where it
     * is answered once and then cleared.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending upload callback from onShowFileChooser; it is kept until the chooser returns and
     * cleared after one answer, so a later chooser never reuses it.
     */
    private ValueCallback<Uri[]> filePathCallbackMulti;

    /**
     * "file:" URI string of the photo file the camera was asked to write; onActivityResult falls
     * back to it when the chooser returns no data.
     */
    private String cameraImagePath;
    private Uri cameraOutputUri = null;

    /**
     * Returns false when there is no active network, and onCreate then switches the WebView to
     * prefer cached pages.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) hostActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    /**
     * Both branches use request code 0, which onRequestPermissionsResult matches; when the system
     * says a rationale is due, the request waits behind an indefinite snackbar until the user taps
     * OK.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(mainLayout, getString(R.string.media_required),
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
            }).show();
        } else {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }
    /**
     * Request code 1 belongs to the chooser started by onShowFileChooser. A cancelled or failed
     * result delivers null, and either callback is cleared after delivery so the next chooser
     * starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {



        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && requestCode == 1) {
            if (filePathCallback == null) return;
            Uri result = null;
            try {
                // For example, a cancel gives null, OK with no result intent gives
                // cameraOutputUri, and OK with an intent gives its data; any exception leaves null
                // so the callback is still answered.
                result = resultCode != RESULT_OK ? null : (intent == null ? cameraOutputUri : intent.getData());
            } catch (Exception e) { }
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Other request codes, or a code 1 result with no pending callback, are passed to the
            // superclass instead.
            if (requestCode == 1 && filePathCallbackMulti != null) {
                Uri[] result = null;


                if (resultCode == RESULT_OK) {
                    // The camera was given EXTRA_OUTPUT, so it may write to the file and return no
                    // intent; the stored camera path then stands for the photo.
                    if (intent == null) {

                        if (cameraImagePath != null) {
                            result = new Uri[] { Uri.parse(cameraImagePath) };
                        }

                    } else {


                        // A result intent without data yields a null string; the check below then
                        // falls back to the camera path.
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        }
                    }

                    if (result == null && cameraImagePath != null) {
                        result = new Uri[] { Uri.parse(cameraImagePath) };
                    }
                }

                filePathCallbackMulti.onReceiveValue(result);
                filePathCallbackMulti = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }



    /**
     * setTheme runs inside the switch before setContentView, because a theme only applies to views
     * inflated after it is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;


        String theme = new PreferenceStore(this).loadString("theme");

        // A value of 0 selects the day style, and any other value selects the night style.
        int nightMode = new PreferenceStore(this).loadInt("NIGHTMODE");

        String accentColor;

        // Each named theme fixes the toolbar, status bar and accent colours, and its accent is the
        // same by day and by night; any unrecognised name takes the default branch.
        switch (theme) {
            case "blue":
                toolbarColor = "#03A9F4";
                statusBarColor = "#0077c2";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blue);
                    accentColor = "#FF5252";
                } else {
                    setTheme(R.style.AppTheme_night_Blue);
                    accentColor = "#FF5252";
                }
                break;
            case "lime":
                toolbarColor = "#cddc39";
                statusBarColor = "#9baa07";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Lime);
                    accentColor = "#ff4081";
                } else {
                    setTheme(R.style.AppTheme_night_Lime);
                    accentColor = "#ff4081";
                }
                break;
            case "orangeblue":
                toolbarColor = "#ff9800";
                statusBarColor = "#cd6600";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Orangeblue);
                    accentColor = "#536dfe";
                } else {
                    setTheme(R.style.AppTheme_night_Orangeblue);
                    accentColor = "#536dfe";
                }
                break;
            case "rouge":
                toolbarColor = "#F44336";
                statusBarColor = "#c21104";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Rouge);
                    accentColor = "#8BC34A";
                } else {
                    setTheme(R.style.AppTheme_night_Rouge);
                    accentColor = "#8BC34A";
                }
                break;
            case "redblack":
                toolbarColor = "#f44336";
                statusBarColor = "#c21104";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Redblack);
                    accentColor = "#000000";
                } else {
                    setTheme(R.style.AppTheme_night_Redblack);
                    accentColor = "#000000";
                }
                break;
            case "vert":
                toolbarColor = "#4CAF50";
                statusBarColor = "#1a7d1e";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Vert);
                    accentColor = "#A62A54";
                } else {
                    setTheme(R.style.AppTheme_night_Vert);
                    accentColor = "#A62A54";
                }
                break;
            case "blueyellow":
                toolbarColor = "#2196f3";
                statusBarColor = "#0064c1";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Blueyellow);
                    accentColor = "#ffeb3b";
                } else {
                    setTheme(R.style.AppTheme_night_Blueyellow);
                    accentColor = "#ffeb3b";
                }
                break;
            case "grisrouge":
                toolbarColor = "#607D8B";
                statusBarColor = "#2e4b59";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Grisrouge);
                    accentColor = "#ea5758";
                } else {
                    setTheme(R.style.AppTheme_night_Grisrouge);
                    accentColor = "#ea5758";
                }
                break;
            case "premium":



                // The premium colours come from preferences as hex digits without a '#', which is
                // added here so Color.parseColor can read them.
                PreferenceStore pref= new PreferenceStore(hostActivity);

                toolbarColor = "#"+pref.loadString("theme_primary");
                statusBarColor = "#"+pref.loadString("theme_status");
                accentColor = "#"+pref.loadString("theme_accent");


                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Premium);
                } else {
                    setTheme(R.style.AppTheme_night_Premium);
                }
                break;
            case "black":
                toolbarColor = "#818286";
                statusBarColor = "#4f5054";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy_Black);
                    accentColor = "#000000";
                } else {
                    setTheme(R.style.AppTheme_night_Black);
                    accentColor = "#000000";
                }
                break;
            default:
                toolbarColor = "#03A9F4";
                statusBarColor = "#333333";
                if (nightMode == 0) {
                    setTheme(R.style.AppTheme_dayy);
                    accentColor = "#0099ff";
                } else {
                    setTheme(R.style.AppTheme_night);
                    accentColor = "#0099ff";
                }
        }



        final Intent intent = getIntent();
        // ID is appended to the form address; preloadTitre is the first toolbar title and the
        // analytics screen name.
        String id = intent.getStringExtra("ID");
        String preloadTitre = intent.getStringExtra("preloadTitre");



        setContentView(R.layout.form);
        mainLayout = findViewById(R.id.main_layout);

        final Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);

        // Status bar colouring is limited to Lollipop and later, where Window.setStatusBarColor
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(statusBarColor));
        }

        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(toolbarColor));
            toolbar.setVisibility(View.VISIBLE);
            // Forces the toolbar background fully opaque; onResume repeats this each time the
            // screen returns.
            toolbar.getBackground().setAlpha(255);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                // This title lasts only until the WebView is found below, which replaces it with
                // the loading text and later with the page title.
                getSupportActionBar().setTitle(preloadTitre);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }


        activity = this;
        context = this;

        final PreferenceStore pref = new PreferenceStore(this);

        String dark = "";
        // Adds a night parameter to the built address only when NIGHTMODE is exactly 1.
        if (new PreferenceStore(this).loadInt("NIGHTMODE") == 1) {
            dark = "&night";
        }

        // Turns, for example, "#FF5252" into "&c=FF5252" by dropping the leading '#'.
        accentColor = "&c=" + accentColor.substring(1);

        String permalink = intent.getStringExtra("permalink");
        if (permalink != null) {
            url = intent.getStringExtra("permalink");
        } else {
            // With ID "42", this gives mainUrl + api_url_form + "42/&c=FF5252", followed by
            // "&night" in night mode.
            url = new PreferenceStore(this).loadString("mainUrl") + getString(R.string.api_url_form) + id + "/" + accentColor + dark;
        }

        // Compares the last four characters, so ".jpeg" matches as "jpeg". The match is
        // case-sensitive, so ".PNG" does not set the flag.
        String ext = url.substring(url.length() - 4);
        if (ext.equals(".png") || ext.equals(".jpg") || ext.equals("jpeg") || ext.equals(".gif") || ext.equals(".bmp")) {
            isImageUrl = true;
        }

        final WebView webView = (WebView) findViewById(R.id.webview);

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            progressBar = (ProgressBar) findViewById(R.id.progressbar);

            // Wide viewport and overview mode fit a large image to the screen first; the built-in
            // zoom controls then let the user enlarge it.
            if (isImageUrl) {
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.chargement);
            }

            webView.setWebViewClient(new WebViewClient() {

                // The toolbar shows the loading text from page start until the page finishes, then
                // the page's own title.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(view.getTitle());
                    }
                }


                @Override
                public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.chargement);
                    }
                }

                // data: URLs return false and load in place. When all_link_browser is "1", http
                // and https links load inside this view with marker headers. Every other link goes
                // to an external app through ACTION_VIEW, and a missing handler is only logged.
                // Both of those paths return true so the WebView does not also navigate.
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if (!url.startsWith("data:")) {
                        if ((new PreferenceStore(activity).loadString("all_link_browser")).equals("1") && (url.startsWith("http"))) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            if (getString(R.string.site).equals("")) {
                                extraHeaders.put("X-WPAPPNINJA-DEMO", "1");
                            }
                            extraHeaders.put("X-WPAPPNINJA", "1");
                            webView.loadUrl(url, extraHeaders);
                            return true;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });

            webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // When offline, LOAD_CACHE_ELSE_NETWORK serves any cached copy regardless of expiry,
            // so pages seen before can still open.
            if (!isNetworkAvailable()) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            webView.loadUrl(url);
            webView.setWebChromeClient(new WebChromeClient() {

                // Uses a public Pictures subfolder named after app_uri when external storage is
                // mounted, and the app cache directory otherwise. The file name is "IMG_" plus the
                // current time in milliseconds and ".jpg".
                private File createImageFile() {
                    File photoDir;
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_uri));
                    } else {
                        photoDir = context.getCacheDir();
                    }

                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }

                    return new File(photoDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The visibility check makes the swap from page to bar happen once per load
                    // rather than on every progress step below 100; reaching 100 swaps back.
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {




                    // Without storage permission it asks for it and returns false, so no upload
                    // happens now; after a grant, onRequestPermissionsResult tells the user they
                    // can send, and they retry.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                        return false;
                    }

                    // Answers any earlier pending callback with null before replacing it, so that
                    // request is not left waiting forever.
                    if (filePathCallbackMulti != null) {
                        filePathCallbackMulti.onReceiveValue(null);
                    }
                    filePathCallbackMulti = filePath;

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera option is offered only when some app can handle
                    // ACTION_IMAGE_CAPTURE. EXTRA_OUTPUT makes the camera write to the new file,
                    // which is why the result may carry no data.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = createImageFile();
                        intent.putExtra("PhotoPath", cameraImagePath);

                        if (photoFile != null) {

                            cameraImagePath = "file:" + photoFile.getAbsolutePath();
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            intent = null;
                        }
                    }

                    // Lets the user pick any openable file of any type; the chooser adds the
                    // camera intent, when present, as an extra choice.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");


                    Intent[] intentArray;
                    if (intent != null) {
                        intentArray = new Intent[]{intent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // Request code 1 ties this chooser to onActivityResult, which answers
                    // filePathCallbackMulti.
                    startActivityForResult(chooserIntent, 1);
                    return true;
                }
            });

        }

        // An empty "ua" preference means analytics is skipped. Otherwise hits are sent every 1800
        // seconds, and one screen view is recorded under preloadTitre.
        String trackingId = pref.loadString("ua");

        if (!trackingId.equals("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.setLocalDispatchPeriod(1800);


            Tracker tracker = analytics.newTracker(trackingId);
            tracker.enableExceptionReporting(true);
            tracker.setScreenName(preloadTitre);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download menu appears only for image addresses, and its first item's icon is tinted
        // white with SRC_ATOP so it shows on the coloured toolbar.
        if (isImageUrl) {
            getMenuInflater().inflate(R.menu.download, menu);
            menu.getItem(0).getIcon().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Passing 0 and 0 closes the screen with no exit animation.
                overridePendingTransition(0, 0);
                return true;
            case R.id.download:
                // Takes the text after the last '/', so ".../uploads/photo.jpg" is saved as
                // "photo.jpg" in the public Downloads folder, with a notification on completion.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                    Snackbar.make(mainLayout, getString(R.string.image_saved), Snackbar.LENGTH_SHORT).show();
                } else {
                    // Without permission the download waits; onRequestPermissionsResult starts the
                    // same download once the user grants it.
                    requestStoragePermission();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the storage request from requestStoragePermission. Only a single granted
        // result counts; an image address then downloads exactly as the menu does, and any other
        // page tells the user to retry the upload.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isImageUrl) {
                    String fileName = url.substring(url.lastIndexOf('/') + 1);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                    Snackbar.make(mainLayout, getString(R.string.image_saved), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(mainLayout, getString(R.string.youcansend), Snackbar.LENGTH_SHORT).show();
                }

            } else {
                Snackbar.make(mainLayout, getString(R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-shows the toolbar fully opaque whenever the screen comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.getBackground().setAlpha(255);
        }
    }

}
