/*
 * Builds the ASM visitor for each instrumented class. Both methods read the shared factory list
 * and the variant's parameters, and keep only the factories whose isInstrumentable accepts those
 * parameters.
 */
package ai.belmetor.plugin.core

import ai.belmetor.plugin.asmTransformation.util.createCompositeClassVisitor
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

abstract class CoreAsmClassFactory : AsmClassVisitorFactory<InstabugClassVisitorParameters> {

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor = IbgClassVisitorFactory.factories
        .filter { it.isInstrumentable(parameters.get()) }
        .createCompositeClassVisitor(
            Opcodes.ASM9,
            classContext,
            nextClassVisitor
        )

    /**
     * Ignores classData, so either every class is instrumented or, when no factory is enabled,
     * none is.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        IbgClassVisitorFactory.factories.any { it.isInstrumentable(parameters.get()) }
}
