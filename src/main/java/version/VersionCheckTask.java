/*
 * Runs in the background only when the store says a check is due. It downloads the JSON
 * description, and a missing or non-200 response, bad JSON or any exception yields null. On the
 * main thread a non-null result is copied field by field into VersionStore and saved. A null
 * result skips the update entirely.
 */
package version;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.version.VersionStore;

/**
 * Fetches the published version description (JSON: version, minSdk, exclusions, suspended,
 * fallback, pending) when a check is due and stores it in the version record. A failed fetch
 * leaves the record as it was.
 */
@SuppressWarnings("deprecation")
public class VersionCheckTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Applies to both connecting and reading, in milliseconds: 10 seconds each.
     */
    private static final int TIMEOUT = 10000;

    @NonNull
    private final Context context;
    @NonNull
    private final VersionStore version;
    @NonNull
    private final String url;

    public VersionCheckTask(@NonNull Context context, @NonNull VersionStore version, @NonNull String url) {

        // Keeps the application context, so the task holds no reference to the screen that started
        // it.
        this.context = context.getApplicationContext();
        this.version = version;
        this.url = url;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        if (!version.isCheckDue()) {
            // Null makes onPostExecute return without touching the store.
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 leaves the stored record unchanged.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream inputStream = connection.getInputStream()) {
                final ByteArrayOutputStream content = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                // Reads until the stream reports no more bytes, collecting the whole body in
                // memory.
                while ((count = inputStream.read(buffer)) > 0) {
                    content.write(buffer, 0, count);
                }
                // Malformed JSON throws and is caught below, giving null.
                return new JSONObject(content.toString("UTF-8"));
            }
        } catch (Exception exception) {
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (result == null) {
            return;
        }

        // A missing version keeps the stored one, but a missing minSdk becomes "0".
        version.setVersion(result.optString("version", version.getVersion()));
        version.setMinSdk(result.optString("minSdk", "0"));
        // Missing arrays become empty lists, so they replace, and clear, whatever was stored
        // before.
        version.setExclusions(toList(result.optJSONArray("exclusions")));
        version.setSuspended(toList(result.optJSONArray("suspended")));
        version.setFallback(toList(result.optJSONArray("fallback")));
        version.setPending(toList(result.optJSONArray("pending")));
        // Persists the record only after all fields are set.
        version.save(context);
    }

    @NonNull
    private static List<String> toList(JSONArray array) {

        final List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns non-string elements into text; for example, the number 5 becomes
                // "5".
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
