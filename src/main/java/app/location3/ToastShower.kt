/*
 * Shows an ErrorMessage as a toast on the given activity, long or short depending on isLong.
 */
package app.location3

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.android.BooleanUtils
import model.ErrorMessage

internal class ToastShower(private val activity: AppCompatActivity) : (ErrorMessage) -> Unit {
    override fun invoke(message: ErrorMessage) {
        Toast.makeText(activity, message.text, BooleanUtils.toInt(message.isLong)).show()
    }
}
