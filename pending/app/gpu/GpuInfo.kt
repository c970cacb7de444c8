package app.gpu

import android.opengl.GLES20
import android.opengl.GLES20.GL_EXTENSIONS
import android.opengl.GLES20.GL_MAX_TEXTURE_SIZE
import android.opengl.GLES20.GL_RENDERER
import android.opengl.GLES20.GL_SHADING_LANGUAGE_VERSION
import android.opengl.GLES20.GL_VENDOR
import android.opengl.GLES20.GL_VERSION
import android.opengl.GLES20.glGetIntegerv
import android.opengl.GLES20.glGetString
import app.flags.AppBuildInfo
import app.time.TimeUtils

/**
 * Reads GL strings, so every call except findGpu needs a current GL context on the calling thread.
 */
object GpuInfo {
	class GpuSpec {
		var name = ""
		var year = 0
		var gpPerSec = 0f
		var gflops = 0f
	}
	
	fun findCurrentGpu(): GpuSpec? {
		// Must run on a thread with a current GL context; otherwise glGetString returns null and
		// this returns null.
		val gpu = GLES20.glGetString(GLES20.GL_RENDERER)
		return if (gpu != null) findGpu(gpu) else null
	}
	
	fun findGpu(gpu: String): GpuSpec? {
		var gpuFamily = ""
		// model -> [release year, GP/s, GFLOPS]
		var table: Map<String, List<Any>>? = null
		
		// The first matching branch wins, and a renderer matching none leaves table null, so the
		// lookup below returns null.
		when {
			"Mali-" in gpu || "Immortalis-" in gpu -> {
				// Keeps only the text after the last "Mali-" or "Immortalis-" marker, up to the
				// first ')', minus a trailing " MP"; e.g. "Mali-G76 MP12" becomes "G76 MP12" and
				// then "G76" only if nothing follows " MP", so core-count suffixes miss the table.
				gpuFamily = gpu.replaceBefore("Mali-", "").replaceBefore("Immortalis-", "")
					.removePrefix("Mali-")
					.removePrefix("Immortalis-")
					.replaceBefore(')', "")
					.removeSuffix(" MP")
				
				// Each entry is [year as Int, GP/s as Float, GFLOPS as Float]; the casts below
				// depend on this order and these exact types, so writing 5 instead of 5f would
				// throw ClassCastException.
				table = mapOf(
					"55" to listOf(2005, 0.1f, 5f),
					"110" to listOf(2005, 0.1f, 5f),
					"200" to listOf(2007, 0.2f, 5f),
					"300" to listOf(2010, 0.5f, 5f),
					"400" to listOf(2008, 0.5f, 5.4f),
					"450" to listOf(2012, 2.6f, 11.9f),
					"470" to listOf(2015, 0.65f, 20.8f),
					"T604" to listOf(2010, 0.533f, 17.0f),
					"T658" to listOf(2011, 0.533f, 17.0f),
					"T622" to listOf(2013, 0.533f, 8.5f),
					"T624" to listOf(2012, 0.533f, 19.2f),
					"T628" to listOf(2012, 0.533f, 23.7f),
					"T678" to listOf(2012, 0.533f, 23.7f),
					"T720" to listOf(2013, 5.2f, 11.9f),
					"T760" to listOf(2013, 10.4f, 26.2f),
					"T820" to listOf(2015, 2.6f, 10.2f),
					"T830" to listOf(2015, 2.6f, 32.3f),
					"T860" to listOf(2015, 10.4f, 23.8f),
					"T880" to listOf(2016, 13.6f, 34.0f),
					"G31" to listOf(2018, 1.3f, 10.4f),
					"G51" to listOf(2016, 3.9f, 10.4f),
					"G71" to listOf(2016, 27.2f, 28.9f),
					"G52" to listOf(2018, 6.8f, 40.8f),
					"G72" to listOf(2017, 27.2f, 37.72f),
					"G76" to listOf(2018, 27.2f, 57.6f),
					"G57" to listOf(2019, 92f, 121.6f),
					"G77" to listOf(2019, 92f, 108.76f),
					"G68" to listOf(2020, 92f, 97.15f),
					"G78" to listOf(2020, 92f, 97.15f),
					"G310" to listOf(2021, 92f, 97.15f),
					"G510" to listOf(2021, 92f, 97.15f),
					"G610" to listOf(2021, 92f, 97.15f),
					"G710" to listOf(2021, 92f, 164.8f),
					"G615" to listOf(2022, 92f, 164.8f),
					"G715" to listOf(2022, 92f, 164.8f),
				)
			}
			
			"Adreno " in gpu -> {
				// Cuts everything before "Adreno ", an optional "(TM) " and anything up to the
				// first ')', then one trailing "L"; e.g. "Adreno (TM) 640" becomes "640".
				gpuFamily = gpu
					.replaceBefore("Adreno ", "")
					.removePrefix("Adreno ")
					.removePrefix("(TM) ")
					.replaceBefore(')', "")
					.removeSuffix("L")
				
				table = mapOf(
					"100" to listOf(2006, 0.133f, 1.2f),
					"110" to listOf(2006, 0.133f, 1.2f),
					"120" to listOf(2006, 0.133f, 1.2f),
					"130" to listOf(2006, 0.133f, 1.2f),
					"200" to listOf(2009, 0.245f, 3.92f),
					"203" to listOf(2012, 0.294f, 9.4f),
					"205" to listOf(2011, 0.266f, 8.51f),
					"220" to listOf(2011, 0.532f, 17f),
					"225" to listOf(2012, 0.8f, 25.6f),
					"304" to listOf(2014, 0.8f, 19.2f),
					"305" to listOf(2012, 0.8f, 21.6f),
					"306" to listOf(2013, 0.8f, 19.2f),
					"308" to listOf(2016, 1.0f, 24.0f),
					"320" to listOf(2012, 2.7f, 86.4f),
					"330" to listOf(2013, 4.624f, 147.9f),
					"405" to listOf(2015, 4.6f, 52.8f),
					"418" to listOf(2014, 4.6f, 153.6f),
					"420" to listOf(2013, 4.8f, 153.6f),
					"430" to listOf(2014, 6.6f, 332.8f),
					"504" to listOf(2018, 6.7f, 43.2f),
					"505" to listOf(2015, 6.7f, 43.2f),
					"506" to listOf(2017, 6.7f, 124.8f),
					"508" to listOf(2017, 6.7f, 166.4f),
					"509" to listOf(2017, 6.7f, 184.3f),
					"510" to listOf(2015, 6.7f, 153.6f),
					"512" to listOf(2017, 6.7f, 217.6f),
					"530" to listOf(2016, 8.1f, 334.3f),
					"540" to listOf(2016, 8.1f, 567.5f),
					"605" to listOf(2020, 8.1f, 273f),
					"608" to listOf(2019, 8.1f, 273f),
					"610" to listOf(2019, 8.1f, 273f),
					"612" to listOf(2019, 8.1f, 216.3f),
					"615" to listOf(2019, 8.1f, 358.4f),
					"616" to listOf(2019, 8.1f, 384f),
					"618" to listOf(2019, 8.1f, 422.4f),
					"619" to listOf(2019, 8.1f, 536f),
					"620" to listOf(2019, 8.1f, 576f),
					"630" to listOf(2019, 8.1f, 727f),
					"640" to listOf(2019, 9.4f, 1036.8f),
					"642" to listOf(2019, 9.4f, 906.6f),
					"643" to listOf(2019, 9.4f, 906.6f),
					"650" to listOf(2019, 14f, 1202.1f),
					"660" to listOf(2019, 14f, 1853.4f),
					"675" to listOf(2019, 14f, 1585.9f),
					"680" to listOf(2019, 14f, 1843.2f),
					"685" to listOf(2019, 14f, 1812.4f),
					"690" to listOf(2019, 14f, 2088.9f),
					"702" to listOf(2021, 22f, 2764.8f),
					"730" to listOf(2022, 22f, 2764.8f),
				)
			}
			
			"PowerVR" in gpu -> {
				// Only strips a leading "PowerVR" and whitespace, so "PowerVR Rogue GE8320"
				// becomes "Rogue GE8320" and matches no key; only names whose remainder is exactly
				// a model key are found.
				gpuFamily = gpu.removePrefix("PowerVR").trim()
				
				table = mapOf(
					"SGX520" to listOf(2005, 0.1f, 0.8f),
					"SGX530" to listOf(2005, 0.2f, 1.6f),
					"SGX531" to listOf(2006, 0.2f, 1.6f),
					"SGX535" to listOf(2007, 0.4f, 1.6f),
					"SGX540" to listOf(2007, 0.4f, 3.2f),
					"SGX545" to listOf(2010, 0.4f, 3.2f),
					"GE8100" to listOf(2017, 0.65f, 10.4f),
					"GE8200" to listOf(2016, 1.3f, 10.4f),
					"GE8300" to listOf(2016, 2.6f, 20.8f),
					"GE8310" to listOf(2016, 2.6f, 20.8f),
					"GE8430" to listOf(2017, 5.2f, 83.2f),
					"GE8320" to listOf(2017, 2.6f, 41.6f),
					"GE8325" to listOf(2017, 2.6f, 41.6f),
					"GE8340" to listOf(2017, 2.6f, 83.2f),
					"GE9000" to listOf(2017, 0.65f, 10.4f),
					"GE9100" to listOf(2017, 1.3f, 10.4f),
					"GE9115" to listOf(2018, 1.3f, 20.8f),
					"GE9210" to listOf(2017, 2.6f, 20.8f),
					"GE9215" to listOf(2018, 2.6f, 20.8f),
					"GE9420" to listOf(2017, 2.6f, 20.8f),
					"GM9220" to listOf(2017, 2.6f, 41.6f),
					"GM9240" to listOf(2017, 2.6f, 83.2f),
				)
			}
			
			"NVIDIA Tegra" in gpu -> {
				// Keeps the text between "Tegra" and the first '(', trimmed; e.g. "NVIDIA Tegra X1
				// (nvgpu)" becomes "X1".
				gpuFamily = gpu.replaceBefore("Tegra", "").removePrefix("Tegra").replaceAfter("(", "").trim()
				
				table = mapOf(
					"2" to listOf(2010, 1.6f, 4.8f),
					"3" to listOf(2011, 4.16f, 4.8f),
					"4" to listOf(2013, 2.688f, 97f),
					"K1" to listOf(2014, 3.8f, 365f),
					"X1" to listOf(2015, 16f, 512f),
					"X2" to listOf(2016, 23.4f, 750f),
					"Xavier" to listOf(2018, 22f, 845f),
					"Orin" to listOf(2022, 128f, 5320f),
				)
			}
		}
		
		// Returns null both for an unknown vendor and for a family string that is not an exact
		// key.
		val result = table?.get(gpuFamily) ?: return null
		
		return GpuSpec().also {
			it.name = gpu
			it.year = result[0] as Int
			it.gpPerSec = result[1] as Float
			it.gflops = result[2] as Float
		}
	}
	
	/**
	 * Builds a multi-line report; it stops early after the shading-language line when GL_VERSION
	 * or GL_EXTENSIONS is null.
	 */
	fun describe(): String {
		val gpu = glGetString(GL_RENDERER)
		
		var s = ""
		s += "============= App =============\n"
		s += "Version: ${AppBuildInfo.versionName}\n"
		s += "System time: ${TimeUtils.formatTime(TimeUtils.currentTime())}\n"
		s += "========= Render info =========\n"
		s += "GPU: ${glGetString(GL_VENDOR)} $gpu\n"
		s += "${glGetString(GL_VERSION)}\n"
		s += "${glGetString(GL_SHADING_LANGUAGE_VERSION)}\n"
		
		val version = glGetString(GL_VERSION) ?: return s
		// Any version string without "OpenGL ES 3." counts as ES 2, and ES 3 checks a different
		// set of extensions.
		val es = if ("OpenGL ES 3." in version) 3 else 2
		val flags = glGetString(GL_EXTENSIONS) ?: return s
		
		if (es == 2) {
			val yes = "yes"
			val no = "no"
			
			// Plain substring tests, so an extension name that contains another, such as
			// color_buffer_half_float containing nothing of color_buffer_float but the reverse
			// check matching both, can report yes for either.
			s += "3D textures: ${if (flags.contains("texture3D") or flags.contains("texture_3D")) yes else no}\n"
			s += "F16 attribs: ${if ("OES_vertex_half_float" in flags) yes else no}\n"
			s += "F16 support: ${if ("OES_texture_half_float" in flags) yes else no}\n"
			s += "F32 textures: ${if ("OES_texture_float" in flags) yes else no}\n"
			s += "Instancing: ${if ("EXT_draw_instanced" in flags) yes else no}\n"
			s += "VAO: ${if ("OES_vertex_array_object" in flags) yes else no}\n"
		} else {
			s += "F16 attribs: ${if ("OES_vertex_half_float" in flags) "yes" else "no"}\n"
			s += "Render to float: ${if ("color_buffer_float" in flags) "yes" else "no"}\n"
			s += "Render to half float: ${if ("color_buffer_half_float" in flags) "yes" else "no"}\n"
		}
		
		// glGetIntegerv writes into a caller array at the given offset, so one slot is enough for
		// this single value.
		val intBuf = IntArray(1)
		glGetIntegerv(GL_MAX_TEXTURE_SIZE, intBuf, 0)
		s += "Max texture size: ${intBuf[0]}\n"
		
		// Hardware figures are appended only when the renderer name is known and found in a table.
		if (gpu != null) {
			val gpuSpec = findGpu(gpu)
			if (gpuSpec != null) {
				s += "========= GPU info =========\n"
				s += "Year: ${gpuSpec.year}\n"
				s += "GP/s: ${gpuSpec.gpPerSec}\n"
				s += "GFLOPS: ${gpuSpec.gflops}\n"
			}
		}
		
		return s
	}
}
