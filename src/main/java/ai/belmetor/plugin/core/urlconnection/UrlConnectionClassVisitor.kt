/*
 * Decides, per visited class, whether its methods get a UrlConnectionMethodVisitor that rewrites
 * openConnection calls. ASM delivers visit before any visitMethod, so visit records the class name
 * that visitMethod later checks against the blacklist. The same name is also handed to each method
 * visitor for logging.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

class UrlConnectionClassVisitor(
    private val asmVersion: Int,
    val nextVisitor: ClassVisitor,
    private val blacklistedClassNames: Array<String>,
    private val logger: BelmetorPluginLogger?,
) : ClassVisitor(asmVersion, nextVisitor) {

    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?,
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        // Stored after delegating, so the downstream visitor sees the header unchanged; a null
        // name never matches the blacklist.
        className = name
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor {
        val originalMethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Methods of blacklisted classes get the plain downstream visitor, so the handlers' own
        // openConnection calls are not redirected back into themselves.
        return if (blacklistedClassNames.contains(className)) {
            originalMethodVisitor
        } else {
            UrlConnectionMethodVisitor(asmVersion, originalMethodVisitor, className, name, logger)
        }
    }
}
