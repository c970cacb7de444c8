package yo.lib.mp.model.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.ClassRule
import org.junit.rules.ExternalResource
import java.io.File
import java.net.URL

/**
 * Starts the local weather and location server (stubs/server/server.py) on a free port and sends
 * the app's http requests there through the JVM's proxy settings; stops it afterwards.
 * Use it as a @ClassRule, so the proxy is set before the app starts.
 */
class LocalServerRule : ExternalResource() {
    private var process: Process? = null

    public override fun before() {
        File("target").mkdirs()
        val p = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.appendTo(File("target/server.log")))
            .start()
        process = p
        val port = p.inputStream.bufferedReader().readLine()?.substringAfterLast(' ')
            ?: error("the local server did not start (see target/server.log)")
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port)
    }

    /** The temperature (°C) that the server gives now as the current weather of [locationId]. */
    fun currentTemperature(locationId: String): Float {
        val text = URL("http://server.test/cgi-bin/wimo/server/index.pl?request=current&location=$locationId").readText()
        return Json.parseToJsonElement(text).jsonObject["weather"]!!.jsonObject["temperature"]!!.jsonObject["value"]!!.jsonPrimitive.float
    }

    /** The sky's description that the server gives now as the current weather of [locationId]. */
    fun currentDescription(locationId: String): String =
        current(locationId)["sky"]!!.jsonObject["description"]!!.jsonObject["value"]!!.jsonPrimitive.content

    private fun current(locationId: String) =
        Json.parseToJsonElement(URL("http://server.test/cgi-bin/wimo/server/index.pl?request=current&location=$locationId").readText()).jsonObject["weather"]!!.jsonObject

    public override fun after() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        process?.destroy()
    }
}

/** A test class whose tests talk to the local server: [server] runs for the whole class, started before the app. */
abstract class WithLocalServer {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }
}
