/*
 * Copies everything from a readable channel into a file channel, forces the data to storage and
 * closes both channels, even when the copy fails.
 */
package app.util

import android.os.Build
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel

object FileCopyUtils {

    @Throws(IOException::class)
    fun copyChannel(input: ReadableByteChannel, output: FileChannel) {
        try {
            // On API level M and below the copy goes through streams in 4 KB chunks until read
            // returns 0 or less. Newer versions use transferFrom, which writes from file position
            // 0 with an unbounded count.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                val ins = Channels.newInputStream(input)
                val fos = Channels.newOutputStream(output)
                val buf = ByteArray(4 * 1024)
                var nRead: Int
                while (true) {
                    nRead = ins.read(buf)
                    if (nRead <= 0) break
                    fos.write(buf, 0, nRead)
                }
            } else {
                output.transferFrom(input, 0, Long.MAX_VALUE)
            }
            // force(false) flushes the file content but not its metadata.
            output.force(false)
        } finally {
            input.close()
            output.close()
        }
    }
}
