/*
 * Answers search suggestion queries for locations by asking the location server over HTTP and
 * turning its JSON array into rows of a MatrixCursor with the standard suggestion columns. The
 * server URL and language are looked up on the first query and then kept in fields.
 * Non-ideographic text of two characters or fewer gets an empty cursor without a request. An
 * access lock, no connection, an HTTP failure, an I/O failure or unparsable JSON becomes one error
 * row, or an empty cursor when the authority contains ".tv". The insert, update and delete methods
 * change nothing and report no rows affected.
 */
package yo.host.ui.location.organizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import text.CharClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DebugFlags;

import app.resources2.IconIds;

import rs.lib.mp.RsError;

import app.download.ChangeNotifier;
import app.download.OkHttpUtil;

import v4.Logger;
import v4.AppContext;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Set together with serverUrl on the first query; a null serverUrl marks both as not yet
     * looked up.
     */
    private String language;
    private String serverUrl;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads in 4096-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("LocationSuggestionProvider.query()");
        // If the server lookup gives null, it is tried again on the next query, and this query
        // returns null below.
        if (this.serverUrl == null) {
            this.serverUrl = YoServer.getLocationServerUrl();
            this.language = i18n.Strings.languageOf(i18n.Strings.getCurrentLocale());
        }
        // Every row added later must give its seven values in exactly this column order.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data", "suggest_icon_1", "suggest_result_card_image", "suggest_content_type"});
        int cardImage = R.drawable.ic_yowindow_card;
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        // The literal segment "search_suggest_query" arrives when no text has been typed, so it
        // becomes empty text and then goes through the length check below.
        if ("search_suggest_query".equals(query)) {
            query = "";
        }
        // The TV search provider gets no error rows
        boolean isTv = uri.getAuthority().indexOf(".tv") != -1;
        JSONArray results = null;
        try {
            URLEncoder.encode(query, "utf-8");
            // A missing server URL yields null rather than an empty cursor.
            if (this.serverUrl == null) {
                Logger.warn("serverUrl is null");
                return null;
            } else if (!CharClass.INSTANCE.isIdeographic(query) && query.length() <= 2) {
                return matrixCursor;
            } else {
                // Asks for at most 20 results in "full_search" mode.
                String url = LocationServer.composeLocationSearchUrl(this.serverUrl, query, this.language, 20, "full_search");
                BufferedInputStream bufferedInputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                // Stays false when the access lock is set, so that case shows "Network not
                // available" in the error row.
                boolean isConnected = false;
                Exception error = null;
                try {
                    // Each later step runs only while error is still null, so the first failure
                    // found is the one reported.
                    if (ChangeNotifier.isEnabled()) {
                        RsError lockError = new RsError("internetAccessLocked", "No connection");
                        lockError.setKind("InternetAccessLock");
                        error = lockError;
                    }
                    if (error == null) {
                        isConnected = AppContext.getInstance().isConnected();
                        if (!isConnected) {
                            error = new RsError("noConnection", "No connection");
                        }
                    }
                    if (error == null) {
                        Logger.debug("LocationSuggestionProvider.query(): urlString=" + url);
                        // A new client is built on each query, with a 2-second connect timeout and
                        // 5-second read and write timeouts.
                        OkHttpClient client = OkHttpUtil.createClient(true).connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build();
                        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                        if (response == null) {
                            Logger.debug("LocationSuggestionProvider.query(): response null!");
                            error = new Exception("response null!");
                        } else {
                            Logger.debug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", new Object[]{Integer.valueOf(response.code()), Boolean.valueOf(response.isSuccessful())}));
                            if (!response.isSuccessful()) {
                                // For example a 404 records "Http error 404" and falls through to
                                // the generic network error row.
                                error = new RsError("httpError", "Http error " + response.code());
                                response.close();
                            } else {
                                // The whole body is read into memory before parsing.
                                bufferedInputStream = new BufferedInputStream(response.body().byteStream());
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                copy(bufferedInputStream, byteArrayOutputStream);
                                byte[] byteArray = byteArrayOutputStream.toByteArray();
                                Logger.debug(String.format("LocationSuggestionProvider.query(): response bytes read %d", new Object[]{Integer.valueOf(byteArray.length)}));
                                try {
                                    // A body that is not a JSON array, such as a JSON object, sets
                                    // error here and ends up as a network error row.
                                    results = new JSONArray(new String(byteArray, "UTF-8"));
                                } catch (Exception e) {
                                    error = e;
                                }
                            }
                        }
                    }
                    // Closes the streams on the normal path; the two catch blocks below repeat
                    // these same closes for their cases.
                    if (bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // Failures from execute() or while reading, such as a timeout, end here; with
                    // a connection present they show "Network error".
                    error = e;
                    if (bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                } catch (Throwable throwable) {
                    // Any other throwable still gets the streams closed, then leaves query
                    // uncaught.
                    if (bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    throw throwable;
                }
                if (error == null) {
                    // results is non-null here, because error stays null only when the JSON parse
                    // succeeded.
                    if (results.length() == 0) {
                        if (isTv) {
                            return matrixCursor;
                        }
                        // An empty result array gives one row with id "0", intent data "error",
                        // the error icon and the query quoted in its text.
                        matrixCursor.addRow(new Object[]{"0", i18n.Strings.format("Nothing was found for \"{0}\"", query), "", "error", Integer.valueOf(IconIds.error), Integer.valueOf(cardImage), "application/mime"});
                    } else {
                        int length = results.length();
                        for (int i = 0; i < length; i++) {
                            try {
                                JSONObject item = (JSONObject) results.get(i);
                                String geonameId = item.getString("geoname_id");
                                String name = item.getString("name");
                                if (DebugFlags.isDebug) {
                                    // Debug builds show the geoname id in quotes after the name.
                                    name = name + " \"" + geonameId + "\"";
                                }
                                String value = item.getString("value");
                                String subtitle = "";
                                // The subtitle is whatever follows the first ", " in value:
                                // "Paris, Ile-de-France, France" gives "Ile-de-France, France";
                                // with no comma it stays empty.
                                int indexOf = value.indexOf(", ");
                                if (indexOf != -1) {
                                    subtitle = value.substring(indexOf + 2);
                                }
                                // The row id is the geoname id, and the intent data is encoded
                                // from the whole JSON item.
                                matrixCursor.addRow(new Object[]{geonameId, name, subtitle, suggestion.IntentDataEncoder.encode(item), Integer.valueOf(IconIds.location), Integer.valueOf(cardImage), "application/mime"});
                            } catch (JSONException e) {
                                // A missing key in one item stops the loop and returns only the
                                // rows added before it.
                                Logger.error(e);
                                return matrixCursor;
                            }
                        }
                    }
                } else if (isTv) {
                    return matrixCursor;
                } else {
                    // The text depends on isConnected: "Network error" when connected, otherwise
                    // "Network not available".
                    matrixCursor.addRow(new Object[]{"0", isConnected ? i18n.Strings.get("Network error") : i18n.Strings.get("Network not available"), "", "error", Integer.valueOf(IconIds.error), Integer.valueOf(cardImage), "application/mime"});
                }
                return matrixCursor;
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name gives null instead of a cursor.
            Logger.error(e);
            return null;
        }
    }
}
