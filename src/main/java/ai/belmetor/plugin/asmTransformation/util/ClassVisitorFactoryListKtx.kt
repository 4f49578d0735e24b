/*
 * Chains a list of factories into one ClassVisitor pipeline. Each factory's visitor receives the
 * previously built visitor as its next one, and the last one built is returned. As a result, the
 * final factory's visitor sees class events first and nextClassVisitor sees them last. Only the
 * first call, gated by the shared hasLogged flag, records and logs the chain of visitor class
 * names.
 */
package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import com.android.build.api.instrumentation.ClassContext
import java.util.concurrent.atomic.AtomicBoolean
import org.objectweb.asm.ClassVisitor

private val hasLogged = AtomicBoolean(false)

internal fun List<IbgClassVisitorFactory>.createCompositeClassVisitor(
    asmApiVersion: Int,
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
): ClassVisitor {
    var previousVisitor: ClassVisitor = nextClassVisitor
    // Because getAndSet is atomic, even concurrent calls leave just one that sees false and logs.
    val shouldLog = !hasLogged.getAndSet(true)
    val visitorNames = if (shouldLog) StringBuilder() else null

    for (factory in this) {
        val classVisitor = factory.createClassVisitor(
            asmVersion = asmApiVersion,
            classContext = classContext,
            nextClassVisitor = previousVisitor
        )

        visitorNames?.let { addVisitorName(it, classVisitor) }
        previousVisitor = classVisitor
    }

    visitorNames?.let { logClassVisitors(it) }

    // For an empty list this is nextClassVisitor unchanged.
    return previousVisitor
}

private fun addVisitorName(visitorNames: StringBuilder, visitor: ClassVisitor) {
    try {
        visitorNames.append(" -> ${visitor.javaClass.simpleName}")
    } catch (e: Exception) {
        visitorNames.append(" -> [error: ${e.message}]")
    }
}

private fun logClassVisitors(logMessage: StringBuilder) {
    BelmetorPluginLogger.instance?.log(
        "IBGVisitors$logMessage"
    )
}
