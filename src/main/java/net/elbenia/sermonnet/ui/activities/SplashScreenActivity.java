/*
 * Runs once at launch. It initialises the Cast shared context, bumps a launch counter in
 * preferences, optionally fetches custom studio info, and starts the player service. It then opens
 * MainActivity and finishes itself. The studio fetch is not awaited, so MainActivity can start
 * before its response arrives. loadStudioInfo sends the request on a background thread and handles
 * the reply on the main thread.
 */
package net.elbenia.sermonnet.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.exo_service.impl.ExoPlayerService;
import net.elbenia.sermonnet.model.Studio;
import net.elbenia.sermonnet.ui.BaseActivity;

import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetching the shared instance initialises the Cast framework on first use, and the
        // returned context is not kept.
        CastContext.getSharedInstance(this);
        SharedPreferences sp = this.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        // A missing counter reads as 0, so the first launch stores 1; apply writes it
        // asynchronously.
        int launchCount = sp.getInt("COUNT_OF_APP_RUNS", 0) + 1;
        sp.edit().putInt("COUNT_OF_APP_RUNS", launchCount).apply();
        if(MainActivity.isCustomStudio()) {
            // Studio info is fetched only when no studio is known for the build's custom id.
            if(Studio.fromId(BuildConfig.CUSTOM_STUDIO_ID) == null)
                loadStudioInfo(BuildConfig.CUSTOM_STUDIO_ID);
        }
        Intent intent = new Intent(this, MainActivity.class);
        startService(new Intent(this, ExoPlayerService.class));
        startActivity(intent);
        finish();
    }

    public static void loadStudioInfo(final long studioId) {
        new AsyncTask<Void, Void, API.ServerResponse>() {
            @Override
            protected API.ServerResponse doInBackground(Void... voids) {
                // Parameters form a flat list alternating name and value, for example ["studioId",
                // "42"] for id 42.
                List<String>  nameValuePares = new ArrayList<>();
                nameValuePares.add("studioId");
                nameValuePares.add(String.valueOf(studioId));
                return API.execute(API.HttpMethod.GET, API.Query.STUDIO_INFO.format(), nameValuePares.toArray(new String[nameValuePares.size()]));
            }

            @Override
            protected void onPostExecute(API.ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);
                // Any exception, such as one from a null response, is logged and swallowed.
                try {
                    if(serverResponse.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONObject studioObject = serverResponse.getJson().getJSONObject("result");
                            // The constructed Studio is not kept by this code.
                            new Studio(studioObject);
                        } catch (Exception ex) {
                            Log.e("Sermon", "Alert, studio search error!", ex);
                        }

                    } else {
                        // Failed requests are logged at debug level and otherwise ignored.
                        Log.d("Sermon", "Error string: " + serverResponse.getError());
                    }

                } catch (Exception ex) {
                    Log.e("Sermon", "ALERT! ALERT! Exception!" + ex.getMessage());
                }
            }
        }.execute();
    }
}
