/*
 * Creates a new landscape directory under storage directory 6 and publishes its file URL as the
 * landscape id.
 */
package yo.lib.mp.model.landscape;

import app.core.Clock;

import rs.lib.mp.file.FsFile;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {
    @Override
    public void doRun() {
        String path = Disk.getStorageDirPath(6);
        // The name is "p" plus the current milliseconds, for example p1700000000000, so two calls
        // in the same millisecond get the same name.
        setLandscapeName("p" + Clock.currentTimeMs());
        String dirPath = path + "/" + getLandscapeName();
        String fileUrl = "file://" + dirPath;
        // A false result from mkdirs leaves the id null instead of a URL.
        if (!new FsFile(dirPath).mkdirs()) {
            fileUrl = null;
        }
        setId(fileUrl);
    }
}
