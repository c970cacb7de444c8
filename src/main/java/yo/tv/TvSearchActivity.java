package yo.tv;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.activity.BaseFragmentActivity;
import app.startup.Host;

import yo.app.R;

/**
 * Host activity for the TV location search ({@link TvSearchFragment}). It is started with the
 * location server's url and the language as extras and finishes with the picked location.
 */
public class TvSearchActivity extends BaseFragmentActivity {

    public TvSearchActivity() {
        super(Host.startupGate, R.id.search_fragment);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.tv_search_activity);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new TvSearchFragment();
    }
}
