/*
 * Runs the app from its launcher entry under Robolectric, against a local ConfigHost serving
 * stubs/config-host, and prints what a user would see: the splash text, any toast, then either the
 * main page the WebView loaded or the message of the dialog shown instead.
 */
package com.example.myapplication.ApkCct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.ats.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import confighost.ConfigHost;

import static org.robolectric.Shadows.shadowOf;

// The app's start here: WebViewActivity launched in Robolectric as the launcher does, its update check answered
// by the stand-in config host (stubs/) serving stubs/config-host on port 8089. Run: mvn -B test -Dtest=LaunchApp
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The port is fixed, so creating the host throws if 8089 is already bound.
        ConfigHost host = new ConfigHost(new File("stubs/config-host"), 8089);
        System.setProperty("config.url", host.url("/settings/app/config.json"));
        // The manifest's launcher intent names the activity class, so the run starts whichever
        // activity the launcher would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.android.ats");
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println("launched: " + main.getName());
        System.out.println("splash: " + ((TextView) activity.findViewById(R.id.versionText)).getText());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); //the version check starts
        // The serial executor runs one task at a time, so get() returns only once everything
        // queued before this empty task, the check included, has run.
        FutureTask<Void> checked = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(checked); //runs once the check's background work is done
        checked.get();
        shadowOf(Looper.getMainLooper()).idle(); //its answer
        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A loaded page is printed in preference to a dialog; with neither, nothing more is
        // printed.
        if (page != null) {
            System.out.println("main page: " + page);
        } else if (dialog != null) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        host.stop();
    }
}
