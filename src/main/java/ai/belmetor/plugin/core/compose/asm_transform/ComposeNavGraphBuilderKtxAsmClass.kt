/*
 * Describes the top-level composable and dialog functions of
 * androidx/navigation/compose/NavGraphBuilderKt as ASM names and descriptor strings, so that
 * bytecode can be matched against them. Each function appears twice. The plain form is one entry,
 * and the default form's descriptor adds an Int mask and an Object parameter, the shape Kotlin
 * uses for synthetic default-argument methods. Composable has a _2_7 and a _2_8 signature, and the
 * _2_8 one has one more Function1 before content. The six AsmMethod values fill methods, and
 * composableMethods and dialogMethods then regroup them by name through methodMap.
 */
package ai.belmetor.plugin.core.compose.asm_transform

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor
import ai.belmetor.plugin.asmTransformation.util.methodNameToDefault
import org.objectweb.asm.Opcodes

/**
 * A singleton, so the descriptor strings are built once, on first access to the object, and every
 * caller shares them.
 */
object ComposeNavGraphBuilderKtxAsmClass : AsmClass() {

    const val composableMethodName = "composable"
    const val dialogMethodName = "dialog"

    /**
     * The default variant is looked up under this name, which methodNameToDefault derives from
     * composableMethodName, so renaming the plain name changes both keys.
     */
    val defaultComposableMethodName =
        composableMethodName.methodNameToDefault()

    val defaultDialogMethodName =
        dialogMethodName.methodNameToDefault()

    /**
     * The receiver comes first because a Kotlin extension function compiles to a static method
     * that takes its receiver as its first argument. The parameters after it must stay in
     * declaration order, since a JVM descriptor matches by position.
     */
    private val composableMethodDesc_2_7 =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            // route
            String::class.getDescriptor() +
            // arguments
            List::class.getDescriptor() +
            // deepLinks
            List::class.getDescriptor() +
            // enterTransition
            Function1::class.getDescriptor() +
            // exitTransition
            Function1::class.getDescriptor() +
            // popEnterTransition
            Function1::class.getDescriptor() +
            // popExitTransition
            Function1::class.getDescriptor() +
            // content
            Function4::class.getDescriptor() +
            ")V"

    /**
     * Same list as composableMethodDesc_2_7 plus a trailing Int mask and Object handler: 9
     * parameters (receiver, route, arguments, deepLinks, four transitions, content) become 11,
     * which sets the default form apart from the plain one.
     */
    private val composableDefaultMethodDesc_2_7 =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            // route
            String::class.getDescriptor() +
            // arguments
            List::class.getDescriptor() +
            // deepLinks
            List::class.getDescriptor() +
            // enterTransition
            Function1::class.getDescriptor() +
            // exitTransition
            Function1::class.getDescriptor() +
            // popEnterTransition
            Function1::class.getDescriptor() +
            // popExitTransition
            Function1::class.getDescriptor() +
            // content
            Function4::class.getDescriptor() +
            // mask0
            "I" +
            // handler
            Any::class.getDescriptor() +
            ")V"

    /**
     * Differs from composableMethodDesc_2_7 only by the sizeTransform Function1 after
     * popExitTransition, so it has 10 parameters against 9 and the two descriptors never match the
     * same method.
     */
    private val composableMethodDesc_2_8 =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            // route
            String::class.getDescriptor() +
            // arguments
            List::class.getDescriptor() +
            // deepLinks
            List::class.getDescriptor() +
            // enterTransition
            Function1::class.getDescriptor() +
            // exitTransition
            Function1::class.getDescriptor() +
            // popEnterTransition
            Function1::class.getDescriptor() +
            // popExitTransition
            Function1::class.getDescriptor() +
            // sizeTransform
            Function1::class.getDescriptor() +
            // content
            Function4::class.getDescriptor() +
            ")V"

    /**
     * Default form of the _2_8 signature: its 10 parameters plus mask and handler, 12 in all.
     */
    private val composableDefaultMethodDesc_2_8 =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +
            // route
            String::class.getDescriptor() +
            // arguments
            List::class.getDescriptor() +
            // deepLinks
            List::class.getDescriptor() +
            // enterTransition
            Function1::class.getDescriptor() +
            // exitTransition
            Function1::class.getDescriptor() +
            // popEnterTransition
            Function1::class.getDescriptor() +
            // popExitTransition
            Function1::class.getDescriptor() +
            // sizeTransform
            Function1::class.getDescriptor() +
            // content
            Function4::class.getDescriptor() +
            // mask0
            "I" +
            // handler
            Any::class.getDescriptor() +
            ")V"

    /**
     * Dialog takes DialogProperties where composable takes transitions, and its content is a
     * Function3, giving 6 parameters: receiver, route, arguments, deepLinks, dialogProperties,
     * content.
     */
    private val dialogMethodDesc =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +

            // route
            String::class.getDescriptor() +

            // arguments
            List::class.getDescriptor() +

            // deepLinks
            List::class.getDescriptor() +

            // dialogProperties
            DialogPropertiesAsmClass.classDescriptor +

            // content
            Function3::class.getDescriptor() +
            ")V"

    /**
     * Adds the same Int mask and Object handler to the 6 dialog parameters, 8 in all.
     */
    private val dialogDefaultMethodDesc =
        "(" +
            NavGraphBuilderAsmClass.classDescriptor +

            // route
            String::class.getDescriptor() +

            // arguments
            List::class.getDescriptor() +

            // deepLinks
            List::class.getDescriptor() +

            // dialogProperties
            DialogPropertiesAsmClass.classDescriptor +

            // content
            Function3::class.getDescriptor() +

            // mask0
            "I" +
            // handler
            Any::class.getDescriptor() +
            ")V"

    /**
     * Plain and default variants share the same access flags, so only the name and the descriptor
     * tell the entries apart.
     */
    val composableMethod_2_7 = AsmMethod(
        name = composableMethodName,
        descriptor = composableMethodDesc_2_7,
        access = Opcodes.ACC_PUBLIC
    )

    val defaultComposableMethod_2_7 = AsmMethod(
        name = defaultComposableMethodName,
        descriptor = composableDefaultMethodDesc_2_7,
        access = Opcodes.ACC_PUBLIC
    )

    val composableMethod_2_8 = AsmMethod(
        name = composableMethodName,
        descriptor = composableMethodDesc_2_8,
        access = Opcodes.ACC_PUBLIC
    )

    val defaultComposableMethod_2_8 = AsmMethod(
        name = defaultComposableMethodName,
        descriptor = composableDefaultMethodDesc_2_8,
        access = Opcodes.ACC_PUBLIC
    )

    val dialogMethod = AsmMethod(
        name = dialogMethodName,
        descriptor = dialogMethodDesc,
        access = Opcodes.ACC_PUBLIC
    )

    val defaultDialogMethod = AsmMethod(
        name = defaultDialogMethodName,
        descriptor = dialogDefaultMethodDesc,
        access = Opcodes.ACC_PUBLIC
    )

    /**
     * Lists all six AsmMethod values. The four composable entries use only two names between them,
     * so they stay distinct only through their descriptors.
     */
    override val methods: Array<AsmMethod> = arrayOf(
        composableMethod_2_7,
        defaultComposableMethod_2_7,
        composableMethod_2_8,
        defaultComposableMethod_2_8,
        dialogMethod,
        defaultDialogMethod
    )

    /**
     * Looks up methodMap under the plain and the default composable name and joins the results.
     * orEmpty turns a missing name into no entries, so the array may be empty but the lookup does
     * not fail.
     */
    val composableMethods = (methodMap[composableMethodName].orEmpty() +
            methodMap[defaultComposableMethodName].orEmpty()).toTypedArray()

    /**
     * Same lookup for dialog, covering dialogMethod and defaultDialogMethod.
     */
    val dialogMethods = (methodMap[dialogMethodName].orEmpty() +
            methodMap[defaultDialogMethodName].orEmpty()).toTypedArray()

    /**
     * The internal class name, with slashes as ASM writes it, of the Kotlin file facade that holds
     * the top-level functions described above.
     */
    override val name: String
        get() = "androidx/navigation/compose/NavGraphBuilderKt"
}
