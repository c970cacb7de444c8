/*
 * Explains why location access is asked for. It sets up a toolbar with back navigation and a
 * translated title, then reads the permission group from the launching intent. Only the location
 * group gets a translated headline and description; for any other group both texts are null and
 * both views are hidden.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.activity.BaseHostActivity
import i18n.Strings
import views.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : BaseHostActivity(YoModel.buildAsyncAccess()) {
	override fun initHostContent(savedInstanceState: Bundle?) {
		setContentView(R.layout.location_permission_rationale_activity)
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		toolbar.setNavigationOnClickListener { handleBack() }
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		title = Strings.translate("YoWindow")

		// Without the group extra the method returns here and the text views keep whatever the
		// layout gives them.
		val groupName = intent.getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME) ?: return
		showRationale(groupName)
	}

	private fun showRationale(group: String) {
		val title: String?
		val description: String?
		if (group == Manifest.permission_group.LOCATION) {
			title = Strings.translate("Get accurate weather forecast right for your location.")
			description =
				Strings.translate("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
		}
		else {
			title = null
			description = null
		}

		titleView.text = title
		subtitleView.text = description

		// A view is shown only when its text is non-empty, so unknown groups leave both lines
		// hidden.
		ViewUtils.setVisible(titleView, !title.isNullOrEmpty())
		ViewUtils.setVisible(subtitleView, !description.isNullOrEmpty())
	}

	/**
	 * Looked up on every access rather than cached, so it is usable only after setContentView has
	 * run.
	 */
	private val titleView: TextView
		get() = findViewById(R.id.text1)

	private val subtitleView: TextView
		get() = findViewById(R.id.text2)
}
