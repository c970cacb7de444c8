/*
 * Reads the whole stream into a string in 8096-char chunks with the platform default charset and
 * parses it. Empty input returns null without parsing.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import java.io.InputStream
import java.io.InputStreamReader

object JsonStreamParser {

	fun parse(stream: InputStream): JsonElement? {
		val streamReader = InputStreamReader(stream)
		val sb = StringBuilder()
		val data = CharArray(8096)
		while (true) {
			val n = streamReader.read(data)
			if (n == -1) break
			sb.append(data, 0, n)
		}
		val jsonString = sb.toString()
		if ("" == jsonString) return null
		return JsonUtils.parseJson(jsonString)
	}

}
