package yo.tv.patch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

import java.lang.reflect.Field;

/**
 * The leanback search screen with two changes its subclasses need: the results come from a
 * {@link ResultProvider} that names its adapter getRowsAdapter(), and the voice recognition that
 * the screen starts by itself on opening can be switched off with {@link #autoStartRecognition}
 * (set it before onCreateView).
 */
public class PatchedSearchFragment extends SearchSupportFragment {

    public interface ResultProvider {
        ObjectAdapter getRowsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    /** Whether the screen starts listening for speech by itself once it is shown. */
    protected boolean autoStartRecognition = true;

    public void setSearchResultProvider(final ResultProvider provider) {
        setSearchResultProvider(new SearchResultProvider() {
            @Override
            public ObjectAdapter getResultsAdapter() {
                return provider.getRowsAdapter();
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                return provider.onQueryTextChange(newQuery);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return provider.onQueryTextSubmit(query);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applyAutoStartRecognition();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** The leanback fragment keeps this switch to itself, so it is set on its own field. */
    private void applyAutoStartRecognition() {
        try {
            Field field = SearchSupportFragment.class.getDeclaredField("mAutoStartRecognition");
            field.setAccessible(true);
            field.setBoolean(this, autoStartRecognition);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("SearchSupportFragment has no auto start switch", e);
        }
    }
}
