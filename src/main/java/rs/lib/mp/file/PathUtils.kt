/*
 * Splits path strings into parent directory, file name, base name and extension as pure text,
 * without touching the filesystem. getBaseName and getParentDirPath cut off everything from the
 * first "?" and accept both "/" and "\\" as separators, while getFileName looks only for "/".
 */
package rs.lib.mp.file

object PathUtils {

    @JvmStatic
    fun getExtension(path: String?): String? {
        if (path == null) return null
        var s = getBaseName(path)
        if (s == null) return null
        // The extension is what follows the last dot of the base name, e.g. "a/b.tar.gz" gives
        // "gz". A name with no dot gives null, and a trailing dot gives "".
        var pos = s.lastIndexOf(".")
        if (pos != -1) {
            s = s.substring(pos + 1)
        } else {
            s = null
        }
        return s
    }

    @JvmStatic
    fun getFileName(path: String?): String? {
        if (path == null) return null
        var s = path
        val pos = s.lastIndexOf("/")
        if (pos != -1) {
            s = s.substring(pos + 1)
        }
        return s
    }

    @JvmStatic
    fun getParentDirPath(path: String?): String? {
        if (path == null) return null
        var s = path
        val pos = s.indexOf("?")
        if (pos != -1) {
            s = s.substring(0, pos)
        }
        // Whichever separator kind appears last wins, e.g. "a\\b/c" splits at the "/".
        var sepPos = s.lastIndexOf("/").coerceAtLeast(s.lastIndexOf("\\"))

        // trailing separator: drop it and use the previous one
        if (sepPos == s.length - 1) {
            s = s.substring(0, sepPos)
            sepPos = s.lastIndexOf("/").coerceAtLeast(s.lastIndexOf("\\"))
        }

        // E.g. "a/b/" is trimmed to "a/b" and yields "a", while "/x" yields "" and a bare "x",
        // having no separator, yields null.
        if (sepPos != -1) {
            s = s.substring(0, sepPos)
        } else {
            return null
        }
        return s
    }

    /**
     * checkNotNull throws IllegalStateException when getParentDirPath returns null, e.g. for a
     * path with no separator.
     */
    @JvmStatic
    fun getParentDirOrThrow(path: String): String = checkNotNull(getParentDirPath(path))


    fun getBaseName(path: String?): String? {
        if (path == null) return null
        var s = path
        val pos = s.indexOf("?")
        if (pos != -1) {
            s = s.substring(0, pos)
        }
        var sepPos = s.lastIndexOf("/").coerceAtLeast(s.lastIndexOf("\\"))
        if (sepPos != -1) {
            s = s.substring(sepPos + 1)
        }
        return s
    }

    @JvmStatic
    fun hasScheme(path: String?): Boolean {
        return path != null && path.indexOf("://") != -1
    }
}
