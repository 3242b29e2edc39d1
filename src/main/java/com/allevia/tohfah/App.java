/*
 * Runs once per process to switch on Crashlytics crash reporting and, when a network is up, fetch
 * a line-based settings list from a server into the default SharedPreferences. onCreate sets prefs
 * and then calls loadConfig, which starts ConfigLoader. Its background step reads every line over
 * HTTP, and its main-thread step splits each line on commas into the shared static configParts and
 * uses the first field as a key from 0 to 4 that picks which preference to write. Static
 * playerVisible is a process-wide flag with its own getters and setters.
 */
package com.allevia.tohfah;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import unnamed.StringDecoder;

public class App extends Application {

    /**
     * Never opened as written: loadConfig passes it through StringDecoder.decode, and the value
     * returned is the URL requested.
     */
    public final String serverUrl = "http://qurananowo.aHR0cHM6Ly9hZmdDgtqlhaWVsLmdpdGh1Yi5pby9xdXJhbi50eHQ=Dqquf.com:9704";
    public SharedPreferences prefs;

    /**
     * Holds the comma-separated fields of the config line being parsed; it is overwritten for each
     * line, so after loading it holds the last line's fields.
     */
    public static String[] configParts;
    public static boolean playerVisible = false;

    /**
     * getActiveNetworkInfo returns null when there is no default network; any exception, such as a
     * missing service, also yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isAvailable = connMgr.getActiveNetworkInfo() != null;
        } catch (Exception e) {
            isAvailable = false;
        }

        return isAvailable;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Called after super so the base context is attached before MultiDex loads the extra dex
        // files.
        MultiDex.install(this);
    }

    /**
     * The Integer is unboxed, so a null value throws; that throw, and a null prefs, is swallowed
     * here, and nothing is written. commit writes synchronously on the calling thread.
     */
    public final void saveInt(String key, Integer value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value.intValue());
            editor.commit();
        } catch (Exception e) {
        }
    }

    public final void saveString(String key, String value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public final void saveBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // firebase needed to run crashlytics
        FirebaseApp.initializeApp(getApplicationContext());
        // Enable tracking
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();

        // Our app
        try {
            // Returning here leaves prefs null and skips the fetch, so values saved on an earlier
            // run stay as they were.
            if (!isNetworkAvailable(this)) {
                return;
            }
            // Must be set before loadConfig, because onPostExecute writes through prefs.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            loadConfig();
        } catch (Exception e) {
        }
    }

    public static String[] getConfigParts() {
        return configParts;
    }

    /**
     * Returns the stored array so a caller can assign and use it in one expression.
     */
    public static String[] setConfigParts(String[] value) {
        configParts = value;
        return value;
    }

    /**
     * Static wrappers that only forward to the instance save methods of the given App.
     */
    public static void saveBooleanPref(App context, String name, boolean value) {
        context.saveBoolean(name, value);
    }

    public static void saveStringPref(App context, String name, String value) {
        context.saveString(name, value);
    }

    public static void saveIntPref(App context, String name, Integer value) {
        context.saveInt(name, value);
    }

    public static void clearPlayerVisible() {
        playerVisible = false;
    }

    public static void markPlayerVisible() {
        playerVisible = true;
    }

    public static boolean isPlayerVisible() {
        return playerVisible;
    }

    public final void loadConfig() {
        ConfigLoader configLoader = new ConfigLoader();
        // AsyncTask runs doInBackground off the main thread with this URL and then hands its list
        // to onPostExecute on the main thread.
        configLoader.execute(StringDecoder.decode(serverUrl));
    }

    /**
     * Inner, non-static class so onPostExecute can reach App.this to save preferences.
     */
    public class ConfigLoader extends AsyncTask<String, Integer, ArrayList<String>> {
        public ConfigLoader() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ArrayList<String> doInBackground(String... params) {
            // Any failure while fetching leaves the config unchanged
            try {
                HttpURLConnection urlConnection = null;
                BufferedReader reader = null;

                try {
                    URL url = new URL(params[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Only the read timeout is set, at 30 seconds; the connect timeout keeps its
                    // default.
                    urlConnection.setReadTimeout(30 * 1000);
                    urlConnection.connect();

                    ArrayList<String> result = new ArrayList<>();

                    // HttpURLConnection throws IOException here for error status codes, which ends
                    // in a null result.
                    InputStream inputStream = urlConnection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    // Every line is kept, blank ones included; the reader uses the platform
                    // default charset.
                    while ((line = reader.readLine()) != null) {
                        result.add(line);
                    }

                    return result;
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                } finally {
                    // This runs after return result as well, so the connection is released on
                    // success and failure alike.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached only after a MalformedURLException or IOException.
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(ArrayList<String> data) {
            super.onPostExecute(data);

            try {
                // A null list from a failed fetch throws here and is caught below, so nothing is
                // saved; an empty list saves nothing either.
                if (data.size() > 0) {
                    for (String line : data) {
                        //Parse the line and save prefs
                        setConfigParts(line.split(","));
                        int configKey;
                        try {
                            configKey = Integer.parseInt(getConfigParts()[0].replace("\ufeff","").trim());
                        } catch (NumberFormatException e) {
                            // A line without a numeric key is skipped
                            continue;
                        }

                        switch (configKey) {
                            // Each case has its own try, so a line without a second field throws
                            // ArrayIndexOutOfBounds and leaves only that preference unchanged.
                            // Boolean.valueOf is true only for "true" in any case, and the field
                            // is not trimmed, so "0, true" stores false.
                            case 0:
                                try{
                                    // Show congrat from splash screen
                                    saveBooleanPref(App.this, "use_splash_congrat", Boolean.valueOf(getConfigParts()[1]));
                                } catch (Exception e){
                                }
                                break;
                            // Text fields are stored untrimmed, and because the line is split on
                            // every comma, "1,a,b" stores only "a".
                            case 1:
                                try{
                                    // Congrat url to show when using online congrat from url
                                    saveStringPref(App.this, "splash_congrat_url", getConfigParts()[1]);
                                } catch (Exception e){
                                }
                                break;
                            // Like the key, the number is cleaned of a mark and spaces: "2, 10"
                            // stores 10. A value that is not a number leaves the preference as it
                            // was.
                            case 2:
                                try {
                                    // Timer for splash
                                    saveIntPref(App.this, "splash_timer", Integer.parseInt(getConfigParts()[1].replace("\ufeff","").trim()));
                                } catch (Exception e){
                                }
                                break;
                            // As with case 1, "3,Hello, world" stores only "Hello".
                            case 3:
                                try {
                                    // congrat message to show when using congrat from app
                                    saveStringPref(App.this, "congrat_message", getConfigParts()[1]);
                                } catch (Exception e){
                                }
                                break;
                            case 4:
                                try {
                                    // Timer for ads
                                    saveIntPref(App.this, "ads_timer", Integer.parseInt(getConfigParts()[1].replace("\ufeff","").trim()));
                                } catch (Exception e){
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }
}
