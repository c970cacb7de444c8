/*
 * Predicate that decides whether a given FsFile is accepted.
 */
package rs.lib.mp.file;

public interface WallpaperColorsFilter {
    boolean matches(FsFile file);
}
