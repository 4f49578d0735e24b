package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.utilities.isAGPProGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareDexGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareProGuardMinificationEnabled

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project

internal object ConfigParserRegistryFactory {
    /**
     * Detects which obfuscation tool is used and returns its matching
     * [ConfigParserRegistry], or `null` if none of the supported tools are found.
     *
     * @param project The project to detect obfuscation tool for.
     * @param variant The variant to detect obfuscation tool for.
     */
    fun getConfigParserRegistry(
        project: Project,
        variant: ApplicationVariant,
    ): ConfigParserRegistry? {
        // Order matters: the first matching check wins, so GuardSquare ProGuard is preferred over
        // DexGuard, and both over AGP minification.
        return when {
            variant.isGuardSquareProGuardMinificationEnabled(project) -> GuardSquareProGuardConfigParserRegistry(
                project, variant
            )

            variant.isGuardSquareDexGuardMinificationEnabled(project) -> DexGuardConfigParserRegistry(
                project, variant
            )

            // AGP minification is checked last, after the GuardSquare tools.
            variant.isAGPProGuardMinificationEnabled(project) -> AGPProGuardConfigParserRegistry(project, variant)

            else -> null
        }
    }
}
