/*
 * Builds a GLES program from one asset file whose text is split at the first "[FS]" marker into
 * vertex and fragment sources. #include directives are expanded, then setMacros prepends #define
 * lines and a version preamble and recompiles; the program exists only if the renderer's context
 * was ready at that moment. bind keeps the renderer's cached current-program id in step with
 * glUseProgram, and delete resets it. Name-based uniform setters look the location up on every
 * call, while the ByIndex setters use three locations cached after a successful link.
 */
package gl.particles

import android.opengl.GLES20
import app.core.DebugFlags
import app.core.Log2
import app.gpu.GpuInfo
import app.telemetry.CrashReporting
import rs.lib.mp.file.FileIo
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpPixiRenderer

class ShaderProgram (val renderer: MpPixiRenderer, val filePath: String, macros: Set<String>) {
	private var programId = 0
	/**
	 * Attribute names attrib0..attrib7 are bound to locations 0..7 before each link.
	 */
	private val attributeCount = 8 // vertex buffer
	/**
	 * Samplers tex0..tex7, where present, are set to texture units 0..7 after each link.
	 */
	private val textureCount = 8 // unit

	private var vertexSource = ""
	private var fragmentSource = ""
	/**
	 * Index 0 is uMVMatrix, 1 is uColor and 2 is uData; these are refilled after each successful
	 * link and hold -1 for a uniform the program lacks.
	 */
	private val uniformLocations = IntArray(3)
	private var linked = false
	private var lastError: String? = null
	/**
	 * Changed only through setMacros, which also recompiles; ShaderFactory compares this set when
	 * looking up cached programs.
	 */
	var macros: Set<String> = macros
		private set

	init {
		val vertexFragment = FileIo.readText("assets://$filePath")
		if (vertexFragment == null) {
			Log2.logSevere("Can't find shader file: $filePath")
			CrashReporting.instance.apply {
				setStringKey("fileName", filePath)
				recordException(IllegalStateException("Can't find shader file"))
			}
		} else {
			// The limit of 2 means only the first marker splits the file; with no marker the size
			// is 1, no source is set and nothing is compiled.
			val splitShaders = vertexFragment.split(Regex("\\[FS]"), 2)
			if (splitShaders.size == 2) {
				val dir = filePath.substringBeforeLast('/')
				vertexSource = expandIncludes(splitShaders[0], dir)
				fragmentSource = expandIncludes(splitShaders[1], dir)
				setMacros(macros)
			}
		}
	}

	/* utils */

	private fun resolvePath (dir: String, path: String): String {
		var dirCopy = dir.trimEnd('/')
		var pathCopy = path.trimStart('/')

		// Each leading "../" drops one segment of the directory: dir "shaders/water" with
		// "../common/noise.glsl" gives "shaders/common/noise.glsl".
		while (pathCopy.substring(0, 3) == "../") {
			pathCopy = pathCopy.substring(3)
			val index = dirCopy.lastIndexOf('/')
			dirCopy = if (index == -1) "" else dirCopy.substring(0, index)
		}

		pathCopy = "$dirCopy/$pathCopy"
		return pathCopy
	}

	private fun getUniformLocation2(name: String): Int {
		val index = GLES20.glGetUniformLocation(programId, name)

		if (DebugFlags.isDebugMode && index < 0) {
			Log2.logSevere("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
		}

		return index
	}

	private fun compileShader(type: Int, shaderSrc: String): Boolean {
		var succeeded = true
		val compiled = IntArray(1)

		// Create the shader object
		val shader = GLES20.glCreateShader(type)

		// Load the shader source
		GLES20.glShaderSource(shader, shaderSrc)

		// Compile the shader
		GLES20.glCompileShader(shader)

		// Check the compile status
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
		// On failure the info log is kept in lastError and reported with context, but the shader
		// is still attached so recompile goes on to the link step.
		if (compiled[0] != GLES20.GL_TRUE) {
			val errorLog = GLES20.glGetShaderInfoLog(shader)
			lastError = errorLog
			Log2.logSevere("${if (type == GLES20.GL_VERTEX_SHADER) "Vertex" else "Fragment"} shader \"$filePath\" compilation failed:")
			Log2.logSevere(errorLog)

			CrashReporting.instance.apply {
				setBoolKey("isGlContextBound", renderer.isRenderReady)
				setStringKey("fileName", filePath)
				setStringKey("macros", joinMacros())
				setStringKey("errorLog", errorLog)
				recordException(IllegalStateException("Shader compilation failed"))
			}

			succeeded = false
		}

		// Attach the shader to the program
		GLES20.glAttachShader(programId, shader)
		// Deleting after attaching only marks the shader; GL frees it once the program it is
		// attached to is deleted.
		GLES20.glDeleteShader(shader)

		return succeeded
	}

	private fun recompile (vertexShader: String, fragmentShader: String) {
		// Returning here, before delete(), leaves any previous program untouched.
		if (!renderer.isRenderReady) {
			Log2.logSevere("Shader.recompile() - gl context not bound")
			return
		}

		if (DebugFlags.isDebugMode) GlUtils.checkGlError("before Shader.recompile()")

		// Frees the old program and clears the renderer's cached id before a new program id is
		// created.
		delete()

		// Create the program object
		programId = GLES20.glCreateProgram()

		var succeeded = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)

		// Attribute bindings take effect only at the next glLinkProgram, so they must come before
		// linking.
		for (i in 0 until attributeCount) GLES20.glBindAttribLocation(programId, i, "attrib$i")

		if (!compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader))
			succeeded = false

		// Link the program
		val linked = IntArray(1)
		GLES20.glLinkProgram(programId)

		// Check the link status
		GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linked, 0)
		if (linked[0] != GLES20.GL_TRUE) {
			// a link error is only reported when both shaders compiled
			if (succeeded) {
				val error = GLES20.glGetProgramInfoLog(programId)
				Log2.logSevere("Shader $filePath linkage failed:")
				Log2.logSevere(error)

				CrashReporting.instance.apply {
					setStringKey("fileName", filePath)
					setStringKey("macros", joinMacros())
					recordException(IllegalStateException(error))
				}
			}

			// With programId reset to 0 and linked already false from delete(), isLinked reports
			// false.
			GLES20.glDeleteProgram(programId)
			programId = 0
			return
		} else {
			// glUniform1i below applies to the program in use, so this program must be bound
			// first.
			bind()

			for (i in 0 until textureCount) {
				val index = GLES20.glGetUniformLocation(programId, "tex$i")
				if (index >= 0) GLES20.glUniform1i(index, i)
			}

			uniformLocations[0] = GLES20.glGetUniformLocation(programId, "uMVMatrix")
			uniformLocations[1] = GLES20.glGetUniformLocation(programId, "uColor")
			uniformLocations[2] = GLES20.glGetUniformLocation(programId, "uData")

			// Unbinding and resetting the cache to 0 makes the next bind() call glUseProgram
			// again.
			GLES20.glUseProgram(0)
			renderer.setRenderCount(0)

			// A program that linked even though a shader failed to compile still counts as not
			// linked.
			this.linked = succeeded
		}

		if (DebugFlags.isDebugMode) GlUtils.checkGlError("Shader.recompile()")
	}

	// Same as bind(): keeps the renderer's cached program id in step with glUseProgram.
	fun use() = bind()

	fun bind() {
		// optimization to avoid repeated bindings of the same shader
		if (renderer.getRenderCount() == programId) return

		GLES20.glUseProgram(programId)
		renderer.setRenderCount(programId)

		if (DebugFlags.isDebugMode) GlUtils.checkGlError("Shader.bind()")
	}

  fun joinMacros(): String {
		val string = StringBuilder()
		// Each macro is followed by a space, so {"A", "B"} becomes "A B " in set iteration order.
		for (macro in macros) string.append("$macro ")
		return string.toString()
	}

	val isLinked: Boolean
		get() = linked

	fun setMacros(macros: Set<String>) {
		this.macros = macros

		// Starts from the stored unprefixed sources, so repeated calls do not stack defines.
		val sources = arrayOf(vertexSource, fragmentSource)
		val gpu = GpuInfo.findCurrentGpu()

		// defines
		val gfxOptions = StringBuilder()
		for (macro in macros) {
			gfxOptions.append("#define ").append(macro).append("\n")
		}

		// GPU_YEAR is defined only when a GPU was found and its year is above 1950.
		if (gpu != null && gpu.year > 1950) {
			gfxOptions.append("#define GPU_YEAR ").append(gpu.year).append("\n")
		}

		val gfxOptionsString = gfxOptions.toString()
		sources[0] = gfxOptionsString + sources[0]
		sources[1] = gfxOptionsString + sources[1]

		// Under version 3 the ES 2 keywords are mapped to their ES 3 forms; #version is prepended
		// last because GLSL requires it before any other line.
		if (GlCapabilities.glVersion == 3) {
			sources[0] = "#define attribute in\n#define varying out\n" + sources[0]

			sources[1] = "#define varying in\n" +
					"#define gl_FragColor fragData_0\n" +
					sources[1]

			sources[0] = "#version 300 es\n" + sources[0]
			sources[1] = "#version 300 es\n" + sources[1]
		} else {
			// Under version 100, ES 3 style texture and textureLod calls are mapped to texture2D.
			sources[1] = "#define texture texture2D\n" +
					"#define textureLod texture2D\n" +
					sources[1]

			sources[0] = "#version 100\n" + sources[0]
			sources[1] = "#version 100\n" + sources[1]
		}

		recompile(sources[0], sources[1])
	}

	private fun expandIncludes(source: String, dir: String): String {
		var source = source
		var path = ""

		var index: Int
		// Each pass searches from the start, so includes inside included text are expanded too,
		// always relative to the top file's directory; a missing file stops expansion and leaves
		// that directive in place.
		while (source.indexOf("#include").also { index = it } != -1) {
			val start = source.indexOf('<', index) + 1
			val end = source.indexOf('>', start)
			path = resolvePath(dir, source.subSequence(start, end).toString())
			val included = FileIo.readText("assets://$path")
			if (included == null) {
				Log2.logSevere("Preprocessor: Can't find shader file: $path")

				CrashReporting.instance.apply {
					setStringKey("fileName", path)
					recordException(IllegalStateException("Preprocessor: Can't find shader file"))
				}

				break
			}
			// Replaces from "#include" through the closing '>' with the file text.
			source = source.replaceRange(index, end + 1, included)
		}

		return source
	}

	fun delete() {
		// The GL call is made only with a program and a ready context; the fields are reset either
		// way.
		if (programId != 0 && renderer.isRenderReady) GLES20.glDeleteProgram(programId)

		programId = 0
		renderer.setRenderCount(0)
		linked = false
	}

	/**
	 * Name-based setters act on whichever program is current, so bind() must come first.
	 */
	fun setUniformFloat(name: String, value: Float) {
		GLES20.glUniform1f(getUniformLocation2(name), value)
	}

	fun setUniformInt(name: String, value: Int) {
		GLES20.glUniform1i(getUniformLocation2(name), value)
	}

	fun setUniformMatrix2(name: String, values: FloatArray, count: Int) {
		GLES20.glUniformMatrix2fv(getUniformLocation2(name), count, false, values, 0)
	}

	/**
	 * index selects 0 to 2 in uniformLocations.
	 */
	fun setUniformMatrix4ByIndex(index: Int, values: FloatArray, count: Int) {
		GLES20.glUniformMatrix4fv(uniformLocations[index], count, false, values, 0)
	}

	fun setUniformMatrix4(name: String, values: FloatArray, count: Int) {
		GLES20.glUniformMatrix4fv(getUniformLocation2(name), count, false, values, 0)
	}

	fun setUniformVec2(name: String, values: FloatArray, count: Int) {
		GLES20.glUniform2fv(getUniformLocation2(name), count, values, 0)
	}

	fun setUniformVec3(name: String, values: FloatArray, count: Int) {
		GLES20.glUniform3fv(getUniformLocation2(name), count, values, 0)
	}

	fun setUniformVec4ByIndex(index: Int, values: FloatArray, count: Int) {
		GLES20.glUniform4fv(uniformLocations[index], count, values, 0)
	}

	// The water layer's names for setUniformVec2, setUniformVec4 and setUniformMatrix2.
	fun setVec2(name: String, values: FloatArray, count: Int) = setUniformVec2(name, values, count)

	fun setVec4(name: String, values: FloatArray, count: Int) = setUniformVec4(name, values, count)

	fun setMat2(name: String, values: FloatArray, count: Int) = setUniformMatrix2(name, values, count)

	fun setUniformVec4(name: String, values: FloatArray, count: Int) {
		GLES20.glUniform4fv(getUniformLocation2(name), count, values, 0)
	}
}
