package dataholder;

import photo.PhotoData;

/**
 * What the photo editor's host activity gives its fragments: the photo being edited, and a
 * request for it (loading it first where needed).
 */
public interface SkyEraserDataHolder {
    /** Receives the requested photo; null when it could not be had. */
    interface PhotoCallback {
        void onPhoto(PhotoData photo);
    }

    /** The photo being edited, or null before one is loaded. */
    PhotoData getPhotoData();

    /**
     * Asks for the photo; the callback is called once it is ready. options are the fragment's
     * request flags; requiresLandscape asks for the photo with its landscape loaded.
     */
    void requestPhoto(int options, boolean requiresLandscape, PhotoCallback callback);
}
