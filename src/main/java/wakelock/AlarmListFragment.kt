package wakelock

import alarms.AlarmRepository
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.Strings

/**
 * The alarm list of the alarm clock screen: the subtitle over it, then each alarm of the alarm
 * clock's table with its time, its repeat days and whether it is on. The list is read again each
 * time the screen comes back to the front.
 */
class AlarmListFragment : Fragment() {
    private var listView: ListView? = null
    private var emptyView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val header = TextView(context)
        header.text = subtitle ?: ""
        header.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        root.addView(header)
        val empty = TextView(context)
        empty.text = Strings.localize("No alarms")
        root.addView(empty)
        val list = ListView(context)
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listView = list
        emptyView = empty
        return root
    }

    override fun onResume() {
        super.onResume()
        val alarms = AlarmRepository.queryAlarms(requireContext().contentResolver, null, null, "hour, minutes")
        val rows = alarms.map { describe(it) }
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        emptyView?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        listView = null
        emptyView = null
        super.onDestroyView()
    }

    private fun describe(alarm: AlarmRepository): String {
        val time = String.format("%02d:%02d", alarm.hour, alarm.minutes)
        // Bit 0 is Monday and bit 6 Sunday, as AlarmRepository reads them.
        val days = DAY_NAMES.filterIndexed { i, _ -> alarm.daysOfWeek and (1 shl i) != 0 }.joinToString(" ")
        val state = if (alarm.enabled) Strings.localize("On") else Strings.localize("Off")
        return listOf(time, days, state).filter { it.isNotEmpty() }.joinToString("   ")
    }

    companion object {
        private val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

        /** The app's own alarm sound, the ringtone that AlarmListActivity's default alarm is stored with. */
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://yo.app.deskclock.provider/ringtones")

        /** The line shown over the list, set by the activity before the fragment is created. */
        private var subtitle: String? = null

        @JvmStatic
        fun setSubtitle(value: String?) {
            subtitle = value
        }
    }
}
