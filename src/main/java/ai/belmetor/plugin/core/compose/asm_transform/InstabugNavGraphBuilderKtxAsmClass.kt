/*
 * Declares the owner class, method names and JVM descriptors of the replacement navigation
 * functions that rewritten call sites are sent to. The descriptors are built by joining strings
 * for three variants: the _2_7 composable, the _2_8 composable and the dialog. Each variant has a
 * plain form and a default-argument form. The default form's name comes from methodNameToDefault
 * applied to the plain name. Each resulting AsmMethod is exposed on its own and also gathered into
 * the methods array.
 */
package ai.belmetor.plugin.core.compose.asm_transform

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor
import ai.belmetor.plugin.asmTransformation.util.methodNameToDefault

/**
 * Describes the replacement functions in ai/belmetor/compose/NavGraphBuilderKtxKt that rewritten call
 * sites are pointed at. Each entry pairs a method name with a JVM descriptor, so both must match
 * the compiled replacement exactly or the call fails to link at runtime.
 */
internal object InstabugNavGraphBuilderKtxAsmClass : AsmClass() {

    /**
     * Internal class name written with slashes, so it can be placed directly as the owner of a
     * method instruction. The class visitor also compares each visited class against it, so the
     * replacement class itself is never rewritten.
     */
    override val name: String = "ai/belmetor/compose/NavGraphBuilderKtxKt"
    const val composableMethodName_2_7: String = "belmetorComposable_2_7"
    val defaultComposableMethodName_2_7: String =
        composableMethodName_2_7.methodNameToDefault()
    const val composableMethodName_2_8: String = "belmetorComposable_2_8"
    val defaultComposableMethodName_2_8: String =
        composableMethodName_2_8.methodNameToDefault()
    const val dialogMethodName: String = "belmetorDialog"
    val defaultDialogMethodName: String = dialogMethodName.methodNameToDefault()

    /**
     * The NavGraphBuilder receiver comes first because an extension function becomes a static
     * method that takes its receiver as the first parameter. After it come a String, two Lists,
     * four Function1 transitions and the Function4 content. That makes nine parameters, returning
     * void.
     */
    private val composableMethodDesc_2_7 = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            Function1::class.getDescriptor() + // enterTransition
            Function1::class.getDescriptor() + // exitTransition
            Function1::class.getDescriptor() + // popEnterTransition
            Function1::class.getDescriptor() + // popExitTransition
            Function4::class.getDescriptor() + // content
            ")V"

    /**
     * This is the plain _2_7 form plus an int and an Object, matching Kotlin's default-argument
     * bridge. That bridge takes a bitmask of omitted arguments and a trailing marker, giving
     * eleven parameters in all.
     */
    private val composableDefaultMethodDesc_2_7 = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            Function1::class.getDescriptor() + // enterTransition
            Function1::class.getDescriptor() + // exitTransition
            Function1::class.getDescriptor() + // popEnterTransition
            Function1::class.getDescriptor() + // popExitTransition
            Function4::class.getDescriptor() + // content
            "I" +
            Any::class.getDescriptor() +
            ")V"

    /**
     * Differs from the _2_7 form only by a fifth Function1 placed before the content, giving ten
     * parameters. Because of that extra parameter, a call built against one form never matches the
     * other.
     */
    private val composableMethodDesc_2_8 = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            Function1::class.getDescriptor() + // enterTransition
            Function1::class.getDescriptor() + // exitTransition
            Function1::class.getDescriptor() + // popEnterTransition
            Function1::class.getDescriptor() + // popExitTransition
            Function1::class.getDescriptor() + // sizeTransform
            Function4::class.getDescriptor() + // content
            ")V"

    private val composableDefaultMethodDesc_2_8 = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            Function1::class.getDescriptor() + // enterTransition
            Function1::class.getDescriptor() + // exitTransition
            Function1::class.getDescriptor() + // popEnterTransition
            Function1::class.getDescriptor() + // popExitTransition
            Function1::class.getDescriptor() + // sizeTransform
            Function4::class.getDescriptor() + // content
            "I" +
            Any::class.getDescriptor() +
            ")V"

    /**
     * Dialog form: receiver, String, two Lists, the dialog properties and a Function3 content
     * lambda, making six parameters. The default form below adds the same int and Object pair, for
     * eight.
     */
    private val dialogMethodDesc = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            DialogPropertiesAsmClass.classDescriptor +
            Function3::class.getDescriptor() +
            ")V"

    private val dialogDefaultMethodDesc = "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            String::class.getDescriptor() +
            List::class.getDescriptor() +
            List::class.getDescriptor() +
            DialogPropertiesAsmClass.classDescriptor +
            Function3::class.getDescriptor() +
            "I" +
            Any::class.getDescriptor() +
            ")V"

    /**
     * The name and the descriptor must both equal the compiled replacement, because a method
     * instruction links by owner, name and descriptor together.
     */
    val composableMethod_2_7 = AsmMethod(name = composableMethodName_2_7, descriptor = composableMethodDesc_2_7)
    val defaultComposableMethod_2_7 = AsmMethod(name = defaultComposableMethodName_2_7, descriptor = composableDefaultMethodDesc_2_7)
    val composableMethod_2_8 = AsmMethod(name = composableMethodName_2_8, descriptor = composableMethodDesc_2_8)
    val defaultComposableMethod_2_8 = AsmMethod(name = defaultComposableMethodName_2_8, descriptor = composableDefaultMethodDesc_2_8)
    val dialogMethod = AsmMethod(name = dialogMethodName, descriptor = dialogMethodDesc)
    val defaultDialogMethod = AsmMethod(name = defaultDialogMethodName, descriptor = dialogDefaultMethodDesc)

    /**
     * Collects all six methods, the plain and default form of each of the three variants, in
     * declaration order.
     */
    override val methods: Array<AsmMethod> = arrayOf(
        composableMethod_2_7,
        defaultComposableMethod_2_7,
        composableMethod_2_8,
        defaultComposableMethod_2_8,
        dialogMethod,
        defaultDialogMethod
    )
}
