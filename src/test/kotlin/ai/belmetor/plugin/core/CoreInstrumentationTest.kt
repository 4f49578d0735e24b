/*
 * Checks the bytecode rewriting that the library plugin registers with AGP. Each test evaluates a
 * build whose plugin block picks which rewrites are on, runs AGP's instrumentation for the release
 * variant over an OkHttp jar or over classes written with ASM, and reads back the calls in chosen
 * methods. The constants spell call sites as owner.name followed by the descriptor, the same form
 * calls() returns, so expectations compare as plain strings. instrumentedClasses also runs ASM's
 * verifier, so a rewrite that leaves a bad stack fails the test even when the calls look right.
 */
package ai.belmetor.plugin.core

import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.appBuildGradle
import ai.belmetor.plugin.testing.calls
import ai.belmetor.plugin.testing.classNode
import ai.belmetor.plugin.testing.classesIn
import ai.belmetor.plugin.testing.method
import ai.belmetor.plugin.testing.testInput
import ai.belmetor.plugin.testing.writeClass
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.Opcodes.ACONST_NULL
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.BIPUSH
import org.objectweb.asm.Opcodes.ICONST_0
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import java.io.File

private const val TRANSFORM = "ai/belmetor/library/okhttp/Transform"
private const val BUILDER = "Lokhttp3/OkHttpClient\$Builder;"
private const val FACTORY = "Lokhttp3/EventListener\$Factory;"
private const val V2_INTERCEPTOR = "$TRANSFORM.addLuciqV2Interceptor($BUILDER)V"
private const val V2_EVENT_LISTENER = "$TRANSFORM.wrapInLuciqV2ListenerFactory($FACTORY)$FACTORY"
private const val LEGACY_INTERCEPTOR = "$TRANSFORM.addBelmetorLegacyInterceptor($BUILDER)V"
private const val APM_INTERCEPTOR = "ai/belmetor/library/util/OkHttpBuilderKtxKt.addBelmetorApmInterceptor($BUILDER)V"
private const val URL_CONNECTION = "Ljava/net/URLConnection;"
private const val APM_HANDLER = "ai/belmetor/apm/networkinterception/URLConnectionHandler"
private const val CORE_HANDLER = "ai/belmetor/library/networkinterception/urlconnection/IBGUrlConnectionHandler"
private const val NAV_GRAPH_BUILDER_KT = "androidx/navigation/compose/NavGraphBuilderKt"
private const val LIBRARY_NAV_KT = "ai/belmetor/compose/NavGraphBuilderKtxKt"
private const val F1 = "Lkotlin/jvm/functions/Function1;"
/**
 * Shared start of the navigation descriptors: the receiver, the route and two lists. The shapes
 * below differ in how many Function1 parameters follow, 2_8 having one more than 2_7, and in the
 * trailing int mask and Object that the $default forms add.
 */
private const val ROUTE = "(Landroidx/navigation/NavGraphBuilder;Ljava/lang/String;Ljava/util/List;Ljava/util/List;"
private const val COMPOSABLE_2_7 = "$ROUTE$F1$F1$F1${F1}Lkotlin/jvm/functions/Function4;)V"
private const val COMPOSABLE_2_7_DEFAULT = "$ROUTE$F1$F1$F1${F1}Lkotlin/jvm/functions/Function4;ILjava/lang/Object;)V"
private const val COMPOSABLE_2_8 = "$ROUTE$F1$F1$F1$F1${F1}Lkotlin/jvm/functions/Function4;)V"
private const val COMPOSABLE_2_8_DEFAULT = "$ROUTE$F1$F1$F1$F1${F1}Lkotlin/jvm/functions/Function4;ILjava/lang/Object;)V"
private const val DIALOG = "${ROUTE}Landroidx/compose/ui/window/DialogProperties;Lkotlin/jvm/functions/Function3;)V"
private const val DIALOG_DEFAULT = "${ROUTE}Landroidx/compose/ui/window/DialogProperties;Lkotlin/jvm/functions/Function3;ILjava/lang/Object;)V"
private const val APM_EVENT_LISTENER =
    "ai/belmetor/library/util/EventListenerKtxKt.wrapInInstabugListenerFactory($FACTORY)$FACTORY"

class CoreInstrumentationTest {

    /**
     * JUnit gives each test a fresh folder, so classes written by one test never reach another
     * test's instrumentation.
     */
    @TempDir
    lateinit var classes: File

    /**
     * Applies only the library plugin, so the block holds just that plugin's settings.
     */
    private fun build(belmetor: String) = AndroidBuild().evaluate(appBuildGradle(listOf("ai.belmetor.library"), belmetor))

    /**
     * Instruments the whole OkHttp jar, with okio on the classpath for AGP's hierarchy resolution
     * and for the verifier, then picks the constructor that takes a Builder. The default jar is
     * the 4.x one.
     */
    private fun okHttpClientConstructor(belmetor: String, jar: String = "okhttp-4.12.0.jar"): MethodNode =
        build(belmetor).instrumentedClasses(testInput(jar), listOf(testInput("okio-jvm-3.6.0.jar"))).getValue("okhttp3/OkHttpClient").classNode()
            .method("<init>", "($BUILDER)V")

    /** The calls that the instrumentation put into the OkHttpClient(Builder) constructor. */
    private fun MethodNode.belmetorCalls() = calls().filter { it.startsWith("ai/belmetor/") }

    @Test
    fun `okhttp client builder constructor gets every call with the defaults`() {
        val constructor = okHttpClientConstructor("networkInterception { enabled = true }")
        // With only the master switch on, the constructor's first three calls are the three
        // interceptor additions, the APM one first.
        assertEquals(listOf(APM_INTERCEPTOR, LEGACY_INTERCEPTOR, V2_INTERCEPTOR), constructor.calls().take(3))
        // okhttp 4 reads the listener factory through a getter. Both wrappers take and return a
        // factory and must follow that read back to back, so V2 wraps what the APM wrapper
        // returned. For example, if the getter is call 10, the sublist holds calls 11 and 12.
        val factoryRead = constructor.calls().indexOf("okhttp3/OkHttpClient\$Builder.getEventListenerFactory\$okhttp()$FACTORY")
        assertEquals(listOf(APM_EVENT_LISTENER, V2_EVENT_LISTENER), constructor.calls().subList(factoryRead + 1, factoryRead + 3))
    }

    @Test
    fun `okhttp 3 client builder constructor wraps the factory field it reads`() {
        // okhttp 3 reads the factory as a field, not through a getter, so the read is found as a
        // field instruction; single fails if there is none or more than one.
        val constructor = okHttpClientConstructor("networkInterception { enabled = true }", "okhttp-3.14.9.jar")
        val factoryRead = constructor.instructions.filterIsInstance<FieldInsnNode>()
            .single { it.owner == "okhttp3/OkHttpClient\$Builder" && it.name == "eventListenerFactory" }
        // Walks forward from the field read and takes the next two method calls, skipping any
        // other instructions between them.
        val next = generateSequence(factoryRead.next) { it.next }.filterIsInstance<MethodInsnNode>().take(2)
        assertEquals(listOf(APM_EVENT_LISTENER, V2_EVENT_LISTENER), next.map { "${it.owner}.${it.name}${it.desc}" }.toList())
        assertEquals(listOf(APM_INTERCEPTOR, LEGACY_INTERCEPTOR, V2_INTERCEPTOR), constructor.calls().take(3))
    }

    /**
     * Each row gives a plugin block and the calls that must remain, in order, as keys of the map
     * below; '' yields an empty list. Dropping legacy APM also drops the APM event listener, and
     * dropping legacy also drops the APM interceptor. Without the master enabled setting, okHttp
     * alone adds nothing.
     */
    @ParameterizedTest
    @CsvSource(
        delimiter = '|',
        value = [
            "networkInterception { enabled = true; okHttp { it.eventListenerEnabled = false } } | APM_INTERCEPTOR LEGACY_INTERCEPTOR V2_INTERCEPTOR APM_EVENT_LISTENER",
            "networkInterception { enabled = true; okHttp { it.legacyApmInterceptionEnabled = false } } | LEGACY_INTERCEPTOR V2_INTERCEPTOR V2_EVENT_LISTENER",
            "networkInterception { enabled = true; okHttp { it.legacyInterceptionEnabled = false } } | V2_INTERCEPTOR V2_EVENT_LISTENER",
            "networkInterception { enabled = true; okHttp { it.enabled = false } } | ''",
            "networkInterception { okHttp { it.enabled = true } } | ''",
        ]
    )
    fun `each okhttp call is left out when its own switch is off`(belmetor: String, expected: String) {
        val names = mapOf(
            "APM_INTERCEPTOR" to APM_INTERCEPTOR, "LEGACY_INTERCEPTOR" to LEGACY_INTERCEPTOR,
            "V2_INTERCEPTOR" to V2_INTERCEPTOR, "APM_EVENT_LISTENER" to APM_EVENT_LISTENER,
            "V2_EVENT_LISTENER" to V2_EVENT_LISTENER,
        )
        // Calls instrument and classesIn directly instead of instrumentedClasses, so this case
        // passes no okio jar and skips the verifier.
        val constructor = build(belmetor).instrument("release", testInput("okhttp-4.12.0.jar"))
            .let { classesIn(it).getValue("okhttp3/OkHttpClient").classNode().method("<init>", "($BUILDER)V") }
        // An empty cell splits into one empty token, which the filter drops; getValue throws on a
        // name that is not in the map.
        assertEquals(expected.split(" ").filter { it.isNotEmpty() }.map(names::getValue), constructor.belmetorCalls())
    }

    /**
     * Pushes a zero for each int argument and a null for every other argument, calls the method
     * statically, then returns void. For COMPOSABLE_2_7_DEFAULT that is nine nulls, a 0 for the
     * mask and a null for the final Object.
     */
    private fun MethodVisitor.callStatic(owner: String, name: String, desc: String) {
        Type.getArgumentTypes(desc).forEach { visitInsn(if (it.sort == Type.INT) ICONST_0 else ACONST_NULL) }
        visitMethodInsn(INVOKESTATIC, owner, name, desc, false)
        visitInsn(RETURN)
    }

    /**
     * Builds a static method that loads local 0, the URL, lets call add the rest, and returns the
     * URLConnection left on the stack.
     */
    private fun ClassVisitor.opener(name: String, desc: String = "(Ljava/net/URL;)$URL_CONNECTION", call: MethodVisitor.() -> Unit) =
        method(name, desc) {
            visitVarInsn(ALOAD, 0)
            call()
            visitInsn(ARETURN)
        }

    /**
     * Writes a caller with three openers: a plain URL.openConnection(), a call already routed
     * through the APM handler, and the Proxy overload. It also writes both handler classes, each
     * opening the connection itself, so the test can check that code inside the handlers is left
     * alone.
     */
    private fun writeUrlCallers() {
        writeClass(classes, "com/example/Caller") {
            opener("open") { visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()$URL_CONNECTION", false) }
            opener("openThroughApm") { visitMethodInsn(INVOKESTATIC, APM_HANDLER, "openConnection", "(Ljava/net/URL;)$URL_CONNECTION", false) }
            opener("openWithProxy", "(Ljava/net/URL;Ljava/net/Proxy;)$URL_CONNECTION") {
                visitVarInsn(ALOAD, 1)
                visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "(Ljava/net/Proxy;)$URL_CONNECTION", false)
            }
        }
        for (handler in listOf(APM_HANDLER, CORE_HANDLER)) writeClass(classes, handler) {
            opener("openConnection") { visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()$URL_CONNECTION", false) }
        }
    }

    @Test
    fun `url connection call sites go to the monitored connection and the handlers do not call it`() {
        writeUrlCallers()
        // With only the master switch on, both one-argument openers become a single call to the
        // monitored connection, while the Proxy overload is kept.
        val output = build("networkInterception { enabled = true }").instrumentedClasses(classes)
        val caller = output.getValue("com/example/Caller").classNode()
        val monitored = "ai/belmetor/library/Belmetor.openMonitoredConnection(Ljava/net/URL;)$URL_CONNECTION"
        assertEquals(listOf(monitored), caller.method("open", "(Ljava/net/URL;)$URL_CONNECTION").calls())
        assertEquals(listOf(monitored), caller.method("openThroughApm", "(Ljava/net/URL;)$URL_CONNECTION").calls())
        assertEquals(
            listOf("java/net/URL.openConnection(Ljava/net/Proxy;)$URL_CONNECTION"),
            caller.method("openWithProxy", "(Ljava/net/URL;Ljava/net/Proxy;)$URL_CONNECTION").calls()
        )
        // The APM handler keeps its own openConnection call, and the core handler must not be
        // pointed at the monitored connection.
        assertEquals(
            listOf("java/net/URL.openConnection()$URL_CONNECTION"),
            output.getValue(APM_HANDLER).classNode().method("openConnection", "(Ljava/net/URL;)$URL_CONNECTION").calls()
        )
        assertFalse(monitored in output.getValue(CORE_HANDLER).classNode().method("openConnection", "(Ljava/net/URL;)$URL_CONNECTION").calls())
    }

    @Test
    fun `url connection call sites stay when url connection interception is off`() {
        writeUrlCallers()
        val output = build("networkInterception { enabled = true; urlConnection { it.enabled = false } }").instrumentedClasses(classes)
        assertEquals(
            listOf("java/net/URL.openConnection()$URL_CONNECTION"),
            output.getValue("com/example/Caller").classNode().method("open", "(Ljava/net/URL;)$URL_CONNECTION").calls()
        )
    }

    /**
     * composable and composable$default each appear twice, once per shape, so the list index
     * rather than the name tells the navigate methods apart.
     */
    private val navigationCalls = listOf(
        "composable" to COMPOSABLE_2_7, "composable\$default" to COMPOSABLE_2_7_DEFAULT,
        "composable" to COMPOSABLE_2_8, "composable\$default" to COMPOSABLE_2_8_DEFAULT,
        "dialog" to DIALOG, "dialog\$default" to DIALOG_DEFAULT,
    )

    private fun writeNavigationCaller(name: String) = writeClass(classes, name) {
        // Writes navigate0 through navigate5; each one makes only the call at its own index.
        navigationCalls.forEachIndexed { i, (method, desc) -> method("navigate$i", "()V") { callStatic(NAV_GRAPH_BUILDER_KT, method, desc) } }
    }

    /**
     * Concatenates the calls of the navigate methods in index order, so a redirected or added call
     * shows up at its position.
     */
    private fun Map<String, ByteArray>.navigationCalls(name: String) =
        getValue(name).classNode().let { node -> navigationCalls.indices.flatMap { node.method("navigate$it", "()V").calls() } }

    @Test
    fun `compose navigation call sites go to the library's functions, androidx callers stay`() {
        writeNavigationCaller("com/example/NavHost")
        // A class inside the androidx navigation package makes the same calls, and those calls
        // must keep their androidx targets.
        writeNavigationCaller("androidx/navigation/compose/Sample")
        val output = build("setCaptureComposeNavigationDestinations(true)").instrumentedClasses(classes)
        // Each shape goes to its own library function, a $default form to a $default form, with
        // the descriptor unchanged so the stack that callStatic built still fits.
        assertEquals(
            listOf(
                "belmetorComposable_2_7" to COMPOSABLE_2_7, "belmetorComposable_2_7\$default" to COMPOSABLE_2_7_DEFAULT,
                "belmetorComposable_2_8" to COMPOSABLE_2_8, "belmetorComposable_2_8\$default" to COMPOSABLE_2_8_DEFAULT,
                "belmetorDialog" to DIALOG, "belmetorDialog\$default" to DIALOG_DEFAULT,
            ).map { (name, desc) -> "$LIBRARY_NAV_KT.$name$desc" },
            output.navigationCalls("com/example/NavHost")
        )
        val original = navigationCalls.map { (name, desc) -> "$NAV_GRAPH_BUILDER_KT.$name$desc" }
        assertEquals(original, output.navigationCalls("androidx/navigation/compose/Sample"))
    }

    @Test
    fun `compose navigation call sites stay with the setting off`() {
        writeNavigationCaller("com/example/NavHost")
        // This block turns on network interception only, so navigation capture stays off and no
        // navigation call is redirected.
        val output = build("networkInterception { enabled = true }").instrumentedClasses(classes)
        assertEquals(navigationCalls.map { (name, desc) -> "$NAV_GRAPH_BUILDER_KT.$name$desc" }, output.navigationCalls("com/example/NavHost"))
    }

    @Test
    fun `library's composable 2_7 body becomes the 2_7 composable call, another shape is forwarded unchanged`() {
        // This body forwards the nine 2_7 arguments to the 2_8 composable$default, adding a null
        // for the extra parameter, an int mask and a final null. The 2_8 default descriptor takes
        // twelve values, and this body pushes exactly twelve.
        val expected = File(classes, "expected").also { dir ->
            writeClass(dir, LIBRARY_NAV_KT) {
                method("belmetorComposable_2_7", COMPOSABLE_2_7) {
                    (0..7).forEach { visitVarInsn(ALOAD, it) }
                    visitInsn(ACONST_NULL) // sizeTransform
                    visitVarInsn(ALOAD, 8)
                    visitIntInsn(BIPUSH, 64)
                    visitInsn(ACONST_NULL)
                    visitMethodInsn(INVOKESTATIC, NAV_GRAPH_BUILDER_KT, "composable\$default", COMPOSABLE_2_8_DEFAULT, false)
                    visitInsn(RETURN)
                }
            }
        }
        // A body of another shape: a direct call to the 2_8 composable with nulls for its
        // arguments.
        val other = File(classes, "other").also { dir ->
            writeClass(dir, LIBRARY_NAV_KT) {
                method("belmetorComposable_2_7", COMPOSABLE_2_7) { callStatic(NAV_GRAPH_BUILDER_KT, "composable", COMPOSABLE_2_8) }
            }
        }
        val build = build("setCaptureComposeNavigationDestinations(true)")
        // Rewritten, the body must call the 2_7 composable directly with the method's own nine
        // parameters.
        val rewritten = build.instrumentedClasses(expected).getValue(LIBRARY_NAV_KT).classNode().method("belmetorComposable_2_7", COMPOSABLE_2_7)
        assertEquals(listOf("$NAV_GRAPH_BUILDER_KT.composable$COMPOSABLE_2_7"), rewritten.calls())
        // Locals 0 through 8 are exactly the nine parameters of COMPOSABLE_2_7, each loaded once
        // and in order.
        assertEquals((0..8).toList(), rewritten.instructions.filterIsInstance<VarInsnNode>().map { it.`var` })
        // None of the pushes added for the 2_8 call may survive the rewrite.
        assertEquals(0, rewritten.instructions.count { it.opcode == ACONST_NULL || it.opcode == BIPUSH })

        // The other shape keeps its 2_8 call untouched.
        val forwarded = build.instrumentedClasses(other).getValue(LIBRARY_NAV_KT).classNode().method("belmetorComposable_2_7", COMPOSABLE_2_7)
        assertEquals(listOf("$NAV_GRAPH_BUILDER_KT.composable$COMPOSABLE_2_8"), forwarded.calls())
    }
}
