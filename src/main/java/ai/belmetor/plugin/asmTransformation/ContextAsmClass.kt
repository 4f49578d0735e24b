/*
 * Describes android.content.Context by internal name; no methods or fields, so both maps are
 * empty.
 */
package ai.belmetor.plugin.asmTransformation

object ContextAsmClass : AsmClass() {

    override val name: String = "android/content/Context"
}
