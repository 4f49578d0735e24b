/*
 * Shared constants for the mapping upload: a version JSON template, the upload URL format whose
 * placeholder takes the domain, and the multipart field names and OS value that
 * UploadProguardMappingFileTask sends.
 */
package ai.belmetor.plugin.crash.tasks

internal const val APPLICATION_VERSION = "{\"code\":\"%d\", \"name\":\"%s\"}"
internal const val MAPPING_UPLOAD_URL = "https://%s/api/web/public/mappings"
internal const val FORM_FIELD_KEY_OS = "os"
internal const val FORM_FIELD_KEY_APP_TOKEN = "application_token"
internal const val FORM_FIELD_KEY_APP_VERSION_CODE = "app_version_code"
internal const val FORM_FIELD_KEY_APP_VERSION_NAME = "app_version_name"
internal const val FORM_FIELD_KEY_FILE = "mapping_file"
internal const val OS_FIELD_VALUE_ANDROID = "android"
