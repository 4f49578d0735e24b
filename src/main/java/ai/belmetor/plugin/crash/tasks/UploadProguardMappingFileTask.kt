/*
 * Uploads one mapping file per run. It takes either the custom file or the first existing file of
 * the variant's collection, zips it next to the source, and posts it as a multipart form. The form
 * carries the OS, the version code and name, and the application token. The target URL comes from
 * the explicit property, else the domain left in BelmetorDomainProvider by BelmetorConfigTask,
 * else Constants.DOMAIN. Every failure becomes a GradleException, and the zip is deleted only
 * after an accepted response.
 */
package ai.belmetor.plugin.crash.tasks

import ai.belmetor.plugin.crash.utilities.BelmetorDomainProvider
import ai.belmetor.plugin.networking.Constants
import ai.belmetor.plugin.networking.FileUploader
import ai.belmetor.plugin.utilities.log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * Uploads the proguard/r8(mapping.txt) file to the Belmetor dashboard.
 */
internal abstract class UploadProguardMappingFileTask : DefaultTask() {

    /**
     * This property will not be provided/set when [customFileProvided] equals true.
     */
    @get:InputFiles
    abstract var mappingFiles: Provider<FileCollection>

    /**
     * This property will be provided/set when [customFileProvided] equals true.
     */
    @get:InputFiles
    @get:Optional
    abstract val customMappingFile: RegularFileProperty

    /**
     * Chooses the source in mappingFile: true reads customMappingFile, false scans mappingFiles.
     */
    @get:Input
    abstract val customFileProvided: Property<Boolean>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    @get:Optional
    abstract val applicationToken: Property<String>

    /**
     * When false, the action returns before any file lookup, token check or network call, so a
     * missing token or mapping file cannot fail the build.
     */
    @get:Input
    abstract val autoUploadEnabled: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val uploadUrl: Property<String>

    /**
     * Used only for logging, e.g. code 12 and name 1.2 give {"code":"12", "name":"1.2"}.
     */
    private val applicationVersion: String
        get() = String.format(APPLICATION_VERSION, versionCode.get(), versionName.get())

    @TaskAction
    fun uploadMappingFile() {
        log("[BelmetorPlugin-CR]: Starting mapping file upload.")
        if (!autoUploadEnabled.get()) {
            logger.warn(
                "[BelmetorPlugin-CR]: Auto upload is disabled in plugin configurations .. skipping mapping upload",
            )
            return
        }

        // Zipping runs before the token check, so a missing mapping file is reported ahead of a
        // missing token.
        val zipToUpload = zip(mappingFile)
        val token = applicationToken.orNull
            ?: throw GradleException("Please add your application token to the plugin configuration.")
        val uploadUrl = resolvedUploadUrl

        log(
            """
            [BelmetorPlugin-CR]: Initiating mapping upload request with configurations
                File to upload = $zipToUpload
                Uploading to = $uploadUrl
                App Version = $applicationVersion
                Token = ${token.take(4)}****
        """.trimIndent(),
        )

        // Any exception while building or sending the request is rethrown as a GradleException
        // with the cause attached. On success, upload() yields the response code checked below.
        runCatching {
            FileUploader(requestUrl = uploadUrl, charset = Charsets.UTF_8).apply {
                addFormField(FORM_FIELD_KEY_OS, OS_FIELD_VALUE_ANDROID)
                addFormField(FORM_FIELD_KEY_APP_VERSION_CODE, versionCode.get().toString())
                addFormField(FORM_FIELD_KEY_APP_VERSION_NAME, versionName.get())
                addFormField(FORM_FIELD_KEY_APP_TOKEN, token)
                addFilePart(FORM_FIELD_KEY_FILE, zipToUpload)
            }.upload()
        }.onFailure {
            throw GradleException("Error while uploading mapping files $it.", it)
        }.onSuccess {
            // Any code above 299 fails the build, including 3xx redirects, and the zip is then
            // left in place.
            if (it > 299) {
                throw GradleException("Couldn't upload mapping files, response code: $it")
            }

            logger.warn("Mapping files were uploaded successfully. deleting zip file..")
            // A failed delete only logs a warning and does not fail the task.
            if (zipToUpload.delete()) {
                log("File Deleted successfully")
            } else {
                logger.warn("something went wrong while deleting the zip file")
            }
        }
    }

    /**
     * Throws instead of returning null. Without a custom file, the first existing file in the
     * collection's iteration order wins.
     */
    private val mappingFile: File
        get() =
            if (customFileProvided.get()) {
                customMappingFile.get().asFile.takeIf { it.exists() }
                    ?: throw GradleException("Could not find mapping files in the provided path.")
            } else {
                mappingFiles.get().files.firstOrNull { it.exists() }
                    ?: throw GradleException("Could not find mapping files.")
            }

    /**
     * Returns an archive holding a single entry for the source file.
     */
    private fun zip(sourceFile: File): File {
        // Written beside the source, e.g. mapping.txt gives belmetor-mapping.zip in the same
        // directory.
        val zipFile = File(sourceFile.parent, "belmetor-" + sourceFile.nameWithoutExtension + ".zip")

        // An archive left from an earlier run is replaced, not appended to.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        zipFile.createNewFile()

        // use closes the whole stream chain, which writes the zip's closing directory; without the
        // close the archive would be incomplete.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            writeInto(sourceFile, zos)
        }

        return zipFile
    }

    private fun writeInto(
        sourceFile: File,
        zos: ZipOutputStream,
    ) {
        // The entry keeps only the file name, not its directory, e.g. mapping.txt.
        val ze = ZipEntry(sourceFile.name)
        zos.putNextEntry(ze)

        FileInputStream(sourceFile).use { `in` ->
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // Copies in 1024-byte chunks until read returns -1. Only bytesRead bytes are written
            // because the last chunk may be short.
            while (`in`.read(buffer).also { bytesRead = it } != -1) {
                zos.write(buffer, 0, bytesRead)
            }
        }

        zos.closeEntry()
    }

    /**
     * An explicit uploadUrl is used as-is. Otherwise the stored domain, or the default constant,
     * fills the host placeholder of MAPPING_UPLOAD_URL.
     */
    private val resolvedUploadUrl: String
        get() = if (uploadUrl.isPresent) {
            uploadUrl.get()
        } else {
            BelmetorDomainProvider.belmetorDomain?.let {
                String.format(MAPPING_UPLOAD_URL, it)
            } ?: String.format(MAPPING_UPLOAD_URL, Constants.DOMAIN)
        }
}
