/*
 * Binds a SettingsMenuBase model to preferences inflated from xmlResId by matching each model
 * node's id to a preference key. Group nodes set the title and enabled state of their own
 * preference and then bind their children. Bookmark nodes drive switches and Chapter nodes drive
 * list preferences. User changes are written back into the model, and ValueListener rebinds a list
 * preference when its Chapter value changes from elsewhere. createPreferences performs the first
 * build, onPause applies the model's options, onResume rebuilds from the model, and onDestroy
 * releases the listeners.
 */
package app.settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.model2.Bookmark
import app.model2.Chapter
import app.model2.Element
import app.model2.Group
import app.model2.Page
import app.settings.debug.SettingsMenuBase
import rs.lib.mp.event.ObjectEventListener
import yo.host.ui.options.CustomListPreference
import yo.lib.mp.model.YoModel

abstract class SettingsFragment(
    private val xmlResId: Int,
) : BasePreferenceFragment() {

    /**
     * Created on first access, which is in createPreferences.
     */
    val model: SettingsMenuBase by lazy { createModel() }
    /**
     * Holds the Chapter subscriptions; they are released before each rebuild and on destroy, so a
     * rebuild does not stack duplicate listeners.
     */
    private val itemListeners = ArrayList<ItemListenerBase>()
    /**
     * Stays false when the host was not ready, which turns onPause and onResume into no-ops.
     */
    private var preferencesCreated = false

    abstract fun createModel(): SettingsMenuBase

    override fun createPreferences(savedState: Bundle?) {
        // Inflation comes first because binding looks up every preference with findPreference.
        addPreferencesFromResource(xmlResId)
        model.buildItems()
        rebuildPreferences()
        preferencesCreated = true
        if (YoModel.toForceFullScreenActivities) {
            val decorView = requireActivity().window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    /**
     * Order matters: refresh the model, drop the old subscriptions, then bind, which registers new
     * ones.
     */
    protected open fun rebuildPreferences() {
        model.refreshAll()
        releaseListeners()
        requireActivity().title = model.title
        for (entry in model.nodes) {
            val pref = findPreference<Preference>(entry.id)
            when (entry) {
                is Group -> {
                    // A group's own preference is optional, but each child must have one, or
                    // bindItem throws.
                    if (pref != null) {
                        pref.title = entry.label
                        pref.isEnabled = entry.enabled
                        pref.isSelectable = false
                    }
                    for (child in entry.children) {
                        bindItem(child)
                    }
                }
                else -> {
                    // Any node that is not a Group is cast to Element, and a ClassCastException is
                    // thrown otherwise.
                    bindItem(entry as Element)
                }
            }
        }
    }

    protected open fun bindPreference(pref: Preference, item: Element) {
    }

    private fun bindItem(item: Element) {
        val pref = findPreference<Preference?>(item.id)
            ?: error("pref missing id=${item.id}")
        // Selected items cannot be clicked.
        pref.isSelectable = !item.selected
        pref.isEnabled = item.enabled
        if (item is Page) {
            pref.title = item.title
            pref.summary = item.summary
            // Only visible pages get this fragment as their click listener.
            pref.onPreferenceClickListener = if (item.visible) this else null
        }
        when (item) {
            is Bookmark -> {
                (pref as SwitchPreferenceCompat).apply {
                    isChecked = item.flagChanged.value
                    setOnPreferenceChangeListener { it, newValue -> onSwitchChanged(item, it, newValue) }
                }
            }
            is Chapter -> {
                (pref as CustomListPreference).apply {
                    value = item.changed.value
                    bindListPreference(pref, item)
                }
                // Subscribed so that outside changes to the Chapter value rebind this preference;
                // the subscription is tracked for release.
                val itemChangeListener = ValueListener(item, pref)
                item.changed.addEventListener(itemChangeListener)
                itemListeners.add(itemChangeListener)
                pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { it, newValue -> onListChanged(itemChangeListener, item, this, pref, it, newValue) }
            }
        }
        bindPreference(pref, item)
    }

    private fun bindListPreference(pref: CustomListPreference, item: Chapter) {
        pref.title = item.title
        pref.dialogTitle = item.title
        // Entries come from the map's values and entryValues from its keys, paired in iteration
        // order. For example, the map {"a" to "Alpha"} shows "Alpha" and stores "a".
        pref.entries = item.values.values.map { it.toString() }.toTypedArray()
        pref.entryValues = item.values.keys.map { it.toString() }.toTypedArray()
        pref.value = item.changed.value
        item.changed.value?.let { selectEntry(pref, it) }
    }

    private fun selectEntry(pref: CustomListPreference, value: String) {
        // When the value is not among entryValues, the index is -1 and the summary stays
        // unchanged.
        val index = pref.entryValues.toList().indexOf(value)
        if (index != -1) {
            pref.summary = pref.entries[index]
        }
    }

    private fun onSwitchChanged(item: Element, it: Preference, newValue: Any?): Boolean {
        item as Bookmark
        // The return value reports whether the model kept the value, so a model that alters it
        // makes the switch reject the change.
        item.flagChanged.value = newValue as Boolean
        return item.flagChanged.value == newValue
    }

    private fun onListChanged(itemListener: ValueListener, item: Element, fragment: SettingsFragment, pref: Preference, it: Preference, newValue: Any?): Boolean {
        // The updating flag keeps ValueListener from rebinding in response to this fragment's own
        // write; the summary is then updated directly.
        itemListener.setUpdating(true)
        (item as Chapter).changed.value = newValue as String
        itemListener.setUpdating(false)
        item.changed.value?.let { fragment.selectEntry(pref as CustomListPreference, it) }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Accepts every change that reaches this default handler.
        return true
    }

    private inner class ValueListener(
        private val item: Element,
        private val preference: Preference,
    ) : ItemListenerBase(
        item
    ) {
        // Set while the preference itself writes the value, so the resulting event is ignored.
        private var updating = false
        override fun onEvent(e: Any?) {
            // Events from a Chapter's changed dispatcher are expected to carry a String.
            onValueChanged(e as String)
        }

        override fun unsubscribe() {
            (item as Chapter).changed.removeEventListener(this)
        }

        fun onValueChanged(value: String) {
            if (updating) {
                return
            }
            // Rebuilds the title, entries, value and summary from the current Chapter state.
            bindListPreference(preference as CustomListPreference, item as Chapter)
        }

        fun setUpdating(updating: Boolean) {
            this.updating = updating
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing here removes the fragment's listeners from model items that may outlive it.
        releaseListeners()
    }

    /**
     * Pending options are applied on every pause once the preferences exist. onResume then rebuilds
     * from the model, so values changed elsewhere meanwhile show up.
     */
    override fun onPause() {
        super.onPause()
        if (preferencesCreated) {
            // Skipped when preferences were never created, so the model is not applied for a
            // fragment that showed nothing.
            pauseModel()
        }
    }

    override fun onResume() {
        super.onResume()
        if (preferencesCreated) {
            rebuildPreferences()
        }
    }

    private fun pauseModel() {
        model.applyOptions()
    }

    private fun releaseListeners() {
        // Each listener removes itself from its Chapter before the list is emptied.
        itemListeners.forEach { it.unsubscribe() }
        itemListeners.clear()
    }

    abstract inner class ItemListenerBase(item: Element) : ObjectEventListener<Any?> {
        abstract fun unsubscribe()
    }
}
