/*
 * Every change to an alarm goes to the alarm table through the content resolver: edits are written
 * by update() to the row's id under AlarmRepository.CONTENT_URI, new alarms are stored through
 * AlarmStorage, and deletes use the alarm's own uri. After each write, reload() queries the whole
 * table again and hands the list to the inner adapter, which rebuilds each row's views and
 * listeners on every bind. The ringtone pick is a round trip through another activity, so
 * ringtoneAlarmId remembers which alarm it is for and is kept in the saved state. The subtitle
 * lives in the companion object, so it must be set before onCreateView runs.
 */
package wakelock

import alarms.AlarmRepository
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import i18n.Strings
import sound.ambient.AlarmStorage
import yo.alarm.lib.widget.TextTime
import yo.app.R
import yo.host.ui.alarm.RingtonePickerActivity

/**
 * The alarm list of the alarm clock screen: the subtitle over it, then each alarm of the alarm
 * clock's table (layout alarm_time): its time (a tap changes it), its repeat days (a tap picks
 * them), its on/off switch, its sound (RingtonePickerActivity, whose pick is stored) and a delete
 * button. The add button asks for a time and stores a new alarm that is on. The list is read
 * again after each change and each time the screen comes back to the front.
 */
class AlarmListFragment : Fragment() {
    private var listView: ListView? = null
    /**
     * Made once per fragment, so it keeps the last queried list across view re-creation.
     */
    private val adapter = AlarmAdapter()

    /** The alarm whose sound the ringtone picker is choosing. */
    private var ringtoneAlarmId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 means no pick is pending. Restoring it lets a picker result that arrives after
        // re-creation reach the right alarm.
        ringtoneAlarmId = savedInstanceState?.getLong("ringtoneAlarmId", -1L) ?: -1L
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("ringtoneAlarmId", ringtoneAlarmId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.alarm_clock, container, false) as ViewGroup
        // The header is taken to be the layout's first child.
        val header = root.getChildAt(0) as TextView
        header.text = subtitle ?: ""
        // A null or empty subtitle removes the header's space entirely.
        header.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        val empty = root.findViewById<TextView>(R.id.alarms_empty_view)
        empty.text = Strings.localize("No alarms")
        val list = root.findViewById<ListView>(R.id.alarms_list)
        // The list shows this "No alarms" text whenever the adapter's count is 0.
        list.emptyView = empty
        list.adapter = adapter
        listView = list
        val add = root.findViewById<Button>(R.id.fab)
        add.text = Strings.localize("Add alarm")
        add.setOnClickListener { addAlarm() }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on each resume also shows the sound stored when the ringtone picker closes.
        reload()
    }

    override fun onDestroyView() {
        listView = null
        super.onDestroyView()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, a cancelled pick and a missing result intent all leave the table
        // unchanged.
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || data == null) return
        // This is the standard ringtone-picker extra. A pick with no uri, such as silence, changes
        // nothing.
        val uri = data.getParcelableExtra<Uri>("android.intent.extra.ringtone.PICKED_URI") ?: return
        update(ringtoneAlarmId, ContentValues().apply { put("ringtone", uri.toString()) })
    }

    private fun reload() {
        val context = context ?: return
        // No selection, so every alarm is listed, sorted by hour and then by minutes.
        adapter.alarms = AlarmRepository.queryAlarms(context.contentResolver, null, null, "hour, minutes")
        adapter.notifyDataSetChanged()
    }

    private fun update(id: Long, values: ContentValues) {
        val uri = ContentUris.withAppendedId(AlarmRepository.CONTENT_URI, id)
        // requireContext throws once the fragment is detached.
        requireContext().contentResolver.update(uri, values, null, null)
        reload()
    }

    /** A new alarm at the picked time, on, ringing once with the app's own sound. */
    private fun addAlarm() {
        // The picker opens at 8:00.
        showTimePicker(8, 0) { hour, minutes ->
            val values = ContentValues()
            values.put("hour", hour)
            values.put("minutes", minutes)
            // 0 means no repeat days, so the row reads "Once".
            values.put("daysofweek", 0)
            values.put("enabled", 1)
            values.put("vibrate", 0)
            values.put("label", "")
            values.put("ringtone", CONTENT_URI.toString())
            values.put("delete_after_use", 0)
            AlarmStorage.insert(values)
            reload()
        }
    }

    private fun showTimePicker(hour: Int, minutes: Int, onSet: (Int, Int) -> Unit) {
        val context = requireContext()
        TimePickerDialog(context, { _, h, m -> onSet(h, m) }, hour, minutes, DateFormat.is24HourFormat(context)).show()
    }

    private fun showDaysPicker(alarm: AlarmRepository) {
        var days = alarm.daysOfWeek
        // Bit i matches DAY_NAMES[i]. For example, days 5 (binary 101) checks Mon and Wed.
        val checked = BooleanArray(7) { i -> days and (1 shl i) != 0 }
        // Each toggle only changes the local days. It is written only on OK, and Cancel discards
        // it.
        AlertDialog.Builder(requireContext())
            .setTitle(Strings.localize("Repeat"))
            .setMultiChoiceItems(DAY_NAMES.map { Strings.localize(it) }.toTypedArray(), checked) { _, which, isChecked ->
                days = if (isChecked) days or (1 shl which) else days and (1 shl which).inv()
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                update(alarm.id, ContentValues().apply { put("daysofweek", days) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun chooseRingtone(alarm: AlarmRepository) {
        // Set before launch, because the result carries only the request code.
        ringtoneAlarmId = alarm.id
        val intent = Intent(requireContext(), RingtonePickerActivity::class.java)
        // Preselects the alarm's current sound, or passes null when it has none.
        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", alarm.ringtone?.let { Uri.parse(it) })
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_RINGTONE)
    }

    private fun describeDays(daysOfWeek: Int): String {
        // Bit 0 is Monday and bit 6 Sunday, as AlarmRepository reads them.
        val days = DAY_NAMES.filterIndexed { i, _ -> daysOfWeek and (1 shl i) != 0 }
        // For example, daysOfWeek 0x41 sets bits 0 and 6 and gives "Mon Sun".
        return if (days.isEmpty()) Strings.localize("Once") else days.joinToString(" ") { Strings.localize(it) }
    }

    private inner class AlarmAdapter : BaseAdapter() {
        var alarms: List<AlarmRepository> = emptyList()

        override fun getCount(): Int = alarms.size

        override fun getItem(position: Int): Any = alarms[position]

        override fun getItemId(position: Int): Long = alarms[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every listener below is set again for the row's current alarm.
            val row = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.alarm_time, parent, false)
            val alarm = alarms[position]
            val time = row.findViewById<TextTime>(R.id.alarm_time)
            time.setTime(alarm.hour, alarm.minutes)
            time.setOnClickListener {
                showTimePicker(alarm.hour, alarm.minutes) { hour, minutes ->
                    update(alarm.id, ContentValues().apply {
                        put("hour", hour)
                        put("minutes", minutes)
                        // Setting a new time also switches the alarm on.
                        put("enabled", 1)
                    })
                }
            }
            val days = row.findViewById<TextView>(R.id.daysOfWeek)
            days.text = describeDays(alarm.daysOfWeek)
            days.setOnClickListener { showDaysPicker(alarm) }
            val onOff = row.findViewById<CompoundButton>(R.id.onoff)
            // Clearing the listener first keeps the isChecked assignment from firing a recycled
            // row's old listener, which would write a spurious update.
            onOff.setOnCheckedChangeListener(null)
            onOff.isChecked = alarm.enabled
            onOff.setOnCheckedChangeListener { _, isChecked ->
                update(alarm.id, ContentValues().apply { put("enabled", if (isChecked) 1 else 0) })
            }
            val ringtone = row.findViewById<Button>(R.id.choose_ringtone)
            ringtone.text = Strings.localize("Sound")
            ringtone.setOnClickListener { chooseRingtone(alarm) }
            val delete = row.findViewById<Button>(R.id.delete)
            delete.text = Strings.localize("Delete")
            delete.setOnClickListener {
                requireContext().contentResolver.delete(alarm.uri, null, null)
                reload()
            }
            return row
        }
    }

    companion object {
        private const val REQUEST_RINGTONE = 1
        /**
         * The order must stay Monday first, because the index is the bit position used in
         * showDaysPicker and describeDays.
         */
        private val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

        /** The app's own alarm sound, the ringtone that AlarmListActivity's default alarm is stored with. */
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://yo.app.deskclock.provider/ringtones")

        /** The line shown over the list, set by the activity before the fragment is created. */
        private var subtitle: String? = null

        @JvmStatic
        fun setSubtitle(value: String?) {
            // Being shared, the value applies to every fragment whose view is created after this
            // call.
            subtitle = value
        }
    }
}
