/*
 * Names the runtime event dispatcher class and its paired pre/post fragment lifecycle hooks, and
 * builds a static call instruction for each hook ahead of time. Every hook shares one descriptor:
 * it takes a single argument of the type given by AndroidXFragmentAsmClass and returns void. An
 * injected call therefore only needs that fragment reference on the operand stack. Callers look up
 * an instruction in methodCallerNode using one of the method-name constants. Object properties
 * initialize from top to bottom, so name and fragmentEventDescriptor must be set before the map is
 * built.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodInsnNode

internal object FragmentEventDispatcherAsmClass : AsmClass() {
    /**
     * This is the internal JVM form, with slashes rather than dots. It becomes the owner of every
     * MethodInsnNode below, so renaming the runtime class means changing only this string.
     */
    override val name: String = "ai/belmetor/apm/fragment/FragmentEventDispatcher"

    /**
     * Each hook is a Pre and Post pair around one lifecycle step. These strings serve both as the
     * invoked method names and as the keys of methodCallerNode. They must match the static methods
     * on the runtime class exactly, or the injected call fails at run time with NoSuchMethodError.
     */
    const val onFragmentPreAttachMethod = "onFragmentPreAttach"
    const val onFragmentPostAttachMethod = "onFragmentPostAttach"

    const val onFragmentPreCreateMethod = "onFragmentPreCreate"
    const val onFragmentPostCreateMethod = "onFragmentPostCreate"

    const val onFragmentPreCreateViewMethod = "onFragmentPreCreateView"
    const val onFragmentPostCreateViewMethod = "onFragmentPostCreateView"

    const val onFragmentPreViewCreatedMethod = "onFragmentPreViewCreated"
    const val onFragmentPostViewCreatedMethod = "onFragmentPostViewCreated"

    const val onFragmentPreActivityCreatedMethod = "onFragmentPreActivityCreated"
    const val onFragmentPostActivityCreatedMethod = "onFragmentPostActivityCreated"

    const val onFragmentPreViewStateRestoreMethod = "onFragmentPreViewStateRestore"
    const val onFragmentPostViewStateRestoreMethod = "onFragmentPostViewStateRestore"

    const val onFragmentPreStartMethod = "onFragmentPreStart"
    const val onFragmentPostStartMethod = "onFragmentPostStart"

    const val onFragmentPreResumeMethod = "onFragmentPreResume"
    const val onFragmentPostResumeMethod = "onFragmentPostResume"

    /**
     * DeAttach is spelled as it stands here, and the runtime class has to use the same spelling
     * for the call to link.
     */
    const val onFragmentPreDeAttachMethod = "onFragmentPreDeAttach"
    const val onFragmentPostDeAttachMethod = "onFragmentPostDeAttach"

    /**
     * One descriptor serves all eighteen hooks: one parameter of the fragment type and a V (void)
     * return. For example, if the fragment descriptor were Lpkg/Frag; this would read
     * (Lpkg/Frag;)V. It is a plain val computed at object initialization, not a const, because it
     * interpolates another object's property.
     */
    val fragmentEventDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor})V"

    /**
     * Maps each hook name to a prepared INVOKESTATIC node whose owner is name. The final false
     * marks that owner as a class rather than an interface. Tracing onFragmentPreStartMethod: the
     * node calls FragmentEventDispatcher.onFragmentPreStart with fragmentEventDescriptor, popping
     * one fragment reference and pushing nothing. Adding a hook needs a constant, a matching
     * runtime method and an entry here. Looking up a name that is absent from the map returns
     * null.
     */
    val methodCallerNode: Map<String, MethodInsnNode> = mapOf(
        onFragmentPreAttachMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreAttachMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostAttachMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostAttachMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreCreateMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreCreateMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostCreateMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostCreateMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreCreateViewMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreCreateViewMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostCreateViewMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostCreateViewMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreViewCreatedMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreViewCreatedMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostViewCreatedMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostViewCreatedMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreActivityCreatedMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreActivityCreatedMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostActivityCreatedMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostActivityCreatedMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreViewStateRestoreMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreViewStateRestoreMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostViewStateRestoreMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostViewStateRestoreMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreStartMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreStartMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostStartMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostStartMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreResumeMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreResumeMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostResumeMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostResumeMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPreDeAttachMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPreDeAttachMethod,
                    fragmentEventDescriptor,
                    false
                ),
        onFragmentPostDeAttachMethod to
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    name,
                    onFragmentPostDeAttachMethod,
                    fragmentEventDescriptor,
                    false
                )
    )
}
