/*
 * Preview screen whose constructor sets its mode to preview.
 */
package mirivo;

public class EditorPreviewFragment extends AbstractPreviewFragment {
    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(Mode.MODE_PREVIEW);
    }
}
