package rs.lib.mp.file

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.activity.idleUntil
import yo.activity.loadHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** ZipDownloadTask's extraction into a folder that an earlier extraction left behind (the host loads once per class). */
@RunWith(RobolectricTestRunner::class)
class ZipDownloadLeftoverTest {
    /** A pack whose folder still holds a file from an extraction cut short fails its download, as a task error. */
    @Test
    fun aFileLeftByAnEarlierExtractionFailsTheDownload() {
        loadHost()
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            for (name in listOf("a.txt", "b.txt")) {
                it.putNextEntry(ZipEntry(name))
                it.write(name.toByteArray())
            }
        }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/res/leftover_1.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size().toLong())
            exchange.responseBody.use { it.write(zip.toByteArray()) }
        }
        server.start()
        try {
            val folder = File(StoragePaths.getFilesDirPath(), "zip_leftover_test/leftover_1")
            folder.mkdirs()
            File(folder, "a.txt").writeText("a.txt")
            val task = ZipDownloadTask("leftover", 1, "http://127.0.0.1:${server.address.port}/res", "zip_leftover_test")
            task.files = listOf("a.txt", "b.txt")
            task.start()
            idleUntil { task.isFinished }
            assertTrue(task.isFinished)
            assertNotNull(task.error)
        } finally {
            server.stop(0)
        }
    }
}
