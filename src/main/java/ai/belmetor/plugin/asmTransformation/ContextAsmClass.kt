package ai.belmetor.plugin.asmTransformation

object ContextAsmClass : AsmClass() {

    override fun getName(): String {
        // Internal name with slashes; the descriptor is derived from it.
        return "android/content/Context"
    }
}
