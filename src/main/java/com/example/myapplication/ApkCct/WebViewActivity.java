/*
 * Combines a splash screen, an update gate and an in-app browser in one activity. onCreate sizes
 * the logo and calls checkInternet; once a mobile or Wi-Fi network is connected, it runs
 * checkVersion after 500 ms. That task compares the remote version with the local one and either
 * loads the web page or shows an update dialog that leads through the storage permission to
 * downloadApk. A page may open a popup web view, and that popup one nested view, both stacked in
 * mainBrowserLayout. onBackPressed works through that stack with two flags and a 3-second window,
 * then through the main page's history, and finally clears app data and leaves.
 */
package com.example.myapplication.ApkCct;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ats.R;

import java.io.File;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar mainProgressBar;
    private RelativeLayout mainBrowserLayout, mainAdChildLayout;
    /**
     * The popup opened by the main page, and a window opened by that popup; both are added to
     * mainBrowserLayout, and onCreateWindow and the close handlers set nestedWebView to null when
     * they drop the nested window.
     */
    private WebView popupWebView, nestedWebView;
    /**
     * Armed by a first back press on the nested or popup window; a second press while armed closes
     * that window, and resetBackPressState clears them once BACK_PRESS_WINDOW has passed.
     */
    private boolean popupBackPressed, nestedBackPressed;
    ImageView logoImage, backgroundImage;
    /**
     * Replaced by the task's array, or by null, when the version check finishes.
     */
    String[] versionInfo = new String[2];
    TextView versionText;
    String url;
    /**
     * Result of the last checkInternet; the background-image tap shows its toast only while this
     * is false.
     */
    private boolean connected;
    String localVersion, remoteVersion, apkUrl;
    Toast exitToast;
    String exitMessage;
    String errorMessage;
    Toast toast;

    private ProgressBar newWindowProgressBar; //for second window (popups,etc)

    /**
     * Deletes children before their directory, because a directory must be empty before it can be
     * deleted; returns false as soon as one child cannot be removed, leaving the rest in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            }

        return fileOrDirectory.delete();
    }

    /**
     * Treats the device as offline only when neither the mobile nor the Wi-Fi network reports
     * CONNECTED. Offline, the long toast appears once per activity instance, and later retries
     * depend on the background-image tap set by setImageClickToast. Online, the spinner shows and
     * checkVersion runs 500 ms later through a handler on the main thread.
     */
    private void checkInternet() {
        Log.d("Times", "CheckInternetConnection: ");
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile == null || mobile.getState() != NetworkInfo.State.CONNECTED)
                && (wifi == null || wifi.getState() != NetworkInfo.State.CONNECTED)) {
            connected = false;
            errorMessage = "Please connect to the internet";

            if (toastNotShown) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                toastNotShown = false;
            }
            setImageClickToast(errorMessage);
        } else {
            // Hides any short toast left over from a tap made while offline.
            if (toast != null) {
                toast.cancel();
            }
            connected = true;
            findViewById(R.id.circleLoading).setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    checkVersion();
                }
            }, 500);
        }
    }

    /**
     * Cleared after the first offline toast, so repeated retries do not stack long toasts.
     */
    private boolean toastNotShown = true;

    private void checkVersion() {
        // Compared as an exact string with the remote version, so a remote "1.0" differs from "v
        // 1.0" and leads to the update dialog.
        localVersion = "v 1.0";
        // Overrides showResult, which onPostExecute calls on the UI thread, so views can be
        // touched here.
        UpdateCheckTask task = new UpdateCheckTask() {
            @Override
            protected void showResult(String[] s) { //on the UI thread once the check is done
                versionInfo = s;
                if (versionInfo == null) { //the config could not be read: a tap on the background checks again
                    findViewById(R.id.circleLoading).setVisibility(View.GONE);
                    errorMessage = "Could not check the app version";
                    Toast.makeText(WebViewActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    // connected is true at this point, so a tap shows no toast and only reruns
                    // checkInternet and, through it, the version check.
                    setImageClickToast(errorMessage);
                    return;
                }
                remoteVersion = versionInfo[0];
                WebViewActivity.this.apkUrl = versionInfo[1]; //the task has an apkUrl of its own
                if (remoteVersion.equals(localVersion)) { //if versions match
                    loadMainPage();
                } else { //update is required

                    findViewById(R.id.circleLoading).setVisibility(View.GONE);
                    Log.d("TAG", "CheckVersion: Build version 1.0JSON version " + remoteVersion);
                    Log.d("TAG", "CheckVersion: Wrong Version");
                    showUpdateDialog();
                }
            }
        };
        task.execute();

    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);

        builder.setTitle("Update Required");
        builder.setMessage("The app is outdated. Please update it to the latest version.");
        // Not cancelable and with a single button, so the user can leave the dialog only through
        // Update, which leads to the permission check and the download.
        builder.setCancelable(false);
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkStoragePermission();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                Log.d("tag", "onShow: test");
            }
        });
        dialog.show();
        // The button and message are styled after show(), because the dialog builds these views
        // only once it is shown.
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        btn.setLayoutParams(layoutParams);
        btn.setTextColor(Color.parseColor("#09B6C1"));

        // Looks up resource ids by name in the com.android.ats package; the divider found this way
        // is only logged.
        int alertTitle = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "com.android.ats");
        TextView tvAlert = dialog.findViewById(alertTitle);
        tvAlert.setPadding(20, 0, 0, 0);
        TextView textMessage = dialog.findViewById(android.R.id.message);
        textMessage.setTextColor(Color.rgb(81, 81, 81));
        textMessage.setGravity(Gravity.CENTER);
        textMessage.setTextSize(17);
        int dividerId = getResources().getIdentifier("titleDivider", "id", "com.android.ats");
        View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
        Log.d("tag", "CreateDialog: " + divider);

    }

    /**
     * Turns the splash screen into the browser: it wires the web views, applies the shared
     * settings, loads the page and hides the splash views and spinner.
     */
    private void loadMainPage() {
        //initialise webview
        webView = findViewById(R.id.webView);

        //define browsers and progress bars
        setUpWebViews();

        //set web settings
        applySettings(webView);

        // The fixed address on the next line replaces whatever the intent carried, so that address
        // is the one loaded.
        url = getIntent().getStringExtra(" ");
        url = "http://link.example/app";
        Log.d("tag", "URL: " + url);
        webView.loadUrl(url);
        findViewById(R.id.versionText).setVisibility(View.GONE);
        findViewById(R.id.imageBackground).setVisibility(View.GONE);
        findViewById(R.id.imageLogo).setVisibility(View.GONE);
        findViewById(R.id.circleLoading).setVisibility(View.GONE);


    }

    /**
     * Configures the main view: its chrome client turns window.open into a popup view, asks the
     * user about device permissions and drives the main progress bar, and its page client shows
     * and hides that bar.
     */
    private void setUpWebViews() {
        webView = findViewById(R.id.webView);
        mainProgressBar = findViewById(R.id.progressBar);
        mainBrowserLayout = findViewById(R.id.mainBrowserLayout);
        mainAdChildLayout = findViewById(R.id.mainAdChildLayout);
        newWindowProgressBar = findViewById(R.id.progressBarNewWindow);

        // Lets pages in the main view set and send third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                popupBackPressed = false;
                // Clearing mainBrowserLayout drops any earlier popup and nested view, so at most
                // one popup is shown at a time.
                mainBrowserLayout.removeAllViews();
                nestedWebView = null; //the last popup's nested window went with it
                mainAdChildLayout.setVisibility(View.VISIBLE); //show layout
                popupWebView = new WebView(WebViewActivity.this);
                popupWebView.clearCache(true);

                WebSettings settings = popupWebView.getSettings();

                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setSupportMultipleWindows(true);
                settings.setUseWideViewPort(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setLoadWithOverviewMode(true);

                // Adds the shared settings on top of the popup-specific ones set above.
                applySettings(popupWebView);

                popupWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        newWindowProgressBar.setVisibility(View.VISIBLE);
                        Log.d("url", "onPageStarted: " + url);
                    }
                });

                popupWebView.setWebChromeClient(new WebChromeClient() {

                    // Runs when script in the popup closes it; the view is removed and destroyed
                    // and the overlay hidden, so the main page shows again.
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        mainBrowserLayout.removeView(window);
                        window.destroy();

                        mainAdChildLayout.setVisibility(View.GONE); //close layout
                        Log.d("Close Window", "onCloseWindow: new window 1");
                    }


                    // A window opened from the popup becomes nestedWebView. It is added last to
                    // mainBrowserLayout, so it draws over the popup. Both back flags reset, so the
                    // next back press starts from the first step.
                    @Override
                    public boolean onCreateWindow(WebView newView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        popupBackPressed = false;
                        nestedBackPressed = false;
                        nestedWebView = new WebView(WebViewActivity.this);
                        nestedWebView.clearCache(true);
                        WebSettings settings = nestedWebView.getSettings();

                        settings.setJavaScriptEnabled(true);
                        settings.setUseWideViewPort(true);
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);
                        settings.setLoadWithOverviewMode(true);
                        nestedWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                newWindowProgressBar.setVisibility(View.VISIBLE);
                            }
                        });

                        nestedWebView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onCloseWindow(WebView window) {
                                super.onCloseWindow(window);
                                mainBrowserLayout.removeView(window);
                                window.destroy();
                                nestedWebView = null;
                                Log.d("Close Window", "onCloseWindow:  new window 2");
                            }

                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                //general progress bar for the page
                                newWindowProgressBar.setProgress(newProgress);
                                // Hides the shared new-window bar once loading reaches 100; the
                                // next onPageStarted shows it again.
                                if (newProgress >= 100) {
                                    newWindowProgressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                        nestedWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        mainBrowserLayout.addView(nestedWebView);
                        // Handing the new view back through the message's WebViewTransport and
                        // sending it completes the page's window.open; returning true tells
                        // WebView that a window was created.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(nestedWebView);
                        resultMsg.sendToTarget();
                        return true;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        //general progress bar for the page
                        newWindowProgressBar.setProgress(newProgress);
                        if (newProgress >= 100) {
                            newWindowProgressBar.setVisibility(View.GONE);
                        }
                    }
                });

                popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mainBrowserLayout.addView(popupWebView);
                // The same handoff as for the nested window, with the popup as the new window.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }


            // Asks the user before granting: Allow grants every resource the page asked for at
            // once, and Deny refuses them all.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d("tag", "onPermissionRequest: " + request);
                new AlertDialog.Builder(WebViewActivity.this)
                        .setTitle("Permission Request")
                        .setMessage(request.getOrigin() + " wants to use device features such as the camera or microphone.")
                        .setCancelable(false)
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //general progress bar for the page
                mainProgressBar.setProgress(newProgress);
                // At 100 the main bar hides; onPageStarted of the main page client shows it again
                // for the next load.
                if (newProgress >= 100) {
                    mainProgressBar.setVisibility(View.GONE);
                }
            }


        });


        // When a page finishes, the main view is made visible and its progress bar hidden.
        webView.setWebViewClient(new WebViewClient() { //standard web client
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.webView).setVisibility(View.VISIBLE);
                mainProgressBar.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mainProgressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        //added to accommodate new window creation
        webView.getSettings().setSupportMultipleWindows(true);
        // Together with multiple-window support, this sends script-opened windows to
        // onCreateWindow above rather than loading them in this view.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //to use viewport meta tag
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }


    /**
     * Clears both flags only once 3 seconds have passed since the last recorded press. A reset
     * posted by an earlier press therefore cannot disarm a flag set by a newer one. Example:
     * nested armed at 0 ms, closed at 500 ms, popup armed at 500 ms; the reset at 3000 ms sees
     * 2500 ms and leaves popupBackPressed set.
     */
    public void resetBackPressState() {
        if (!isWithinBackPressWindow()) {
            popupBackPressed = false;
            nestedBackPressed = false;
        }
    }

    private static final long BACK_PRESS_WINDOW = 3000; //set exit window (ms)
    /**
     * Long.MAX_VALUE makes the difference negative until the first recordBackPress, so no press
     * counts as recent before then.
     */
    private long lastBackPressTime = Long.MAX_VALUE;

    public void recordBackPress() {
        this.lastBackPressTime = System.currentTimeMillis();
    }

    public boolean isWithinBackPressWindow() {
        long diff = System.currentTimeMillis() - this.lastBackPressTime;
        // Example: with a press recorded at 10,000 ms, a check at 12,999 gives 2,999 and is inside
        // the window; at 13,000 the difference is 3,000 and it is outside.
        return diff >= 0 && diff < BACK_PRESS_WINDOW; //difference between first back press and any following within the exit window time
    }


    public void clearAppCache() {
        File cache = getCacheDir();
        // The cache directory's parent is the app's data directory. Every entry there except lib
        // is deleted, so entries such as cache or shared_prefs go while lib stays.
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteRecursive(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
        }
    }

    /**
     * Shared by the main and popup views: DOM storage on for sites' local storage, application
     * cache off, narrow-column layout and a hardware layer.
     */
    private void applySettings(WebView webview) {
        WebSettings settings = webview.getSettings();
        settings.setAppCacheEnabled(false);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setDomStorageEnabled(true); //for local storage
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null); //hardware rendering

    }

    /**
     * Replaces the background image's click listener on each call. A tap while offline swaps any
     * showing toast for a short one that carries message, and every tap then reruns checkInternet.
     */
    private void setImageClickToast(final String message) {

        backgroundImage = findViewById(R.id.imageBackground);
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!connected) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                checkInternet();
            }
        });
    }

    /**
     * Handles back in three layers: the nested window, then the popup, then the main page. A first
     * press on a window arms its flag, shows the exit toast and posts a reset 3 seconds later; a
     * second press before the reset closes that window. With no overlay shown, the main page steps
     * back through its history, and once it has none, app data is cleared and the activity leaves.
     */
    @Override
    public void onBackPressed() {
        Handler myHandler = new Handler();

        webView = findViewById(R.id.webView);
        mainAdChildLayout = findViewById(R.id.mainAdChildLayout);
        String[] links = new String[1];
        // On a popup page whose URL contains an entry here, the first press steps back without
        // checking canGoBack before arming the close.
        links[0] = "http://www.site.example/web-page/general/mobile/default.aspx";

        exitMessage = "Press again to exit.";


        if ((mainAdChildLayout.getVisibility() == View.VISIBLE) && (mainAdChildLayout != null)) {
            //when secondary popup open
            if ((!nestedBackPressed) && (nestedWebView != null)) {
                if (!nestedWebView.canGoBack()) {
                    exitToast = Toast.makeText(this, exitMessage, Toast.LENGTH_SHORT);
                    exitToast.show();
                    recordBackPress();
                    nestedBackPressed = true;

                    Runnable runnable = new Runnable() {
                        public void run() {
                            resetBackPressState();
                        }
                    };

                    myHandler.postDelayed(runnable, BACK_PRESS_WINDOW);
                }
                else{
                    nestedWebView.goBack();
                }
            } else {
                //when the first popup is open in the popupwebview
                if ((!popupBackPressed) && (!nestedBackPressed)) {
                    // With one entry this runs once, and both branches show the toast and arm the
                    // flag.
                    for (int i = 0; i < links.length; i++) {
                        if (popupWebView.getUrl() != null && popupWebView.getUrl().contains(links[i])) {
                            if (exitToast != null) {
                                exitToast.cancel();
                            }
                            popupWebView.goBack();
                            exitToast = Toast.makeText(this, exitMessage, Toast.LENGTH_SHORT);
                            exitToast.show();
                            recordBackPress();
                            popupBackPressed = true;

                            Runnable runnable = new Runnable() {
                                public void run() {
                                    resetBackPressState();
                                }
                            };
                            myHandler.postDelayed(runnable, BACK_PRESS_WINDOW);
                        } else {
                            Log.d("testing", "onBackPressed: " + popupWebView.getUrl());
                            if (popupWebView.canGoBack()) {
                                popupWebView.goBack();
                            }
                            if (exitToast != null) {
                                exitToast.cancel();
                            }
                            exitToast = Toast.makeText(this, exitMessage, Toast.LENGTH_SHORT);
                            exitToast.show();
                            recordBackPress();
                            popupBackPressed = true;

                            Runnable runnable = new Runnable() {
                                public void run() {
                                    resetBackPressState();
                                }
                            };
                            myHandler.postDelayed(runnable, BACK_PRESS_WINDOW);
                        }
                    }
                } else {
                    if (exitToast != null) {
                        exitToast.cancel();
                    }

                    // The nested flag is checked first, so this press closes only the nested
                    // window and leaves the popup for a later press.
                    if (nestedBackPressed) {
                        mainBrowserLayout.removeView(nestedWebView);
                        nestedWebView.destroy();
                        nestedWebView = null;
                        nestedBackPressed = false;

                    } else if (popupBackPressed) {
                        popupWebView.destroy();
                        popupWebView = null;
                        mainAdChildLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else { //means 'page' is loaded
            // The overlay is hidden, so the main page's history comes first; with none left, the
            // app data except lib is wiped before the default back handling leaves.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                clearAppCache();
                super.onBackPressed();
            }
        }


    }

    /**
     * Sizes the logo from the screen size, then starts the internet and version check sequence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewactivity);

        versionText = findViewById(R.id.versionText);
        versionText.setText("Supported Android 5.0 & Above \nVersion 1.0");

        logoImage = findViewById(R.id.imageLogo);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics); //get screen height and width
        int height = metrics.heightPixels; //screen height
        int width = metrics.widthPixels; //screen width
        // Example on a 1080×1920 screen: logoHeight 192 becomes 288 px tall, and logoWidth 324
        // becomes 648 px wide.
        float logoHeight = height * 0.1f; //logo height
        float logoWidth = width * 0.3f; //logo width
        double ratio = 1.5;

        double heightWithRatio = logoHeight * ratio;
        Log.d("tag", "calculated height : " + logoHeight + " x 1.5 : " + heightWithRatio);
        double widthWithRatio = logoWidth * 2.0;

        Log.d("tag", "calculated width : " + logoWidth + " x 1.5 : " + widthWithRatio);

        logoImage.getLayoutParams().height = (int) heightWithRatio;
        logoImage.getLayoutParams().width = (int) widthWithRatio;

        url = "http://link.example/app";

        checkInternet();

    }


    /**
     * Reads only the first result, because checkStoragePermission asks for a single permission;
     * the request code is not checked, and a denial triggers nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadApk();
        }

    }

    /**
     * Uses apkUrl from the version check. Saves the file under the public Downloads folder with a
     * name guessed from the URL and its extension. A notification shows during the download and
     * after it completes. Then the base onBackPressed is called directly, bypassing this class's
     * back handling, so the activity leaves while DownloadManager carries on.
     */
    public void downloadApk() {

        String fileName;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        fileName = URLUtil.guessFileName(apkUrl, null, MimeTypeMap.getFileExtensionFromUrl(apkUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        manager.enqueue(request);
        super.onBackPressed();

    }

    /**
     * Checks at runtime only from Android 6.0 (API 23); the answer to request code 1 arrives in
     * onRequestPermissionsResult, which starts the download if it is granted.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                downloadApk(); //if permission is granted try downloading apk
            } else {
                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            //permissions are granted at install time before Android 6.0
            downloadApk();
        }
    }
}
