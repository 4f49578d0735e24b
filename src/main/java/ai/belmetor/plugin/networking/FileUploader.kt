package ai.belmetor.plugin.networking

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset

/**
 * Line feed: "\r\n"
 */
private const val LINE_FEED = "\r\n";

/**
 * Size of the buffer to read/write data
 */
private const val INT_BUFFER_SIZE = 1024 * 1024;

class FileUploader(private val requestUrl: String, private val charset: Charset) {

    /**
     * Millisecond timestamp between "===" markers; it must never appear inside any part body or
     * the server will split the body there.
     */
    private val boundary: String by lazy {
        "===" + System.currentTimeMillis() + "==="
    }

    /**
     * Lazy, so the connection opens on the first write; every part must be added before upload,
     * because the request can be sent only once.
     */
    private val httpConnection: HttpURLConnection by lazy {
        val url = URL(requestUrl)
        (url.openConnection() as HttpURLConnection).also {
            it.useCaches = false
            it.doOutput = true
            it.doInput = true
            // Streams in 1 MiB chunks, so the body is never buffered whole and no Content-Length
            // is needed.
            it.setChunkedStreamingMode(INT_BUFFER_SIZE)
            it.setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary"
            )
        }
    }

    private val outputStream: OutputStream by lazy {
        httpConnection.outputStream
    }

    private val writer: PrintWriter by lazy {
        PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }

    /**
     * Adds a plain text form field section to the request
     * @param name field name
     * @param value field value
     */
    fun addFormField(name: String, value: String?) {
        appendWithLineFeed(writer, "--$boundary")
        appendWithLineFeed(writer, "Content-Disposition: form-data; name=\"$name\"")
        appendWithLineFeed(writer, "Content-Type: text/plain; charset=$charset")
        appendLineFeed(writer)
        appendWithLineFeed(writer, value)
        writer.flush()
    }

    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    @Throws(IOException::class)
    fun addFilePart(fieldName: String, uploadFile: File) {
        val fileName = uploadFile.name

        appendWithLineFeed(writer, "--$boundary")
        appendWithLineFeed(writer, "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"")
        // guessContentTypeFromName can return null for unknown extensions, which would be written
        // as the text "null".
        appendWithLineFeed(writer, "Content-Type: ${URLConnection.guessContentTypeFromName(fileName)}")
        appendWithLineFeed(writer, "Content-Transfer-Encoding: binary")
        // The blank line ends the part headers; flushing here pushes the text out before raw file
        // bytes go straight to outputStream, keeping them in order.
        appendLineFeedAndFlush(writer)

        FileInputStream(uploadFile).use { inputStream ->
            val buffer = ByteArray(INT_BUFFER_SIZE)
            var bytesRead: Int
            // read returns -1 at end of file; only bytesRead bytes are written, so a short final
            // read adds no stale buffer data.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        }

        // Ends the file content with CRLF before the next boundary line.
        appendLineFeedAndFlush(writer)
    }


    /**
     * Completes the request and receives response from the server.
     * @return the HTTP response code returned by the server.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun upload(): Int {
        // Writes the closing "--boundary--" delimiter, then closes the writer to finish the body;
        // responseCode then blocks until the server answers.
        appendWithLineFeed(writer, "--$boundary--")
        writer.close()
        return httpConnection.responseCode
    }

    private fun appendLineFeed(writer: PrintWriter): PrintWriter = writer.append(LINE_FEED)

    private fun appendLineFeedAndFlush(writer: PrintWriter) = appendLineFeed(writer).flush()

    private fun appendWithLineFeed(writer: PrintWriter, csq: CharSequence?): PrintWriter =
        writer.append(csq).let(::appendLineFeed)
}
