/*
 * A RelativeLayout that runs a location search screen: a text editor with back, voice and clear
 * buttons, a geolocation button, and a suggestion list with error, progress, no-results and hint
 * sections. bind() has to run first. It wires the listeners, sets the lateinit
 * geoLocationButtonModel (which setState reads) and creates the NativeBannerController that
 * showItems requires. User actions leave through the EventDispatcher fields and the
 * keyboardVisible value. The controller pushes results back through showItems, showError,
 * showNoResults and the notify methods. Child views are found by id on every access rather than
 * cached, and dispose() unhooks everything before a final reset().
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.NativeBannerController
import com.google.android.material.button.MaterialButton
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import yo.app.R
import v4.Logger
import rs.lib.mp.event.NotificationLayoutConfig
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import app.search.ListSource
import app.search.ItemEvents
import app.search.SearchItemAdapter
import app.search.ItemViewHolder
import app.util2.AppInitializer
import app.image.Checks
import yo.location.ui.mp.search.CurrentLocationController
import yo.location.ui.mp.search.LocationSearchController
import yo.location.ui.mp.search.LocationSearchController.ListState
import yo.ui.view.EditTextWithBackListener

class LocationSearchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {
    @JvmField
    val backClicks: EventDispatcher2 = EventDispatcher2()
    @JvmField
    val queryChanged = EventDispatcher()
    @JvmField
    val voiceClicks: EventDispatcher2 = EventDispatcher2()
    @JvmField
    val clearClicks: EventDispatcher2 = EventDispatcher2()
    @JvmField
    val retryClicks: EventDispatcher2 = EventDispatcher2()
    /**
     * A tracked flag rather than a query to the IME. Editor clicks and showKeyboardTask set it to
     * true, and the IME back key and hideKeyboard set it to false. hideKeyboard does nothing
     * unless it is true.
     */
    val keyboardVisible = NotificationLayoutConfig(false)
    private var bound = false
    private var voiceEnabled = false
    val searchViewItemCallback = ItemEvents()
    /**
     * Starts as STATE_NOT_SET, which setState rejects as input, so the first real setState call
     * never hits the same-state early return and always applies its visibilities.
     */
    private var state: ListState = ListState.STATE_NOT_SET
    private var personalizedAdsEnabled: Boolean = false
    private var nativeBannerController: NativeBannerController? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var focusRequested: Boolean = false
    /**
     * The setter pushes the text straight into the editor, so it needs the inflated children to
     * exist; bind() sets it from the controller title.
     */
    var editorHint: String? = null
        set(hintText) {
            field = hintText
            editor.hint = hintText
        }
    lateinit var geoLocationButtonModel: CurrentLocationController
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        // Any non-empty text swaps voice for clear. Empty text brings back voice (when enabled)
        // and hides clear. Every edit hides the hint section and dispatches the full current text,
        // including "" when the editor is cleared programmatically.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isNotEmpty()) {
                showClearButton()
            } else {
                showVoiceHideClear()
            }
            hintSection.visibility = View.GONE
            queryChanged.dispatch(s.toString())
        }
    }
    private val editorBackListener = object : EditTextWithBackListener.ImeBackListener() {
        override fun onImeBack(editText: EditTextWithBackListener, text: String): Boolean {
            keyboardVisible.value = false
            return false
        }
    }
    private val scrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Reacts only when the user starts dragging the list, and only if the keyboard flag is
            // set; settling or idle states are ignored.
            if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
            if (!keyboardVisible.value) return
            hideKeyboard(true)
        }
    }
    /**
     * Button visibility is updated first; setText("") then fires textWatcher, which dispatches an
     * empty query to queryChanged.
     */
    private fun clearEditor() {
        updateVoiceVisibility()
        editor.setText("")
    }

    private fun showClearButton() {
        voiceButton.visibility = View.GONE
        clearButton.visibility = View.VISIBLE
    }

    private fun updateVoiceVisibility() {
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        clearButton.visibility = GONE
    }

    private fun showVoiceHideClear() {
        voiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        clearButton.visibility = View.GONE
    }

    /**
     * A negative position means a full refresh: -1 calls notifyDataSetChanged, while 0 or more
     * inserts a single row.
     */
    fun notifySuggestionsInserted(position: Int) {
        if (position >= 0) {
            suggestionList.adapter?.notifyItemInserted(position)
        } else {
            suggestionList.adapter?.notifyDataSetChanged()
        }
    }

    fun isBound(): Boolean = this.bound

    /**
     * Only notifies the adapter of the move. The adapter reads the list passed to showItems, so
     * that list must already hold the new order.
     */
    fun swapItems(fromPosition: Int, toPosition: Int) {
        Logger.debug("LocationSearchView", "swapItems: %d -> %d", fromPosition, toPosition)
        suggestionList.adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    fun scrollToPosition(position: Int) {
        suggestionList.scrollToPosition(position)
    }

    fun removeItem(position: Int) {
        suggestionList.adapter?.notifyItemRemoved(position)
    }

    /**
     * The explicit hides after setState matter because showItems makes the suggestions visible
     * without changing state. If state is already STATE_DEFAULT, setState returns early and would
     * leave them showing. setText("") also dispatches an empty query through textWatcher.
     */
    fun reset() {
        AppInitializer.checkThread()
        hideKeyboard(true)
        editor.setText("")
        setState(ListState.STATE_DEFAULT)
        suggestionsSection.visibility = View.GONE
        separator.visibility = View.GONE
        updateVoiceVisibility()
    }

    fun showError(errorMessage: String?) {
        AppInitializer.checkThread()
        this.errorMessage.text = errorMessage
        setState(ListState.STATE_ERROR)
    }

    fun showHint(hint: String?) {
        hintSection.visibility = View.VISIBLE
        hintSection.findViewById<TextView>(R.id.hint_text).text = hint
    }

    /**
     * Builds a fresh adapter each time and shows the suggestions section without touching state,
     * so getState() can still report STATE_DEFAULT while items are visible.
     */
    fun showItems(aItems: List<*>) {
        Logger.debug("LocationSearchView", "showItems: count=%d", aItems.size)
        AppInitializer.checkThread()
        val list = object : ListSource {
            override fun getItems(): List<*> {
                return aItems
            }
        }
        // checkNotNull throws IllegalStateException if bind() has not run yet, or in any other
        // case where nativeBannerController is still null. A new adapter is built on every call, so the
        // whole list is rebound rather than diffed.
        val adapter: SearchItemAdapter = SearchItemAdapter(searchViewItemCallback, checkNotNull(nativeBannerController), list)
        // A drag starts only if attachItemTouchHelper has supplied a helper. The holder is flagged
        // as dragging 100 ms later, via the view's handler.
        adapter.menuListener = { holder: ItemViewHolder ->
            this.itemTouchHelper?.startDrag(holder)
            handler.postDelayed({ holder.setDragging(true) }, 100)
        }
        suggestionList.setAdapter(adapter)
        suggestionsSection.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    /**
     * The keyboard is requested 100 ms later on the editor's queue, and showKeyboardTask then sets
     * keyboardVisible to true.
     */
    fun showKeyboardRequest() {
        AppInitializer.checkThread()
        Log2.log("LocationSearchView", "showKeyboard:")
        editor.postDelayed(showKeyboardTask, 100)
    }

    fun showNoResults(text: String?) {
        AppInitializer.checkThread()
        noResultsMessage.text = text
        setState(ListState.STATE_NO_RESULTS)
    }

    /**
     * The button text comes from the model title, and the button is hidden entirely when
     * isCurrentLocationEnabled is false.
     */
    fun updateGeoLocationButton(model: CurrentLocationController) {
        val button: Button = geoLocationButton
        button.setText(model.title)
        button.visibility = if (model.isCurrentLocationEnabled) View.VISIBLE else View.GONE
    }

    fun updateItem(position: Int) {
        AppInitializer.checkThread()
        suggestionList.adapter?.notifyItemChanged(position)
    }

    /**
     * focusRequested holds isFocused only for the synchronous requestFocus call and is reset to
     * false right after.
     */
    fun requestEditorFocus(isFocused: Boolean) {
        this.focusRequested = isFocused
        AppInitializer.checkThread()
        editor.requestFocus()
        this.focusRequested = false
    }

    /**
     * Stored so that the adapter's menuListener in showItems can start drags on this list.
     */
    fun attachItemTouchHelper(helper: ItemTouchHelper) {
        helper.attachToRecyclerView(suggestionList)
        this.itemTouchHelper = helper
    }

    /**
     * Clear-button path, in this order: state goes to default, the editor is emptied (dispatching
     * "" through queryChanged), then clearClicks fires.
     */
    fun resetSearch() {
        setState(ListState.STATE_DEFAULT)
        this.clearEditor()
        this.clearClicks.dispatch()
    }

    /**
     * Requires a prior bind(), because geoLocationButtonModel is lateinit and both the listener
     * removal and reset()'s setState read it. reset() runs last, after the dispatchers have been
     * cleared.
     */
    fun dispose() {
        geoLocationButtonModel.actionEvent.removeListener(this.modelListener)
        val adapter = suggestionList.adapter
        if (adapter is SearchItemAdapter) adapter.clearBanners()
        backClicks.clear()
        clearClicks.clear()
        queryChanged.clear()
        voiceClicks.clear()
        retryClicks.clear()
        searchViewItemCallback.clearEvents()
        keyboardVisible.removeAll()
        nativeBannerController?.dispose()
        reset()
    }

    /**
     * With force false this is a no-op. With force true it acts only when the flag says the
     * keyboard is up: it clears focus, hides the IME by the editor's window token and resets the
     * flag.
     */
    fun hideKeyboard(force: Boolean) {
        Log2.log("LocationSearchView", "hideKeyboard: force=" + force)
        if (force && keyboardVisible.value) {
            editor.clearFocus()
            val imManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imManager.hideSoftInputFromWindow(editor.windowToken, 0)
            keyboardVisible.value = false
        }
    }

    /**
     * Marks the view bound and wires every listener. It must run before showItems, setState or
     * dispose, which rely on the banner controller and geoLocationButtonModel set here.
     */
    fun bind(controller: LocationSearchController) {
        bound = true
        // Consume touches so they don't reach the views underneath
        setOnTouchListener { _: View, _: MotionEvent -> true }
        editor.setOnEditTextImeBackListener(editorBackListener)
        editor.setOnClickListener { keyboardVisible.value = true }
        editor.addTextChangedListener(textWatcher)
        editor.setOnFocusChangeListener(editor.getOnFocusChangeListener())
        backButton.setOnClickListener { backClicks.dispatch() }
        // Mirrors the back icon horizontally when the resource flag marks a right-to-left layout.
        if (context.resources.getBoolean(R.bool.is_rtl)) {
            backButton.rotationY = 180f
        }
        voiceButton.setOnClickListener { voiceClicks.dispatch() }
        clearButton.setOnClickListener { resetSearch() }
        editorHint = controller.title.value
        geoLocationButtonModel = controller.currentLocation
        updateGeoLocationButton(geoLocationButtonModel)
        // After this, each action event from the current-location model refreshes the button's
        // title and visibility.
        geoLocationButtonModel.actionEvent.addListener(modelListener)
        geoLocationButton.setOnClickListener { controller.trackHomeIfNeeded() }
        // Throws ClassCastException if the layout's geo_location_button is not a MaterialButton.
        val geoButton = geoLocationButton as MaterialButton
        val resources = context.resources
        geoButton.setIconPadding(resources.getDimensionPixelSize(R.dimen.geo_location_button_icon_padding))
        val layout: LinearLayoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        suggestionList.setLayoutManager(layout)
        suggestionList.addOnScrollListener(this.scrollListener)
        val button = findViewById<Button>(R.id.retry_button)
        button.text = Strings.localize("Retry")
        button.setOnClickListener { retryClicks.dispatch() }
        errorMessage.text = Strings.localize("Error")
        // Coming from STATE_NOT_SET, this call always applies the default visibilities and
        // refreshes the geo button.
        setState(ListState.STATE_DEFAULT)
        // personalizedAdsEnabled is read only here, so setPersonalizedAdsEnabled affects ads only
        // when called before bind().
        val nativeBannerController = NativeBannerController(this.personalizedAdsEnabled)
        nativeBannerController.currentId = "locations"
        // Debug mode is on whenever DebugFlags.CURRENT is non-zero.
        nativeBannerController.debugEnabled = DebugFlags.CURRENT != 0
        this.nativeBannerController = nativeBannerController
    }

    /**
     * Setting the text fires textWatcher and dispatches the query. For "Paris", the cursor is then
     * placed at index 5, after the last character.
     */
    fun setText(text: String) {
        AppInitializer.checkThread()
        editor.setText(text)
        if (text.isNotEmpty()) {
            editor.setSelection(editor.getText()?.length ?: 0)
        }
    }

    /**
     * voiceEnabled is kept so that later clears and resets know whether to bring the voice button
     * back.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        AppInitializer.checkThread()
        voiceEnabled = enabled
        voiceButton.setVisibility(if (enabled) View.VISIBLE else View.GONE)
    }

    fun setPersonalizedAdsEnabled(enabled: Boolean) {
        personalizedAdsEnabled = enabled
    }

    /**
     * Looked up inside suggestionsSection rather than the whole layout.
     */
    val geoLocationButton: Button
        get() = suggestionsSection.findViewById<Button>(R.id.geo_location_button)

    /**
     * Returns -1 when no adapter is set yet, which tells it apart from an adapter that holds zero
     * items.
     */
    val itemCount: Int
        get() = suggestionList.adapter?.itemCount ?: -1

    fun getState(): ListState = state

    /**
     * STATE_NOT_SET fails through Checks.failIf, and repeating the current state returns without
     * touching views. STATE_PROGRESS, for example, shows only the progress section and separator.
     * STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION changes no visibility but is still recorded, and
     * any other value throws. Every applied state ends by refreshing the geo button.
     */
    fun setState(state: ListState) {
        AppInitializer.checkThread()
        Checks.failIf(state == ListState.STATE_NOT_SET, "Invalid state")
        if (this.state == state) {
            return
        }
        when (state) {
            ListState.STATE_PROGRESS -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.VISIBLE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
            }
            ListState.STATE_DEFAULT -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.GONE
            }
            ListState.STATE_NO_RESULTS -> {
                errorSection.visibility = View.GONE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.VISIBLE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
            }
            ListState.STATE_ERROR -> {
                errorSection.visibility = View.VISIBLE
                progressSection.visibility = View.GONE
                noResultsSection.visibility = View.GONE
                suggestionsSection.visibility = View.GONE
                hintSection.visibility = View.GONE
                separator.visibility = View.VISIBLE
            }
            ListState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {}
            else -> throw IllegalArgumentException("Unknown state " + state)
        }
        this.state = state
        updateGeoLocationButton(geoLocationButtonModel)
    }

    /**
     * Ignores the event value and re-reads geoLocationButtonModel, the model set in bind().
     */
    private val modelListener = object : ObjectEventListener<CurrentLocationController> {
        override fun onEvent(value: CurrentLocationController) {
            updateGeoLocationButton(geoLocationButtonModel)
        }
    }
    /**
     * Each of these getters calls findViewById on every access, so repeated reads in one method
     * repeat the lookup.
     */
    private val backButton: ImageButton
        @SuppressLint("WrongViewCast") get() = findViewById<ImageButton>(R.id.back_button)
    private val clearButton: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.clear_button)
    private val editor: EditTextWithBackListener
        get() = findViewById<EditTextWithBackListener>(R.id.editor)
    private val errorMessage: TextView
        @SuppressLint("WrongViewCast") get() = findViewById<TextView>(R.id.error_message)
    private val errorSection: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.error_section)
    /**
     * Looked up inside noResultsSection rather than the whole layout.
     */
    private val noResultsMessage: TextView get() = noResultsSection.findViewById<TextView>(R.id.no_results_message)
    private val noResultsSection: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.no_results_section)
    private val progressSection: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.progress_section)
    private val separator: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.separator)
    private val suggestionList: RecyclerView get() = findViewById<RecyclerView>(R.id.suggestion_list)
    private val suggestionsSection: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.suggestions_section)
    private val voiceButton: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.voice_button)
    /**
     * Run through showKeyboardRequest. It asks for the soft input with SHOW_IMPLICIT and then
     * marks the flag as visible.
     */
    private val showKeyboardTask: Runnable = Runnable {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(this.editor, InputMethodManager.SHOW_IMPLICIT)
        keyboardVisible.value = true
    }
    companion object {
    }
    private val hintSection: View
        @SuppressLint("WrongViewCast") get() = findViewById<View>(R.id.hint_section)
}
