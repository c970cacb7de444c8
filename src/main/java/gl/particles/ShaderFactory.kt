/*
 * Caches ShaderProgram instances by file path and macro set, each with a reference count. acquire
 * returns a matching program and raises its count, or builds a new one with count 1. release
 * lowers the count and, at the last reference, deletes the GL program (now or after the frame) and
 * drops the entry. clear and reset empty the list without deleting any program.
 */
package gl.particles

import rs.lib.mp.pixi.MpPixiRenderer

// keeps track of shaders and handles disposal
class ShaderFactory {
  private val entries = ArrayList<Pair<ShaderProgram, Int>>()

  fun reset() = clear()

  fun clear() =  entries.clear()

  /** find cached or creates new */
  fun acquire(
    renderer: MpPixiRenderer,
    filePath: String,
    macros: Set<String> = emptySet()
  ): ShaderProgram {
    for ((index, entry) in entries.withIndex()) {
      val shader = entry.first
      if (shader.filePath == filePath && shader.macros == macros) {
        entries[index] = Pair(entry.first, entry.second + 1)
        return entries[index].first
      }
    }

    return ShaderProgram(renderer, filePath, macros).apply {
      entries.add(Pair(this, 1))
    }
  }

  fun release(shader: ShaderProgram?, immediately: Boolean = false): Boolean {
    if (shader == null) return false

    for ((index, entry) in entries.withIndex()) {
      val procShader = entry.first
      if (procShader.filePath == shader.filePath && procShader.macros == shader.macros) {
        val instanceCount = entry.second
        // Matching is by path and macros, not identity, so any program with the same key
        // decrements the shared entry.
        if (instanceCount == 1) {
          // With immediately set, delete() runs now. Otherwise deletion waits for postAfterFrame.
          if (immediately) procShader.delete()
          else procShader.renderer.postAfterFrame { procShader.delete() }
          entries.removeAt(index)
          return true
        } else {
          entries[index] = Pair(entry.first, instanceCount - 1 )
        }
      }
    }

    return false
  }
}
