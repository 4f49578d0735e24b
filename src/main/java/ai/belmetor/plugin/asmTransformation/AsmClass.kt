package ai.belmetor.plugin.asmTransformation

import ai.belmetor.plugin.asmTransformation.util.classToDescriptor

abstract class AsmClass {

    protected open val methods: Array<AsmMethod>? = null

    protected open val fields: Array<AsmField>? = null

    val constructorMethodName = "<init>"

    abstract val name: String

    val classDescriptor: String get() = name.classToDescriptor()

    /**
     * If there are multiple methods with the same name (for example functional programming or overloading)
     */
    val methodMap: Map<String, List<AsmMethod>> by lazy {
        // Overloads share a name, so each name maps to a list; a null methods array gives an empty
        // map.
        methods?.groupBy { it.name } ?: emptyMap()
    }

    val fieldMap: Map<String, AsmField> by lazy {
        // Fields are keyed by name alone; if two fields share a name, the last one wins.
        fields?.associateBy { it.name } ?: emptyMap()
    }
}
