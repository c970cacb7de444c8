package app.core

import android.app.Application
import android.content.Context
import android.os.Handler

object ActivityProvider {
  lateinit var appName: String
  /**
   * Must be assigned before context or mainHandler is read, or lateinit access throws.
   */
  lateinit var application: Application

  val context: Context
    get() = application

  /**
   * Created on first access and bound to the main looper.
   */
  val mainHandler: Handler by lazy { Handler(application.mainLooper) }
}
