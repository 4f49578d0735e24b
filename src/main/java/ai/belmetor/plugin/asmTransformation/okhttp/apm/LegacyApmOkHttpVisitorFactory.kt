/*
 * Builds one LegacyApmOkHttpVisitor per class, passing it the stored ASM API version and the next
 * visitor in the chain.
 */
package ai.belmetor.plugin.asmTransformation.okhttp.apm

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import org.objectweb.asm.ClassVisitor

class LegacyApmOkHttpVisitorFactory(
    private val asmVersion: Int
) : CompositeClassVisitorFactory<LegacyApmOkHttpVisitor> {

    override fun createClassVisitor(nextVisitor: ClassVisitor): LegacyApmOkHttpVisitor {
        return LegacyApmOkHttpVisitor(asmVersion, nextVisitor)
    }
}
