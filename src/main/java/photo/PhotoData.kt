/*
 * PhotoData holds one landscape photo's state as it passes between Android components: UI flags,
 * decode settings (sample size, scale, orientation, mirroring), in-memory bitmaps and bytes, and a
 * LandscapeInfo. An instance is built in one of four ways: as a new photo from a Uri, from another
 * PhotoData, by copying, or from a Parcel. Each of these, and copyFrom, ends in checkValid.
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order.
 * Bitmaps and byte arrays never go into the parcel; a source photo is nested inside a Bundle.
 */
package photo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.core.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Locale

class PhotoData() : Parcelable {
    private var selected = false
    @JvmField
    var sampleSize = 0
    @JvmField
    var scale = 0
    @JvmField
    var orientation = 0
    @JvmField
    var mirrored = false
    /**
     * The photo's own size in pixels as read from its bounds, before sampling and rotation.
     */
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    /**
     * The photo file's bytes once read, kept in memory only (not parcelled), like the bitmaps.
     */
    @Transient
    @JvmField
    var photoBytes: ByteArray? = null
    /**
     * Kept as text so it can be parcelled directly; the uri getter parses it on each access, and
     * the Parcel constructor also uses it to build a landscape id.
     */
    private var uriString: String? = null
    private var sizeKnown = true
    private var placeholder = false
    @Transient
    @JvmField
    var photo: Bitmap? = null
    @Transient
    @JvmField
    var mask: Bitmap? = null
    @Transient
    private var thumbnail: Bitmap? = null
    /**
     * Unlike the bitmaps, copyFrom overwrites this unconditionally, so a null in the source clears
     * it; it is not written to the parcel.
     */
    var maskBytes: ByteArray? = null
    var sourceUri: Uri? = null
        private set
    @JvmField
    var sourcePhoto: PhotoData? = null
    @JvmField
    var landscapeInfo: LandscapeInfo? = null
    private var expanded = false
    private var enabled = true
    private var visible = true
    private var cached = false

    /**
     * Bitmaps and maskBytes are shared by reference, so recycling them through one copy also
     * affects the other. enabled, sizeKnown and expanded are not copied and keep their defaults
     * (true, true, false).
     */
    constructor(other: PhotoData?) : this() {
        requireNotNull(other) { "Can't call copy constructor on null reference!" }
        selected = other.selected
        uriString = other.uriString
        placeholder = other.placeholder
        sampleSize = other.sampleSize
        orientation = other.orientation
        scale = other.scale
        mask = other.mask
        photo = other.photo
        maskBytes = other.maskBytes
        landscapeInfo = other.landscapeInfo
        thumbnail = other.thumbnail
        sourceUri = other.sourceUri
        cached = other.cached
        visible = other.visible
        mirrored = other.mirrored
        sourcePhoto = other.sourcePhoto
        checkValid()
    }

    /**
     * Only a non-null uri passes checkValid in debug builds, since it is what makes the instance
     * count as new.
     */
    constructor(info: LandscapeInfo?, uri: Uri?) : this() {
        landscapeInfo = info
        sourceUri = uri
        checkValid()
    }

    constructor(info: LandscapeInfo?, source: PhotoData?) : this() {
        landscapeInfo = info
        sourcePhoto = source
        checkValid()
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change on one side must be
     * mirrored on the other.
     */
    constructor(source: Parcel) : this() {
        val linfo: LandscapeInfo
        selected = (source.readInt() == 1)
        enabled = (source.readInt() == 1)
        sizeKnown = (source.readInt() == 1)
        visible = (source.readInt() == 1)
        sampleSize = source.readInt()
        orientation = source.readInt()
        scale = source.readInt()
        placeholder = (source.readInt() == 1)
        uriString = source.readString()
        val path = source.readString()
        val manifest = source.readString()
        if (manifest != null) {
            var id: String? = "#temp"
            if (path != null) {
                id = "file://$path"
            } else if (uriString != null) {
                id = uriString
            }
            linfo = LandscapeInfo(checkNotNull(id))
            val m = LandscapeManifest()
            m.deserialize(manifest)
            linfo.setManifest(m)
            // A local path is attached only for photos without a document uri, which keeps
            // uri-based entries from looking file-backed.
            if (uriString == null) {
                linfo.localPath = path
            }
            landscapeInfo = linfo
        }
        sourceUri = source.readParcelable(PhotoData::class.java.classLoader)
        expanded = (source.readInt() == 1)
        mirrored = (source.readInt() == 1)
        val bundle = source.readBundle(PhotoData::class.java.classLoader)
        // The nested source photo is parcelled recursively through the Bundle under this key.
        if (bundle != null && bundle.containsKey("sourceLandscape")) {
            sourcePhoto = bundle.getParcelable<PhotoData>("sourceLandscape")
        }
        checkValid()
    }

    /**
     * Debug builds only. The check passes when landscapeInfo is set and the photo has a source, is
     * a placeholder or has a local path; a placeholder from create() passes, for example. Anything
     * else throws.
     */
    private fun checkValid() {
        if (!DebugFlags.isDebug) {
            return
        }

        val isNew = (sourceUri != null) || (sourcePhoto != null )
        val hasInfo = landscapeInfo != null
        if (hasInfo && (isNew || placeholder || (landscapeInfo?.localPath != null))) {
            return
        }
        throw RuntimeException(
            "PhotoData instance is invalid: "
                + String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasInfo, landscapeInfo?.localPath)
        )
    }

    /**
     * Works as a merge: zero numbers and null info, bitmaps or sourceUri in src leave this
     * instance's values in place. Flags, uriString, maskBytes and sourcePhoto are always
     * overwritten, while expanded and mirrored are never touched.
     */
    fun copyFrom(src: PhotoData) {
        selected = src.selected
        enabled = src.enabled
        sizeKnown = src.sizeKnown
        visible = src.visible
        if (src.sampleSize != 0) {
            sampleSize = src.sampleSize
        }

        if (src.scale != 0) {
            scale = src.scale
        }

        if (src.orientation != 0) {
            orientation = src.orientation
        }
        placeholder = src.placeholder
        uriString = src.uriString
        if (src.landscapeInfo != null) landscapeInfo = src.landscapeInfo
        if (src.photo != null) photo = src.photo
        maskBytes = src.maskBytes
        if (src.mask != null) mask = src.mask
        if (src.thumbnail != null) thumbnail = src.thumbnail
        if (src.sourceUri != null) sourceUri = src.sourceUri
        sourcePhoto = src.sourcePhoto
        checkValid()
    }

    val uri: Uri?
        get() = uriString?.let { Uri.parse(it) }
    /**
     * A source photo's landscape id takes priority over this instance's own id.
     */
    val landscapeId: String?
        get() {
            sourcePhoto?.landscapeInfo?.id?.let { return it }
            return landscapeInfo?.id
        }

    override fun describeContents(): Int {
        return 0
    }

    fun getSizeKnown(): Boolean {
        return sizeKnown
    }

    fun getPlaceholder(): Boolean {
        return placeholder
    }

    fun getSelected(): Boolean {
        return selected
    }

    fun getExpanded(): Boolean {
        return expanded
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    fun getVisible(): Boolean {
        return visible
    }

    fun hasSource(): Boolean {
        return sourceUri != null || sourcePhoto != null
    }

    /**
     * A missing bitmap counts as recycled, so an instance with neither photo nor mask reports
     * true; the thumbnail is not considered.
     */
    val isRecycled: Boolean
        get() = (mask?.isRecycled ?: true)
                && (photo?.isRecycled ?: true)

    /**
     * Recycles down the whole sourcePhoto chain, but leaves thumbnails alone.
     */
    fun recycleAll() {
        recyclePhoto()
        recycleMask()
        sourcePhoto?.recycleAll()
    }

    fun recycleMask() {
        if (mask != null) {
            mask!!.recycle()
            mask = null
        }
    }

    fun recyclePhoto() {
        photo?.recycle()
        photo = null
    }

    fun setSizeKnown(value: Boolean) {
        sizeKnown = value
    }

    fun setPlaceholder(value: Boolean) {
        placeholder = value
    }

    fun setUri(documentUri: Uri) {
        uriString = documentUri.toString()
    }

    override fun toString(): String {
        // Any missing link in the chain gives wantSky false.
        val wantSky = landscapeInfo?.getDefaultView()?.manifest?.wantSky ?: false
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%b, mask=%s]",
                super.toString(),
                sourceUri,
                0,
                landscapeInfo != null,
                sampleSize,
                hasSource(),
                wantSky,
                photo,
                mask)
    }

    fun setSelected(value: Boolean) {
        selected = value
    }

    fun setExpanded(value: Boolean) {
        expanded = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * The string fields may be null. Without a manifest, the reader does not restore landscapeInfo
     * at all. The bundle is always written, even when empty, so the reader's position stays
     * aligned.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (selected) 1 else 0)
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(if (sizeKnown) 1 else 0)
        dest.writeInt(if (visible) 1 else 0)
        dest.writeInt(sampleSize)
        dest.writeInt(orientation)
        dest.writeInt(scale)
        dest.writeInt(if (placeholder) 1 else 0)
        dest.writeString(uriString)
        dest.writeString(landscapeInfo?.localPath)
        dest.writeString(landscapeInfo?.manifest?.serializeToString())
        dest.writeParcelable(sourceUri, 0)
        dest.writeInt(if (expanded) 1 else 0)
        dest.writeInt(if (mirrored) 1 else 0)
        val bundle = Bundle()
        if (sourcePhoto != null) {
            bundle.putParcelable("sourceLandscape", sourcePhoto)
        }
        dest.writeBundle(bundle)
    }

    class PhotoDataCreator : Parcelable.Creator<PhotoData> {
        /**
         * Makes a placeholder whose uri is parsed from the landscape's id; checkValid is not run
         * here.
         */
        fun fromLandscapeInfo(landscapeInfo: LandscapeInfo): PhotoData {
            val photoData = PhotoData()
            photoData.landscapeInfo = landscapeInfo
            photoData.setPlaceholder(true)
            val uri = Uri.parse(landscapeInfo.id)
            photoData.setUri(uri)
            return photoData
        }

        override fun createFromParcel(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    companion object {
        @JvmField
        val CREATOR: PhotoDataCreator = PhotoDataCreator()
        @JvmStatic
        fun create(info: LandscapeInfo): PhotoData {
            return CREATOR.fromLandscapeInfo(info)
        }

    }
}
