/*
 * A location search screen built on leanback widgets. Text or voice queries of at least three
 * characters, or text that CharClass treats as a zip code, start a JSON download from the location
 * server, and jsonLoadListener turns the reply into SearchItem rows in resultsAdapter. Clicking a
 * location row resolves its LocationInfo, either from LocationInfoCollection or by pushing a
 * LocationInfoLoadFragment. The activity then finishes with the location id and name as a
 * RESULT_OK intent. Error and info rows share the adapter with location rows, and an error row
 * retries the failed download when clicked. A new search cancels the running download, and only
 * one info load may be in flight at a time.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.TaskEvent;

import app.core.DebugFlags;
import i18n.Strings;
import json.JsonHelper;
import text.CharClass;
import app.tv.search.LocationInfoLoadFragment;
import app.tv.search.LocationSearchAdapter;
import app.image.Checks;
import v4.Logger;

import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.server.LocationServer;
import yo.tv.patch.PatchedSearchFragment;

public class TvSearchFragment extends PatchedSearchFragment implements PatchedSearchFragment.ResultProvider {
    private static final boolean DEBUG = DebugFlags.isDebug;
    /**
     * Request code for the speech recognizer activity; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_SPEECH = 16;

    private ArrayObjectAdapter resultsAdapter;
    private final Handler handler = new Handler();
    /**
     * Read from the launching intent in onCreate, which throws if it is missing.
     */
    private String serverUrl;
    private String language;

    private int pageNumber = 1;
    /**
     * The query of the latest startSearch call; the load listener uses it to build the
     * nothing-found row.
     */
    private String query;
    /**
     * The current download. A successful finish clears it and detaches the listener, while an
     * error leaves both in place.
     */
    private JsonDownloadTask jsonLoader;
    /**
     * Taken from the failing TaskEvent; clicking the error row calls it.
     */
    private TaskEvent.RetryCallback retryCallback;
    private RsError error;
    /**
     * Non-null while an info load is in flight; resolveLocation throws rather than start a second
     * one.
     */
    private LocationInfoLoadFragment locationInfoFragment;
    private String pendingLocationId;
    /**
     * The clicked location's display name, written by resolveLocation before returnResult can run.
     */
    private String pendingName;

    private boolean voiceSearchActive = false;

    // Called when the location search request finishes
    private ObjectEventListener jsonLoadListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object objectEvent) {
            // The task is read from the jsonLoader field, not from the event, so the field must
            // still point at the finishing task.
            TaskEvent event = (TaskEvent) objectEvent;
            JsonDownloadTask task = jsonLoader;
            RsError error = task.getError();
            // Removes the Loading row that startSearch added, along with any earlier rows, before
            // anything new is shown.
            resultsAdapter.clear();
            if (error != null) {
                Logger.log("onLoadFinish(), error...\n" + error.getMessage());
                // The event is marked done and its retry callback kept, so the error row's click
                // handler can ask for the request again.
                event.markDone();
                // A single row replaces all results; its type "error" is what handleItemClick
                // checks to trigger a retry.
                SearchItem item = new SearchItem("error", Strings.get("Network error") + ". " + Strings.get("Click to try again."), null);
                Row first = new Row(item);
                resultsAdapter.add(first);
                retryCallback = event.getRetryCallback();
                TvSearchFragment.this.error = error;
                return;
            }
            // On success the listener detaches and jsonLoader is cleared before the cancellation
            // check, so a cancelled task is forgotten as well.
            task.onFinishSignal.remove(this);
            jsonLoader = null;
            if (task.isCancelled()) return;
            boolean isZip = CharClass.INSTANCE.isZipCode(query);

            JsonArray json = task.getJsonArray();
            if (json.size() == 0) {
                // The nothing-found row appears only for zip codes or queries longer than two
                // characters; an empty reply to a four-letter query shows that query quoted in the
                // message.
                if (isZip || query.length() > 2) {
                    SearchItem item = new SearchItem("info", Strings.format("Nothing was found for \"{0}\"", query), null);
                    Row row = new Row(item);
                    resultsAdapter.add(row);
                }
            }

            int length = json.size();

            for (int i = 0; i < length; i++) {
                JsonElement element = json.get(i);
                // Elements that are not JSON objects are skipped instead of failing the whole
                // result.
                JsonObject locationJson =  (element instanceof JsonObject) ? (JsonObject) element : null; ;
                if (locationJson == null) {
                    continue;
                }

                // Each location row keeps the whole location object as a JSON string in data; the
                // click handler parses it back to read geoname_id and name.
                String locationId = JsonUtils.getString(locationJson, "geoname_id");
                String name = JsonUtils.getString(locationJson, "value");
                String data = JsonUtils.toJsonString(locationJson);
                SearchItem item = new SearchItem(locationId, name, data);
                Row first = new Row(item);
                resultsAdapter.add(first);
            }
        }

    };
    private EventListener infoLoadListener = new EventListener() {
        @Override
        public void onEvent() {
            // Detaches itself and clears locationInfoFragment before using the result, so a later
            // resolveLocation can start a new load; a null info ends the flow with no result.
            locationInfoFragment.getPendingSignal().removeListener(this);
            String id = locationInfoFragment.getLocationId();
            LocationInfo info = locationInfoFragment.getLocationInfo();
            locationInfoFragment = null;
            if (info != null) {
                returnResult(id, info);
            }

        }
    };

    private boolean hasPermission(String permission) {
        final Activity activity = getActivity();
        // Asks the package manager about this app's own package name.
        return PackageManager.PERMISSION_GRANTED == activity.getPackageManager().checkPermission(permission,
                activity.getPackageName());
    }

    private void returnResult(String locationId, LocationInfo info) {
        // A null info stops here, and the activity keeps running.
        if (info == null) {
            Logger.warn("info is null, skipped");
            return;
        }
        // The id is normalized before it goes into the result.
        locationId = LocationId.normalizeId(locationId);
        Intent result = new Intent();
        result.putExtra("extraLocationId", locationId);
        // The name comes from pendingName, the picked item's name set by resolveLocation.
        result.putExtra("extraName", pendingName);
        // Finishing right after setResult hands extraLocationId and extraName back to the activity
        // that started this one.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void resolveLocation(String id, String name) {
        // A cached LocationInfo completes at once through returnResult; otherwise the result
        // arrives later through infoLoadListener.
        LocationInfo info = LocationInfoCollection.getOrNull(id);
        if (info != null) {
            pendingName = name;
            returnResult(id, info);
            return;
        }

        pendingLocationId = id;
        pendingName = name;
        // pendingLocationId and pendingName are already overwritten when this throws, so a second
        // request while a load is pending changes them before failing.
        if (locationInfoFragment != null) throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");

        LocationInfoLoadFragment f = new LocationInfoLoadFragment();
        locationInfoFragment = f;
        f.setLocationId(id);
        f.setLocationName(name);
        f.getPendingSignal().addListener(infoLoadListener);
        // The loader replaces the content of R.id.search_fragment and goes on the back stack, so
        // Back returns to the search screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.search_fragment,  f).addToBackStack(null).commit();
    }

    private void startSearch(String query) {
        this.query = query;
        // Cancels any running download so that only the newest query loads.
        if (jsonLoader != null) {
            jsonLoader.cancel();
        }

        String requestUrl = LocationServer.composeLocationSearchUrl(serverUrl, query, language, 100, "tv");

        // A Loading row stays in the list until the load listener clears the adapter.
        SearchItem item = new SearchItem("info", Strings.get("Loading") + "...", null);
        Row row = new Row(item);
        resultsAdapter.add(row);

        // The second argument is false; the task is started only after the listener is attached,
        // so its finish cannot be missed.
        jsonLoader = new JsonDownloadTask(requestUrl, false);
        jsonLoader.onFinishSignal.add(jsonLoadListener);
        jsonLoader.start();
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Results are cleared on every text change, even when the new text is too short to search.
        resultsAdapter.clear();
        // A query that is not a zip code needs at least three characters: length 2 is ignored and
        // leaves the list empty, length 3 starts a search.
        boolean ignore = !CharClass.INSTANCE.isZipCode(newQuery) && newQuery.length() < 3;
        if (ignore) {
            return false;
        }
        if (!TextUtils.isEmpty(newQuery)) {
            startSearch(newQuery);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Applies the same filter as onQueryTextChange and restarts the search, which cancels any
        // download already running for the same text.
        resultsAdapter.clear();
        boolean ignore = !CharClass.INSTANCE.isZipCode(query) && query.length() < 3;
        if (ignore) {
            return false;
        }
        if (!TextUtils.isEmpty(query)) {
            startSearch(query);
        }
        return true;
    }

    public void focusSearchBar() {
        // Requires the fragment's view to exist, since getView returns null before onCreateView or
        // after the view is destroyed.
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }

    private final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            handleItemClick(itemViewHolder, item, rowViewHolder, row);
        }

        public void handleItemClick(Presenter.ViewHolder itemViewHolder, Object item,
                                    RowPresenter.ViewHolder rowViewHolder, Row row) {
            SearchItem searchItem = (SearchItem) item;
            // Error rows retry the failed download and clear the list; info rows such as Loading
            // or nothing found ignore clicks.
            if (Checks.equal(searchItem.type, "error")) {
                retryCallback.onRetry(true, true);
                resultsAdapter.clear();
                return;
            } else if (Checks.equal(searchItem.type, "info")) {
                return;
            }
            // A parse failure is only logged, and obj stays null when it reaches
            // JsonHelper.getString.
            JSONObject obj = null;
            try {
                obj = new JSONObject(searchItem.data);
            } catch (JSONException e) {
                Logger.error(e);
            }
            // The id is taken from the stored JSON rather than from the row's type field.
            String locationId = LocationId.normalizeId(JsonHelper.getString(obj, "geoname_id"));
            String name = JsonHelper.getString(obj, "name");
            resolveLocation(locationId, name);
        }
    }

    public boolean hasVoiceResults() {
        return resultsAdapter.size() > 0 && voiceSearchActive;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_SPEECH) return;
        if (resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
            return;
        }

        // No speech, fall back to search entry via keyboard or remote.
        if (!hasVoiceResults()) {
            if (DEBUG) Log.v("SearchFragment", "Voice search canceled");
            // When no voice results are shown, focus moves to the speech orb so the user can try
            // again or move to the keyboard.
            getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title states the three-character minimum that the query handlers enforce.
        String title = Strings.get("Location Search") + ": " + Strings.get("Enter at least 3 characters");
        setTitle(title);
        Activity activity = getActivity();
        // The server URL and language both come from the launching intent; a missing URL throws at
        // once, while a missing language stays null and is passed on to the URL builder.
        serverUrl = activity.getIntent().getStringExtra("extraLocationServerUrl");
        if (serverUrl == null) {
            throw new RuntimeException("myServerUrl is null");
        }
        language = activity.getIntent().getStringExtra("extraLanguage");
        // The adapter must exist before setSearchResultProvider, because getRowsAdapter returns
        // this field.
        resultsAdapter = new ArrayObjectAdapter(new LocationSearchAdapter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemClickListener());
        if (DEBUG) Log.d("SearchFragment", "User is initiating a search. Do we have RECORD_AUDIO permission? "
                + hasPermission(Manifest.permission.RECORD_AUDIO));
        // Without RECORD_AUDIO, speech goes to an external recognizer activity through
        // startActivityForResult, and its answer comes back in onActivityResult under
        // REQUEST_SPEECH.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            if (DEBUG) Log.d("SearchFragment", "Does not have RECORD_AUDIO, using SpeechRecognitionCallback");
            // SpeechRecognitionCallback is not required and if not provided recognition will be
            // handled using internal speech recognizer, in which case you must have RECORD_AUDIO
            // permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        // With no recognizer activity installed, the error is only logged and
                        // voice search does nothing.
                        Log.e("SearchFragment", "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        } else {
            if (DEBUG) Log.d("SearchFragment", "We DO have RECORD_AUDIO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView builds the view; afterwards the text editor inside the
        // search bar is focused explicitly.
        autoStartRecognition = false;
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View searchBar = root.findViewById(R.id.lb_search_bar);
        View searchTextEditor = searchBar.findViewById(R.id.lb_search_text_editor);
        searchTextEditor.requestFocus();
        return root;
    }

    @Override
    public void onPause() {
        // Drops pending handler work and cancels any download before pausing, so no load is left
        // running while paused.
        handler.removeCallbacksAndMessages(null);
        if (jsonLoader != null) {
            jsonLoader.cancel();
        }
        super.onPause();
    }

    @Override
    public ObjectAdapter getRowsAdapter() {
        return resultsAdapter;
    }

    /**
     * A header item that carries a row kind and payload: type is "error", "info" or a location id,
     * and data holds the location JSON for location rows and null otherwise.
     */
    private static class SearchItem extends HeaderItem {

        public String data;
        public String type;
        public String displayName;

        public SearchItem(String type, String displayName, String data) {
            super(displayName);
            this.displayName = displayName;
            this.type = type;
            this.data = data;
        }

        @Override
        public String toString() {
            // Returns the display name instead of the HeaderItem default.
            return displayName;
        }
    }

}
