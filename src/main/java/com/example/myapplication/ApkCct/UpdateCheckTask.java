/*
 * Fetches a JSON config over HTTP on a background thread and pulls out a version string and an APK
 * download address. doInBackground reads the whole response and parses module.apk_download. It
 * returns the pair, or null when any step fails. onPostExecute then hands that array to showResult
 * on the UI thread, which callers override to act on it.
 */
package com.example.myapplication.ApkCct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<Void, Void, String[]> {
    String response = "";
    String version = "";
    String apkUrl = "";
    /**
     * Stays null unless parsing reaches its end, so any caught exception makes the task return
     * null.
     */
    String[] result;

    @Override
    protected void onPostExecute(String[] s) {
        showResult(s);
    }

    protected void showResult(String[] s) {
        Log.d("error", "Test 2 EXCEPTION: " + s);

    }

    protected String[] doInBackground(Void... voids) {
        try {
            // When the config.url system property is set, it replaces the default address.
            URL url = new URL(System.getProperty("config.url", "https://cdn.example/settings/app/config.json"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while (line != null) { //read the whole response
                line = bufferedReader.readLine();
                response = response + line + "\n";
            }
            bufferedReader.close();
            urlConnection.disconnect();


            //retrieve version and apk url from the json
            JSONObject object = new JSONObject(response);
            JSONObject module = object.getJSONObject("module");
            JSONObject apkObject = module.getJSONObject("apk_download");
            version = apkObject.getString("version");
            apkUrl = apkObject.getString("apk_url");

            // Index 0 is the version and index 1 the download address; callers read them in that
            // order.
            result = new String[]{version, apkUrl};

            Log.d("tag", "doInBackground: VERSION TEST " + version + " APK DL LINK " + apkUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
