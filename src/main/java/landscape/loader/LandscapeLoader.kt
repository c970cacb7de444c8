/*
 * Deletes a landscape's local file and passes it to ThumbnailInvalidator, located either from a
 * thumbnail URL or through the repository.
 */
package landscape.loader

import app.base2.ThumbnailInvalidator
import app.pritavan.LandscapeItem
import landscape.repo.FileLandscapeRepository
import rs.lib.mp.file.FsFile
import yo.lib.mp.model.landscape.LandscapeInfo

fun loadItem(item: LandscapeItem) {
    val path = item.thumbnailUrl ?: error("Required value was null.")
    val file = FsFile(path.replace("file://", ""))
    file.delete()
    ThumbnailInvalidator.invalidateFile(file)
}

fun loadInfo(info: LandscapeInfo) {
    val file = FileLandscapeRepository.getLandscapeFile(info)
    file.delete()
    ThumbnailInvalidator.invalidateFile(file)
}
