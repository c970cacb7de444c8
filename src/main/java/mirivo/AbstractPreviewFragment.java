package mirivo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.log2.AppLogger;
import yo.app.R;
import yo.valdero.ui.view.PreviewPhotoView;

/**
 * Shows the edited photo in a preview view over the editor's steps. The editor hands it the
 * rotated photo before it is added (setPreviewBitmap), or again once the photo is loaded after a
 * restore (onPreviewReady).
 */
public abstract class AbstractPreviewFragment extends Fragment {
    public enum Mode { MODE_PREVIEW }

    protected final String logTag;
    private Mode mode = Mode.MODE_PREVIEW;
    private Bitmap previewBitmap;

    public AbstractPreviewFragment(String logTag) {
        this.logTag = logTag;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    public void onPreviewReady(Bitmap bitmap) {
        previewBitmap = bitmap;
        showPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mode = Mode.values()[args.getInt("preview_mode", mode.ordinal())];
        }
        AppLogger.logInfo(logTag, "onCreateView: mode=%s", mode);
        return inflater.inflate(R.layout.preview_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPreview();
    }

    public PreviewPhotoView getPreviewView() {
        return requireView().findViewById(R.id.preview);
    }

    private void showPreview() {
        // Without a view or a photo yet, the photo is shown once both are there.
        if (getView() == null || previewBitmap == null) return;
        getPreviewView().setPhoto(previewBitmap);
    }
}
