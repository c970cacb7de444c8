package yo.valdero.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.author.AuthorLandscapeViewModel
import app.core.Log2
import app.photo.load.PhotoAndMaskLoadTask
import app.valdero.EditStep
import app.valdero.fromId
import dataholder.SkyEraserDataHolder
import mirivo.BaseEditorFragment
import mirivo.BooleanStore
import mirivo.EditorFragment
import mirivo.RotateFragment
import navigation.EditorNavigator
import photo.PhotoData
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.ui.view.ProgressView

/**
 * The photo landscape editor's host. It opens on a new photo (ACTION_OPEN_NEW_PHOTO, the photo's
 * URI as data) or on a landscape (its id as data, or the landscapeId extra), shows the steps in
 * EditorNavigator.CONTAINER_ID (rotate, then the sky editor, which adds its preview on top), and
 * gives back RESULT_OK with the extras ValdeRoLauncher.result reads.
 */
class ValdeRoActivity : AppCompatActivity(), BooleanStore, SkyEraserDataHolder {
    @JvmField
    var reportAnalytics = true

    /** The photo the steps edit, once loaded. */
    @JvmField
    var currentPhoto: PhotoData? = null

    lateinit var progressView: ProgressView
        private set
    private lateinit var viewModel: AuthorLandscapeViewModel
    private var flags = Bundle()
    private val pendingCallbacks = ArrayList<SkyEraserDataHolder.PhotoCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_main)
        progressView = findViewById(R.id.progress_view)
        viewModel = ViewModelProvider(this).get(AuthorLandscapeViewModel::class.java)
        viewModel.screenSignal.observe { step -> if (step != null) showStep(step) }
        savedInstanceState?.getBundle(EXTRA_FLAGS)?.let { flags = it }
        if (savedInstanceState == null) open(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(EXTRA_FLAGS, flags)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The sky editor's "open photo" asks for another photo to start over with.
        if (intent.action == ACTION_OPEN_ANY) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_OPEN_PHOTO)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_OPEN_PHOTO && resultCode == RESULT_OK && uri != null) {
            open(Intent(ACTION_OPEN_NEW_PHOTO, uri))
        }
    }

    private fun open(intent: Intent) {
        viewModel.setParams(intent.extras ?: Bundle())
        val data = intent.data
        if (intent.action == ACTION_OPEN_NEW_PHOTO && data != null) {
            // A new photo landscape: it gets its name and file when it is saved.
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            val info = LandscapeInfo(data.toString())
            info.setManifest(manifest)
            setLandscape(PhotoData(info, data))
            showStep(EditStep.ROTATE)
            return
        }
        val landscapeId = intent.getStringExtra(EXTRA_LANDSCAPE_ID) ?: data?.toString()
        val info = landscapeId?.let { LandscapeInfoCollection.getOrNull(it) }
        if (info == null) {
            Log2.error(TAG, "no landscape to edit: $landscapeId")
            cancelEdit()
            return
        }
        setLandscape(PhotoData.create(info))
        // The outline and properties steps have no screen of their own: they open the sky editor.
        val step = fromId(intent.getStringExtra(EXTRA_SCREEN) ?: EditStep.SKY_EDITOR.getId())
        showStep(if (step == EditStep.ROTATE) step else EditStep.SKY_EDITOR)
    }

    private fun setLandscape(photo: PhotoData) {
        viewModel.landscape = photo
        currentPhoto = photo
        flags = Bundle()
    }

    private fun showStep(step: EditStep) {
        Log2.info(TAG, "showStep: ${step.getId()}")
        val fragment: Fragment = if (step == EditStep.ROTATE) RotateFragment() else EditorFragment()
        val args = Bundle(intent.extras ?: Bundle())
        args.putBoolean("arg_finish_on_exit", true)
        fragment.arguments = args
        val fm = supportFragmentManager
        EditorNavigator.clearStack(fm)
        val transaction = fm.beginTransaction().replace(EditorNavigator.CONTAINER_ID, fragment)
        // Back from a later step goes back to the one before.
        if (fm.findFragmentById(EditorNavigator.CONTAINER_ID) != null) transaction.addToBackStack(step.getId())
        transaction.commit()
    }

    fun getCurrentFragment(): Fragment? = supportFragmentManager.findFragmentById(EditorNavigator.CONTAINER_ID)

    // SkyEraserDataHolder

    override fun getPhotoData(): PhotoData? = viewModel.landscape

    override fun requestPhoto(options: Int, requiresLandscape: Boolean, callback: SkyEraserDataHolder.PhotoCallback) {
        val photo = viewModel.landscape
        if (photo == null || (photo.photo != null && !photo.isRecycled)) {
            callback.onPhoto(photo)
            return
        }
        pendingCallbacks.add(callback)
        // One load serves every step that asks while it runs.
        if (viewModel.isLoadingLandscape) return
        viewModel.onLandscapeLoaded = { loaded ->
            currentPhoto = loaded
            val callbacks = ArrayList(pendingCallbacks)
            pendingCallbacks.clear()
            callbacks.forEach { it.onPhoto(loaded) }
        }
        val maskMode = if (requiresLandscape) PhotoAndMaskLoadTask.MASK_SKY else PhotoAndMaskLoadTask.MASK_NONE
        viewModel.loadLandscape(maskMode, true)
    }

    // BooleanStore: the flags the steps set while saving

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = flags.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        flags.putBoolean(key, value)
    }

    // What the steps ask of their host

    fun goToStep(step: EditStep) {
        viewModel.onForwardClick(step)
    }

    /** The step after [step]; after the sky editor none has a screen, so the landscape is saved and the editor closes. */
    fun navigateTo(step: EditStep) {
        if (step == EditStep.SKY_EDITOR) {
            (getCurrentFragment() as BaseEditorFragment).finishWithResult(true)
        } else {
            goToStep(step)
        }
    }

    fun showEditor() {
        invalidateOptionsMenu()
    }

    /** Goes back from an auto-masked landscape's copy to the landscape itself. */
    fun clearAutoMask() {
        viewModel.revertToSource()
        currentPhoto = viewModel.landscape
    }

    /** The sky editor is left without its changes. */
    fun finishEditing() {
        setResult(RESULT_CANCELED)
    }

    fun cancelEdit() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /** Closes the editor with what was saved; a new landscape is added to the landscape infos first. */
    fun finishEdit() {
        val data = Intent()
        val photo = viewModel.landscape
        val info = photo?.landscapeInfo
        if (flags.getBoolean("param_landscape_updated", false) && info != null) {
            val isNew = flags.getBoolean("param_new_landscape", false)
            val path = info.localPath
            val landscapeId = if (isNew && path != null) "file://$path" else photo.landscapeId
            if (isNew && path != null && LandscapeInfoCollection.getOrNull(landscapeId!!) == null) {
                val newInfo = LandscapeInfo(landscapeId)
                newInfo.setManifest(info.manifest.copy())
                newInfo.localPath = path
                LandscapeInfoCollection.put(newInfo)
            }
            data.putExtra("newLandscape", isNew)
            data.putExtra("landscapeUpdated", true)
            data.putExtra("landscapeId", landscapeId)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = getCurrentFragment() as? BaseEditorFragment
        if (fragment != null && fragment.onBackPressed()) return
        if (fragment != null && supportFragmentManager.backStackEntryCount == 0) {
            // Back from the first step leaves the editor.
            fragment.onNavigateAway()
            if (!isFinishing) finishEdit()
            return
        }
        super.onBackPressed()
    }

    companion object {
        private const val TAG = "ValdeRoActivity"
        const val ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"
        private const val ACTION_OPEN_ANY = "action_open_any"
        private const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val EXTRA_LANDSCAPE_ID = "landscapeId"
        private const val EXTRA_FLAGS = "extra_flags"
        private const val REQUEST_OPEN_PHOTO = 1
    }
}
