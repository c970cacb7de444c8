package yo.tv

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import yo.app.R

/**
 * The TV location list's side menu: remove, move up, move down and settings buttons beside the
 * focused location. It belongs to the NavigationFragment whose layout holds it.
 */
class LocationMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    // lateinit fields are public in Java too, where NavigationFragment reads them.
    lateinit var removeButton: LocationMenuButton
    lateinit var moveUpButton: LocationMenuButton
    lateinit var moveDownButton: LocationMenuButton
    lateinit var settingsButton: LocationMenuButton

    override fun onFinishInflate() {
        super.onFinishInflate()
        removeButton = findViewById(R.id.delete_button)
        moveUpButton = findViewById(R.id.up_button)
        moveDownButton = findViewById(R.id.down_button)
        settingsButton = findViewById(R.id.settings_button)
    }

    fun getNavigationFragment(): NavigationFragment = FragmentManager.findFragment(this)
}
