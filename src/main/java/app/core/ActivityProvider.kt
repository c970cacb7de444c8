/*
 * Hands out the process's Application and a Handler on its main looper to code that has no context
 * of its own. Every context getter here and in ActivityContext returns that same Application,
 * including those named for an activity, so application must be assigned before any of them is
 * read.
 */
package app.core

import android.app.Application
import android.content.Context
import android.os.Handler

object ActivityProvider {
  lateinit var appName: String
  lateinit var application: Application

  @get:JvmName("appContext")
  val context: Context
    get() = application

  /**
   * Created on first read; start() only forces that read early.
   */
  val mainHandler: Handler by lazy { Handler(application.mainLooper) }

  @JvmField
  val instance: ActivityProvider = this

  val activityContext: Context
    get() = application

  fun getContext(): Context = application

  fun context(): Context = application

  fun requireContext(): Context = application

  fun getActivity(): Context = application

  fun getHandler(): Handler = mainHandler

  /** Creates the main-thread handler now. */
  fun start() {
    mainHandler
  }

  object ActivityContext {
    @get:JvmName("contextValue")
    val context: Context
      get() = application

    @JvmStatic
    fun get(): Context = application

    @JvmStatic
    fun appContext(): Context = application

    @JvmStatic
    fun getContext(): Context = application

    @JvmStatic
    fun getInstance(): Context = application

    @JvmStatic
    fun context(): Context = application
  }
}
