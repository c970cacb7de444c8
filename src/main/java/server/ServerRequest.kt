package server

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import yo.lib.mp.model.server.YoServer
import java.io.IOException

/**
 * One form POST of parameters to the app's server script. The listener hears once whether the
 * server took the request (an HTTP success code); a cancelled request reports nothing.
 */
class ServerRequest {
    /** The request in flight, as send returns it. */
    class Handle internal constructor(private val call: Call) {
        fun cancel() {
            call.cancel()
        }
    }

    private var listener: ((Boolean) -> Unit)? = null

    fun setListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun send(params: Map<String, String>): Handle {
        val body = FormBody.Builder()
        for ((key, value) in params) {
            body.add(key, value)
        }
        val request = Request.Builder()
            .url(YoServer.serverScriptUrl)
            .post(body.build())
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled()) return
                listener?.invoke(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.use { it.isSuccessful }
                listener?.invoke(success)
            }
        })
        return Handle(call)
    }

    companion object {
        private val client by lazy { OkHttpClient() }
    }
}
