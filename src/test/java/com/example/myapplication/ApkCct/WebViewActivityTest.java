/*
 * Drives WebViewActivity through Robolectric to pin down its splash, update check, update
 * download, popup windows, page permission prompts and back-button behaviour. Tests that need the
 * check write a config.json naming a version and an APK URL into a temporary folder, serve it with
 * a ConfigHost on a free port, point config.url at it and build the activity. They then advance
 * the main looper 500 ms so the check starts, wait on AsyncTask's serial executor for its
 * background work, and idle once more to deliver the answer. The host and activity live in fields
 * shared by the helpers, and the host is stopped after each test. Popup tests open windows by
 * calling the WebChromeClient's onCreateWindow as a page would.
 */
package com.example.myapplication.ApkCct;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ats.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import confighost.ConfigHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Written into the config as apk_url and compared against the URI of the download request; its
     * file name matches the destination the download test expects.
     */
    private static final String APK_URL = "http://127.0.0.1/apk/ApkCct-2.0.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that never call launch, such as the offline ones, which is why stopHost
     * checks it.
     */
    private ConfigHost host;
    private WebViewActivity activity;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    // the config host publishes this version, and the activity is launched
    private void launch(String version) throws Exception {
        // The path under the root mirrors the URL path, since ConfigHost resolves each request
        // path against its folder.
        File config = new File(folder.getRoot(), "settings/app/config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"module\":{\"apk_download\":{\"version\":\"" + version
                + "\",\"apk_url\":\"" + APK_URL + "\"}}}").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which url() reads back, so tests never clash
        // over a port.
        host = new ConfigHost(folder.getRoot(), 0);
        // Set before the activity is built, so the check it starts reaches this host.
        System.setProperty("config.url", host.url("/settings/app/config.json"));
        // setup() runs the activity through its lifecycle to a resumed, visible state; the check
        // itself only runs once the main looper is advanced.
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    // the same version published: the main page opens after the half-second check
    private void openMainPage() throws Exception {
        // The activity treats v 1.0 as its own version (the splash reads Version 1.0), so no
        // update dialog appears.
        launch("v 1.0");
        idle(500);
        awaitCheck();
    }

    /**
     * Robolectric's main looper is paused: idleFor moves its clock forward and runs whatever falls
     * due, and idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // the update check's answer, handled on the main thread once its background work is done
    private static void awaitCheck() throws Exception {
        // This must follow the check's queuing, as after idle(500); if called sooner, this empty
        // task runs first and get() returns before the check.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after); //tasks run one at a time: this one after the check
        after.get();
        idle(0);
    }

    /**
     * Both the mobile and Wi-Fi entries are replaced on every call, so no earlier state of either
     * type is left; online means Wi-Fi connected, while mobile is always disconnected.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
                    online && type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private WebView webView() {
        return (WebView) view(R.id.webView);
    }

    /**
     * The transport starts empty; the activity's onCreateWindow is expected to put the new WebView
     * in it, and openWindow reads it back from message.obj.
     */
    private static Message newWindowMessage(WebView opener) {
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, opener.new WebViewTransport());
    }

    /**
     * The view must exist and be a TextView, or this throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void splashShowsVersionAndSizesLogoFromScreen() {
        // Offline, so no host is needed and no check starts.
        setOnline(false);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();

        assertEquals("Supported Android 5.0 & Above \nVersion 1.0", ((TextView) view(R.id.versionText)).getText().toString());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams logo = view(R.id.imageLogo).getLayoutParams();
        // The expected logo size follows the screen: on a 480 x 800 display, the height is
        // (int)(800 * 0.1f * 1.5) = 120 and the width is (int)(480 * 0.3f * 2.0) = 288.
        assertEquals((int) (metrics.heightPixels * 0.1f * 1.5), logo.height);
        assertEquals((int) (metrics.widthPixels * 0.3f * 2.0), logo.width);
    }

    @Test
    public void offlineSaysSoOnceAndTapOnBackgroundChecksAgain() {
        setOnline(false);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();

        // Exactly one toast appears at launch, so the offline message is shown once, not repeated.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Please connect to the internet", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.circleLoading).getVisibility());

        // A tap on the background repeats the check; while offline it only adds a second toast.
        view(R.id.imageBackground).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please connect to the internet", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.circleLoading).getVisibility());

        // Back online, the tap starts a check and shows the spinner; the test stops there, before
        // the looper is advanced.
        setOnline(true);
        view(R.id.imageBackground).performClick();
        assertEquals(View.VISIBLE, view(R.id.circleLoading).getVisibility());
    }

    @Test
    public void sameVersionOpensMainPageHalfASecondAfterLaunch() throws Exception {
        CountDownLatch slowHost = new CountDownLatch(1); //a slow reply: the check waits in line behind this
        // await's timeout bounds the block at 2 seconds even if countDown is never reached; its
        // result is ignored.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowHost.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        launch("v 1.0");
        assertEquals(View.VISIBLE, view(R.id.circleLoading).getVisibility());
        // At 400 ms the check has not started; at 500 ms it is queued but held behind the blocker,
        // so the page stays unloaded and the spinner stays up until the blocker is released.
        idle(400);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        idle(100);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.circleLoading).getVisibility());
        slowHost.countDown();
        awaitCheck();

        // The main page URL comes from the activity, since the config carries only the version and
        // the APK URL.
        assertEquals("http://link.example/app", shadowOf(webView()).getLastLoadedUrl());
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getDomStorageEnabled());
        // Once the main page loads, every splash view is hidden.
        for (int id : new int[]{R.id.versionText, R.id.imageBackground, R.id.imageLogo, R.id.circleLoading}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }

        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // The page-load callbacks are called directly: a start shows the bar, 40 updates it and
        // keeps it shown, and 100 hides it.
        webView().getWebViewClient().onPageStarted(webView(), "http://link.example/app", null);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        chrome.onProgressChanged(webView(), 40);
        assertEquals(40, ((ProgressBar) view(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        chrome.onProgressChanged(webView(), 100);
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void unreachableConfigHostSaysSoAndTapChecksAgain() throws Exception {
        launch("v 1.0");
        // The host is stopped before the 500 ms delay elapses, so the check's request finds
        // nothing listening and fails.
        host.stop();
        idle(500);
        awaitCheck();

        assertEquals("Could not check the app version", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.circleLoading).getVisibility());
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        // A failed check leaves no page and no dialog, and the background tap starts a new check.
        assertNull(ShadowDialog.getLatestDialog());
        view(R.id.imageBackground).performClick();
        assertEquals(View.VISIBLE, view(R.id.circleLoading).getVisibility());
    }

    @Test
    public void otherVersionAsksForTheUpdate() throws Exception {
        // v 2.0 differs from the app's version, so the answer is a blocking update dialog.
        launch("v 2.0");
        idle(500);
        awaitCheck();

        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.circleLoading).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Because the dialog is not cancelable, neither back nor a tap outside can dismiss it; its
        // Update button spans the full width.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update Required", text(dialog, R.id.alertTitle));
        assertEquals("The app is outdated. Please update it to the latest version.", text(dialog, android.R.id.message));
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams().width);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void updateWithStoragePermissionDownloadsTheApkAndCloses() throws Exception {
        // Granted up front, so the Update click goes straight to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch("v 2.0");
        idle(500);
        awaitCheck();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers button clicks through a main-looper message, so the listener runs
        // only after this idle.
        idle(0);

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(APK_URL), shadowOf(request).getUri());
        // Only the end of the destination is checked: the Download folder and the file name.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/ApkCct-2.0.apk"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        // After queuing the download, the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateWithoutStoragePermissionAsksAndDownloadsOnlyOnGrant() throws Exception {
        launch("v 2.0");
        idle(500);
        awaitCheck();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Without the permission, Update asks for it and queues nothing yet.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, downloads().getRequestCount());

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The system's answer is simulated by calling the callback directly with request code 1,
        // the code this test expects the activity to use; a denial leaves nothing queued and the
        // activity open.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads().getRequestCount());
        assertFalse(activity.isFinishing());

        // A grant resumes the update: one download is queued, then the activity finishes.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads().getRequestCount());
        assertTrue(activity.isFinishing());
    }

    // the main page open, then a page of it opens a new window
    private WebView openPopup() throws Exception {
        openMainPage();
        return openWindow(webView());
    }

    // a new window opened by a page of the opener, not loaded yet: its getUrl() is null
    private static WebView openWindow(WebView opener) {
        Message message = newWindowMessage(opener);
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void popupWindowsOpenNestAndClose() throws Exception {
        WebView popup = openPopup();
        ViewGroup popups = (ViewGroup) view(R.id.mainBrowserLayout);
        // While any popup is open, mainAdChildLayout is shown and mainBrowserLayout holds one
        // WebView per window, in opening order.
        assertEquals(View.VISIBLE, view(R.id.mainAdChildLayout).getVisibility());
        assertEquals(1, popups.getChildCount());
        assertEquals(popup, popups.getChildAt(0));
        assertTrue(popup.getSettings().supportMultipleWindows());

        // Popups report load progress on their own bar, not on the main page's.
        popup.getWebViewClient().onPageStarted(popup, "http://link.example/popup", null);
        assertEquals(View.VISIBLE, view(R.id.progressBarNewWindow).getVisibility());
        shadowOf(popup).getWebChromeClient().onProgressChanged(popup, 100);
        assertEquals(View.GONE, view(R.id.progressBarNewWindow).getVisibility());

        // A window opened from a popup is added to the same container after it, not inside it.
        WebView nested = openWindow(popup);
        assertEquals(2, popups.getChildCount());
        assertEquals(nested, popups.getChildAt(1));
        // Closing the newest window removes only that view; the container stays shown while one
        // window remains and is hidden when the last one closes.
        shadowOf(nested).getWebChromeClient().onCloseWindow(nested);
        assertEquals(1, popups.getChildCount());
        assertEquals(View.VISIBLE, view(R.id.mainAdChildLayout).getVisibility());

        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(0, popups.getChildCount());
        assertEquals(View.GONE, view(R.id.mainAdChildLayout).getVisibility());
    }

    // a page's request for device features, as the WebView hands it in
    private static class PageRequest extends PermissionRequest {
        final String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] granted;
        boolean denied;

        public Uri getOrigin() {
            return Uri.parse("https://meet.example/");
        }

        public String[] getResources() {
            return resources;
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    @Test
    public void webPermissionRequestIsAllowedOrDeniedByTheUser() throws Exception {
        openMainPage();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();

        PageRequest allowed = new PageRequest();
        chrome.onPermissionRequest(allowed);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Request", text(dialog, R.id.alertTitle));
        // The prompt's message begins with the page's origin.
        assertTrue(text(dialog, android.R.id.message).startsWith("https://meet.example/ wants to use"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Allow grants exactly the requested resources, compared element by element, and does not
        // deny.
        assertArrayEquals(allowed.resources, allowed.granted);
        assertFalse(allowed.denied);

        PageRequest denied = new PageRequest();
        chrome.onPermissionRequest(denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Deny calls deny() and grants nothing.
        assertTrue(denied.denied);
        assertNull(denied.granted);
    }

    @Test
    public void backOnMainPageGoesBackThenClearsDataAndExits() throws Exception {
        openMainPage();
        // The parent of the cache dir is the app's data folder; files/saved is expected to be
        // cleared, while lib/keep.so is expected to survive.
        File data = activity.getCacheDir().getParentFile();
        File saved = new File(activity.getFilesDir(), "saved");
        File lib = new File(data, "lib/keep.so");
        lib.getParentFile().mkdirs();
        assertTrue(saved.createNewFile() && lib.createNewFile());

        // While the page has history, back only navigates within it.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        // With no history, back clears the app's data except the lib folder and finishes.
        activity.onBackPressed();
        assertFalse(saved.exists());
        assertTrue(lib.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnPopupWarnsAndClosesOnSecondPressWithinThreeSeconds() throws Exception {
        WebView popup = openPopup();
        // The popup has history, yet the first back press both navigates it and shows the exit
        // warning.
        shadowOf(popup).setCanGoBack(true);

        activity.onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.mainAdChildLayout).getVisibility());

        Thread.sleep(3000); //the exit window is measured in real time
        // The sleep makes this test take at least 3 seconds; idle(3000) moves the looper clock as
        // well, so the window has passed by both clocks.
        idle(3000);
        // Outside the window, this press only warns again: two toasts, and the popup is still
        // open.
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, view(R.id.mainAdChildLayout).getVisibility());

        // Inside the window, the press closes the popup and hides its container but leaves the
        // activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.mainAdChildLayout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnNestedPopupGoesBackWarnsThenClosesIt() throws Exception {
        WebView popup = openPopup();
        WebView nested = openWindow(popup);
        ViewGroup popups = (ViewGroup) view(R.id.mainBrowserLayout);

        // Back acts on the newest window: with history, it navigates the nested window and shows
        // no warning.
        shadowOf(nested).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(nested).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(nested).setCanGoBack(false);
        // Without history, the first press warns and closes nothing; the next press closes only
        // the nested window.
        activity.onBackPressed();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, popups.getChildCount());

        activity.onBackPressed();
        assertEquals(1, popups.getChildCount());
        assertEquals(popup, popups.getChildAt(0));
        assertEquals(View.VISIBLE, view(R.id.mainAdChildLayout).getVisibility());
    }

    @Test
    public void backClosesTheOpenPopupOnceItsNestedWindowIsGone() throws Exception {
        WebView popup = openPopup();
        WebView nested = openWindow(popup);
        shadowOf(nested).getWebChromeClient().onCloseWindow(nested); //the nested window closes itself
        // Two quick presses leave no popup shown, so back now targets the popup rather than the
        // nested window that closed itself.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.mainAdChildLayout).getVisibility());

        popup = openWindow(webView());
        openWindow(popup);
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup); //the popup closes itself, its nested window left
        // After the middle popup is gone, its nested window and this new window remain; two
        // presses still end with the container hidden.
        openWindow(webView());
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.mainAdChildLayout).getVisibility());
    }
}
