package ai.belmetor.plugin.testing

import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipInputStream

/** The stubs/ mapping endpoint, run as its own process on a free local port. */
class MappingServer(val token: String) : AutoCloseable {
    val folder: File = Files.createTempDirectory("belmetor-uploads").toFile()
    /**
     * Kept beside the folder, not in it, so the folder holds only uploads.
     */
    private val output = File(folder.parentFile, "${folder.name}.log")
    /**
     * Port 0 lets the server pick a free port; the source path is relative to the working
     * directory.
     */
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        File("stubs/mapping-server/MappingUploadServer.java").absolutePath,
        "0", token, folder.path,
    ).redirectErrorStream(true).redirectOutput(output).start()

    /**
     * Polls the log every 100 ms for up to a minute, or until the server exits.
     */
    val port: Int = run {
        val deadline = System.currentTimeMillis() + 60_000
        var port: Int? = null
        while (port == null && process.isAlive && System.currentTimeMillis() < deadline) {
            port = Regex("listening on port (\\d+)").find(output.readText())?.groupValues?.get(1)?.toInt()
            if (port == null) Thread.sleep(100)
        }
        port ?: error("mapping server did not start: ${output.readText()}")
    }

    val url = "http://localhost:$port/api/web/public/mappings"

    /** The lines the server printed for the requests it answered. */
    fun lines() = output.readLines().drop(1)

    /** The fields and the zip's entries (name to text) of the [n]th accepted upload. */
    fun upload(n: Int): Pair<Properties, Map<String, String>> {
        // For a zip without a comment that record is the last 22 bytes, its signature the first
        // four of them.
        val zip = File(folder, "upload-$n.zip").readBytes()
        // The zip arrived whole: it ends with its end-of-central-directory record.
        check(zip.copyOfRange(zip.size - 22, zip.size - 18).contentEquals(byteArrayOf(0x50, 0x4b, 5, 6))) { "zip has trailing bytes" }
        val fields = Properties().apply { File(folder, "upload-$n.properties").reader().use { load(it) } }
        val entries = ZipInputStream(zip.inputStream()).use { entries ->
            generateSequence { entries.nextEntry }.associate { it.name to entries.readBytes().decodeToString() }
        }
        return fields to entries
    }

    override fun close() {
        process.destroy()
    }
}
