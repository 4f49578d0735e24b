package ai.belmetor.plugin.crash.utilities

import java.util.Locale

/**
 * Upper-cases the first character, as variant names are written inside task names.
 */
internal fun String.capitalize(): String = replaceFirstChar { it.titlecase(Locale.US) }
