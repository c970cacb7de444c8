/*
 * Editor step that lets the user turn the landscape photo by 90 degrees and previews the result.
 * Each rotation replaces the landscape manifest with a rotated copy and redraws the preview, which
 * caches a rotated bitmap owned by this fragment and recycles it when it is replaced or the view
 * is destroyed. Back, Next and menu actions choose between moving to the rotate step, finishing
 * with a result, showing a discard dialog or cancelling the edit, based on the data-updated flag
 * and hasChanges.
 */
package mirivo

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.valdero.EditStep
import photo.PhotoData
import i18n.Strings
import yo.app.R

class RotateFragment : BaseEditorFragment("RotateFragment") {
    /**
     * Rotated copy created by this fragment; never recycled while it is the photo itself.
     */
    private var rotatedBitmap: Bitmap? = null
    /**
     * Read by onNavigateAway, together with isDataUpdated, to choose between finishing and
     * cancelling the edit.
     */
    private var hasChanges = false
    /**
     * Stays -1 until onCreate stores the real orientation, so the first configuration change is
     * compared against a real value.
     */
    private var orientation = -1
    private val imageView: ImageView?
        get() = view?.findViewById(R.id.image)

    private fun confirmExit() {
        finishWithResult(true)
        hasChanges = true
    }

    private fun onRotateLeftClick(v: View) {
        rotateManifest(0)
    }

    private fun onRotateRightClick(v: View) {
        rotateManifest(1)
    }

    private fun onNextClick(v: View) {
        // Does nothing while no photo data is available.
        val photoData = photoData ?: return
        if (photoData.hasSource()) {
            goToRotateStep()
        } else {
            confirmExit()
        }
    }

    private fun goToRotateStep() {
        val controller = valdeRoActivity
        controller.goToStep(EditStep.ROTATE)
    }


    private fun onOrientationChanged() {
    }


    /**
     * Type 0 gives -90 degrees, 1 gives 90, and any other value gives 0. The manifest is copied,
     * rotated, and has its horizon level and display-mode parameters reset before it replaces the
     * stored one, and then the preview is redrawn.
     */
    private fun rotateManifest(type: Int) {
        var rot = 0
        when (type) {
            0 -> rot = -90
            1 -> rot = 90
        }
        val manifest = landscapeInfo.manifest.copy()
        var view = manifest.defaultView
        view.rotate(rot)
        view.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        landscapeInfo.setManifest(manifest)
        updatePreviewImage()
    }

    private fun exitIfPossible(): Boolean {
        // Returns false while data is not updated or progress is showing, leaving the caller to
        // choose another action.
        if (!isDataUpdated || isShowingProgress) return false
        finishWithResult(true)
        return true
    }

    private fun showDiscardDialog() {
        val activity = requireActivity()
        val b = AlertDialog.Builder(activity)
        b.setTitle(Strings.localize("Warning"))
        b.setMessage(Strings.localize("Your changes will be lost"))
        b.setPositiveButton("OK") { dialog, which -> onDiscardConfirmed(dialog, which) }
        b.setNegativeButton(Strings.localize("Cancel")) { dialog, which -> onDiscardCancelled(dialog, which) }
        // The dialog can't be dismissed by back or an outside tap, so OK or Cancel must be chosen.
        b.setCancelable(false)
        val dialog = b.create()
        dialog.show()
    }

    private fun onDiscardConfirmed(di: DialogInterface, i: Int) {
        // If exiting with a result is not possible, the edit is cancelled instead.
        if (!exitIfPossible()) {
            valdeRoActivity.cancelEdit()
        }
    }

    private fun onDiscardCancelled(di: DialogInterface, i: Int) {}


    private fun updatePreviewImage() {
        val landscapeInfo = landscapeInfo
        val manifest = landscapeInfo.manifest
        val view = manifest.defaultView
        // Returns before the view exists.
        val imageView = imageView ?: return
        val photoData = photoData
        // A missing photo throws IllegalStateException here.
        var photoBitmap = checkNotNull(photoData.photo)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val angle = view.rotation
        var m = Matrix()
        val oldBitmap = rotatedBitmap
        // The previous rotated bitmap is freed unless it is the photo itself.
        if (oldBitmap != null && oldBitmap != photoBitmap) {
            oldBitmap.recycle()
        }
        rotatedBitmap = null
        if (0 != angle) {
            var matrix = Matrix()
            matrix.setRotate(angle.toFloat())
            // A 90-degree turn swaps width and height, so the fit below measures the rotated
            // bitmap.
            val rotatedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.width, photoBitmap.height, matrix, false)
            this.rotatedBitmap = rotatedBitmap
            imageView.setImageBitmap(rotatedBitmap)
            photoBitmap = rotatedBitmap
        } else {
            imageView.setImageBitmap(photoBitmap)
        }
        val w = photoBitmap.width
        val h = photoBitmap.height
        var scale = imageView.width / w.toFloat()
        val top = (imageView.height - h * scale) / 2
        var xTranslate = 0f
        var yTranslate = top.toFloat()
        // By default the image fits the view's width and is centred vertically; a portrait image
        // or a wide view switches to fitting the height. For example, a 500x1000 image in a
        // 1000x800 view gets scale 0.8 and a left offset of (1000 - 400) / 2 = 300.
        if (h > w || (imageView.width > imageView.height)) {
            scale = imageView.height / h.toFloat()
            val left = (imageView.width - w * scale) / 2
            xTranslate = left.toFloat()
            yTranslate = 0f
        }
        m.setScale(scale, scale)
        m.postTranslate(xTranslate, yTranslate)
        imageView.imageMatrix = m
    }

    override fun getTitle(): String {
        return Strings.localize("New landscape")
    }

    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }
        // A camera photo with a source gets a discard warning rather than an immediate exit.
        if (photoData.hasSource() && requireArguments().getBoolean("extra_is_camera_photo", false)) {
            showDiscardDialog()
            return true
        }
        return exitIfPossible()
    }

    override fun onNavigateAway() {
        // With no updated data and no confirmed exit, the edit is cancelled; otherwise it is
        // finished.
        if (!isDataUpdated && !hasChanges) {
            valdeRoActivity.cancelEdit()
        } else {
            valdeRoActivity.finishEdit()
        }
        super.onNavigateAway()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        // The preview can only be drawn once photo data exists, so it is redrawn here before the
        // base class handles the load.
        updatePreviewImage()
        super.onPhotoDataLoaded(photoData)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        // The hook runs only when the orientation value actually differs.
        if (orientation != this.orientation) {
            this.orientation = orientation
            onOrientationChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Options-menu participation is requested before the base class creates the fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.rotate_fragment, container, false)
        var b = view.findViewById<View>(R.id.rotate_left)
        b.setOnClickListener { v -> onRotateLeftClick(v) }
        b = view.findViewById(R.id.rotate_right)
        b.setOnClickListener { v -> onRotateRightClick(v) }
        val button = view.findViewById<Button>(R.id.button)
        button.setOnClickListener { v: View -> onNextClick(v) }
        button.text = Strings.localize("Next")
        return view
    }

    override fun onDestroyView() {
        // Freed before the base class tears down the view, unless the cached bitmap is the photo
        // itself.
        if (rotatedBitmap != null && rotatedBitmap != photoData.photo) {
            rotatedBitmap!!.recycle()
        }
        rotatedBitmap = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            goToRotateStep()
            return true
        } else if (item.itemId == yo.app.R.id.view01) {
            confirmExit()
            return true
        }
        return false
    }

    override fun isSkipAllowed(): Boolean = false

    companion object {
    }
}
