/*
 * Runs the ai.belmetor.apm plugin's instrumentation through a real evaluated Android build, then
 * reads the output back as ASM tree nodes. The inputs are class files written here with ASM, an
 * OkHttp jar, AndroidX fragment classes taken from an aar, and Java compiled with the system
 * compiler. Each test sets plugin settings through the build script, so the assertions tie a flag
 * to one kind of rewrite: network calls, fragment state manager events, fragment interfaces and
 * names, and WebView calls. Expected calls are written as owner.name followed by the descriptor.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.asmTransformation.util.clone
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.nextExecutableInsn
import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.androidJar
import ai.belmetor.plugin.testing.appBuildGradle
import ai.belmetor.plugin.testing.calls
import ai.belmetor.plugin.testing.classNode
import ai.belmetor.plugin.testing.classesIn
import ai.belmetor.plugin.testing.method
import ai.belmetor.plugin.testing.testInput
import ai.belmetor.plugin.testing.writeClass
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.Opcodes.ACC_STATIC
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File
import java.util.zip.ZipFile
import javax.tools.ToolProvider

/**
 * Return type and descriptor of the open method the generated callers declare: it takes a URL and
 * returns a URLConnection.
 */
private const val URL_CONNECTION = "Ljava/net/URLConnection;"
private const val OPEN = "(Ljava/net/URL;)$URL_CONNECTION"
/**
 * Class holding the static isPluginFlagEnabled field; the network tests expect a constant value on
 * it only with network instrumentation on.
 */
private const val HELPER = "ai/belmetor/apm/networking/ApmNetworkInterceptorHelper"
private const val FRAGMENT = "androidx/fragment/app/Fragment"
private const val STATE_MANAGER = "androidx/fragment/app/FragmentStateManager"
private const val DISPATCHER = "androidx/fragment/app/FragmentLifecycleCallbacksDispatcher"
private const val EVENTS = "ai/belmetor/apm/fragment/FragmentEventDispatcher"
private const val SPANNABLE = "ai/belmetor/apm/fragment/BelmetorSpannableFragment"
private const val WEBVIEW_KTX = "ai/belmetor/library/webview/dispatch/util/BelmetorWebViewKtxKt"

class ApmInstrumentationTest {

    /**
     * Per-test folder that receives generated classes, the extracted fragment jar and the compiled
     * WebView source.
     */
    @TempDir
    lateinit var classes: File

    /**
     * Evaluates a fresh app build that applies only the apm plugin, with the given settings text
     * passed to appBuildGradle.
     */
    private fun build(belmetor: String) = AndroidBuild().evaluate(appBuildGradle(listOf("ai.belmetor.apm"), belmetor))

    /**
     * Writes a class whose open(URL) just returns url.openConnection(), the call the network pass
     * redirects.
     */
    private fun opener(name: String) = writeClass(classes, name) {
        method("open", OPEN) {
            visitVarInsn(ALOAD, 0)
            visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()$URL_CONNECTION", false)
            visitInsn(ARETURN)
        }
    }

    private fun writeNetworkInputs() {
        // The field is declared without a constant value, so a non-null value in the output can
        // only come from instrumentation.
        writeClass(classes, HELPER) { visitField(ACC_PUBLIC or ACC_STATIC, "isPluginFlagEnabled", "Z", null, null) }
        opener("com/example/Caller")
        // The same caller under androidx/test is expected to be left alone.
        opener("androidx/test/Caller")
    }

    @Test
    fun `network instrumentation sets the helper flag, sends openConnection to the handler and rewrites okhttp`() {
        writeNetworkInputs()
        val build = build("")
        val output = build.instrumentedClasses(classes)
        // A true boolean constant is stored in the class file as the int 1.
        assertEquals(1, output.getValue(HELPER).classNode().fields.single().value)
        assertEquals(
            listOf("ai/belmetor/apm/networkinterception/URLConnectionHandler.openConnection$OPEN"),
            output.getValue("com/example/Caller").classNode().method("open", OPEN).calls()
        )
        assertEquals(
            listOf("java/net/URL.openConnection()$URL_CONNECTION"),
            output.getValue("androidx/test/Caller").classNode().method("open", OPEN).calls()
        )
        // OkHttpClient's constructor taking a Builder is where the okhttp rewrite must add the
        // interceptor and wrap the event listener factory.
        val okHttpClient = build.instrument("release", testInput("okhttp-4.12.0.jar"))
        val constructor = classesIn(okHttpClient).getValue("okhttp3/OkHttpClient").classNode()
            .method("<init>", "(Lokhttp3/OkHttpClient\$Builder;)V")
        // Only calls into ai/belmetor/ are compared, so OkHttp's own calls in the constructor
        // don't affect the result.
        assertEquals(
            listOf(
                "ai/belmetor/library/util/OkHttpBuilderKtxKt.addBelmetorApmInterceptor(Lokhttp3/OkHttpClient\$Builder;)V",
                "ai/belmetor/library/util/EventListenerKtxKt.wrapInInstabugListenerFactory(Lokhttp3/EventListener\$Factory;)Lokhttp3/EventListener\$Factory;",
            ),
            constructor.calls().filter { it.startsWith("ai/belmetor/") }
        )
    }

    @Test
    fun `network instrumentation is off with networkEnabled false`() {
        writeNetworkInputs()
        // WebView tracking stays on so classes still go through the visitor, because an apm plugin
        // with every flag off instruments nothing. The unchanged calls then come from the network
        // flag alone.
        val build = build("webViewsTrackingEnabled = true; apm { networkEnabled = false }")
        val output = build.instrumentedClasses(classes)
        // With network off, the helper field keeps no constant value.
        assertNull(output.getValue(HELPER).classNode().fields.single().value)
        assertEquals(listOf("java/net/URL.openConnection()$URL_CONNECTION"), output.getValue("com/example/Caller").classNode().method("open", OPEN).calls())
        val constructor = classesIn(build.instrument("release", testInput("okhttp-4.12.0.jar"))).getValue("okhttp3/OkHttpClient").classNode()
            .method("<init>", "(Lokhttp3/OkHttpClient\$Builder;)V")
        assertTrue(constructor.calls().none { it.startsWith("ai/belmetor/") })
    }

    /**
     * Lazily copies classes.jar out of the fragment aar into the per-test folder, and only for the
     * tests that use it.
     */
    private val fragmentJar by lazy {
        File(classes, "fragment-classes.jar").also { jar ->
            ZipFile(testInput("fragment-1.8.5.aar")).use { aar -> jar.writeBytes(aar.getInputStream(aar.getEntry("classes.jar")).readBytes()) }
        }
    }

    @Test
    fun `fragment state manager lifecycle steps get the dispatcher calls around them`() {
        // The input here is the real FragmentStateManager from the fragment library.
        val output = build("apm { networkEnabled = false; fragmentSpansEnabled = true }").instrumentedClasses(fragmentJar)
        val stateManager = output.getValue(STATE_MANAGER).classNode()
        // Each step method maps to two entries: the event suffix and the call the pre event must
        // precede, then the event suffix and the call the post event must directly follow. Anchors
        // have no descriptor and are matched by prefix. For resume, onFragmentPreResume must come
        // before Fragment.performResume, and onFragmentPostResume must be the call right after
        // dispatchOnFragmentResumed.
        val steps = mapOf(
            "attach" to listOf("Attach" to "$DISPATCHER.dispatchOnFragmentPreAttached", "Attach" to "$DISPATCHER.dispatchOnFragmentAttached"),
            "create" to listOf("Create" to "$DISPATCHER.dispatchOnFragmentPreCreated", "Create" to "$DISPATCHER.dispatchOnFragmentCreated"),
            "createView" to listOf("CreateView" to "$FRAGMENT.performCreateView", "CreateView" to "$FRAGMENT.performCreateView"),
            "activityCreated" to listOf("ActivityCreated" to "$FRAGMENT.performActivityCreated", "ActivityCreated" to "$DISPATCHER.dispatchOnFragmentActivityCreated"),
            "start" to listOf("Start" to "$FRAGMENT.performStart", "Start" to "$DISPATCHER.dispatchOnFragmentStarted"),
            "resume" to listOf("Resume" to "$FRAGMENT.performResume", "Resume" to "$DISPATCHER.dispatchOnFragmentResumed"),
            "detach" to listOf("DeAttach" to "$FRAGMENT.performDetach", "DeAttach" to "$DISPATCHER.dispatchOnFragmentDetached"),
        )
        for ((step, around) in steps) {
            val method = stateManager.method(step, "()V")
            val calls = method.calls()
            val (preEvent, stepCall) = around.first()
            val (postEvent, lastCall) = around.last()
            val pre = calls.indexOf("$EVENTS.onFragmentPre$preEvent(L$FRAGMENT;)V")
            val post = calls.indexOf("$EVENTS.onFragmentPost$postEvent(L$FRAGMENT;)V")
            // The pre event must exist, with an index of at least 0, and come before the first
            // call to the step's anchor. startsWith lets anchors with differing descriptors match,
            // such as dispatchOnFragmentResumed taking a Fragment and a boolean.
            assertTrue(pre >= 0 && pre < calls.indexOfFirst { it.startsWith(stepCall) }, "$step: $calls")
            // The pre call comes before the step's own argument loads, which start with `this`.
            val preCall = method.instructions.filterIsInstance<MethodInsnNode>().single { it.name == "onFragmentPre$preEvent" }
            assertEquals(ALOAD, preCall.nextExecutableInsn()?.opcode, step)
            // post - 1 equal to the anchor's index means no other call sits between the dispatcher
            // call and the post event. A missing post event gives -2, which no index can equal.
            assertEquals(post - 1, calls.indexOfFirst { it.startsWith(lastCall) }, "$step: $calls")
        }
        // createView also carries view-created events: the pre event goes before
        // performViewCreated and the post event right after dispatchOnFragmentViewCreated.
        val createView = stateManager.method("createView", "()V").calls()
        val viewCreated = createView.indexOf("$EVENTS.onFragmentPostViewCreated(L$FRAGMENT;)V")
        // The range 0 until the anchor's index also rejects a missing pre event, whose index is
        // -1.
        assertTrue(createView.indexOf("$EVENTS.onFragmentPreViewCreated(L$FRAGMENT;)V") in 0 until createView.indexOf("$FRAGMENT.performViewCreated()V"))
        assertEquals(viewCreated - 1, createView.indexOfFirst { it.startsWith("$DISPATCHER.dispatchOnFragmentViewCreated") })
    }

    @Test
    fun `a fragment state manager with a method that cannot be matched is forwarded unchanged`() {
        // A hand-written state manager: start has none of its anchor calls, while resume has both
        // of its anchors.
        val input = writeClass(classes, STATE_MANAGER) {
            method("start", "()V", 0) { visitInsn(RETURN) }
            method("resume", "()V", 0) {
                visitVarInsn(ALOAD, 0)
                visitFieldInsn(org.objectweb.asm.Opcodes.GETFIELD, STATE_MANAGER, "mFragment", "L$FRAGMENT;")
                visitMethodInsn(INVOKEVIRTUAL, FRAGMENT, "performResume", "()V", false)
                visitVarInsn(ALOAD, 0)
                visitFieldInsn(org.objectweb.asm.Opcodes.GETFIELD, STATE_MANAGER, "mDispatcher", "L$DISPATCHER;")
                visitVarInsn(ALOAD, 0)
                visitFieldInsn(org.objectweb.asm.Opcodes.GETFIELD, STATE_MANAGER, "mFragment", "L$FRAGMENT;")
                visitInsn(org.objectweb.asm.Opcodes.ICONST_0)
                visitMethodInsn(INVOKEVIRTUAL, DISPATCHER, "dispatchOnFragmentResumed", "(L$FRAGMENT;Z)V", false)
                visitInsn(RETURN)
            }
        }
        val output = build("apm { fragmentSpansEnabled = true }").instrumentedClasses(classes, listOf(fragmentJar))
        val node = output.getValue(STATE_MANAGER).classNode()
        // Names and their order are compared, so no method was added or dropped.
        assertEquals(listOf("start", "resume"), node.methods.map { it.name })
        // No method may call the event dispatcher, not even resume, whose anchors are present: one
        // unmatched method leaves the whole class as it was.
        assertTrue(node.methods.flatMap { it.calls() }.none { it.startsWith(EVENTS) }, input.name)
    }

    @Test
    fun `fragment subclasses get the spannable interface and their name`() {
        // Writes a public no-arg constructor that only calls the given superclass constructor,
        // which is enough for a valid subclass.
        val constructor: org.objectweb.asm.ClassVisitor.(String) -> Unit = { superName ->
            method("<init>", "()V", ACC_PUBLIC) {
                visitVarInsn(ALOAD, 0)
                visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false)
                visitInsn(RETURN)
            }
        }
        // HomeFragment extends Fragment directly, BaseFragment is an abstract direct subclass, and
        // ChildFragment extends HomeFragment.
        writeClass(classes, "com/example/HomeFragment", FRAGMENT) { constructor(FRAGMENT) }
        writeClass(classes, "com/example/BaseFragment", FRAGMENT, ACC_PUBLIC or ACC_ABSTRACT) { constructor(FRAGMENT) }
        writeClass(classes, "com/example/ChildFragment", "com/example/HomeFragment") { constructor("com/example/HomeFragment") }
        val output = build("apm { networkEnabled = false; fragmentSpansEnabled = true }").instrumentedClasses(classes, listOf(fragmentJar))

        // Reads the string loaded by getBelmetorName, or null when the class has no such method;
        // the single ldc is the name it returns.
        fun name(node: org.objectweb.asm.tree.ClassNode) =
            node.methods.singleOrNull { it.name == "getBelmetorName" && it.desc == "()Ljava/lang/String;" }
                ?.instructions?.filterIsInstance<LdcInsnNode>()?.single()?.cst
        val home = output.getValue("com/example/HomeFragment").classNode()
        assertEquals(listOf(SPANNABLE), home.interfaces)
        // The name is the class name written with dots.
        assertEquals("com.example.HomeFragment", name(home))
        val getBelmetorName = home.methods.single { it.name == "getBelmetorName" }
        assertTrue(getBelmetorName.clone().matches(getBelmetorName))
        val base = output.getValue("com/example/BaseFragment").classNode()
        assertEquals(listOf(SPANNABLE), base.interfaces)
        // The abstract class gets the interface but no getBelmetorName.
        assertNull(name(base))
        val child = output.getValue("com/example/ChildFragment").classNode()
        // ChildFragment adds no interface of its own, since it already has it through
        // HomeFragment, yet it still gets its own name method.
        assertEquals(emptyList<String>(), child.interfaces)
        assertEquals("com.example.ChildFragment", name(child))
    }

    /**
     * Compiles a Java caller against android.jar with the system compiler. MyWebView is there to
     * show that a call on a WebView subclass is not rewritten.
     */
    private fun compileWebViewCaller(): File {
        val source = File(classes, "src/com/example/Browser.java").apply {
            parentFile.mkdirs()
            writeText(
                """
                package com.example;
                import android.webkit.WebView;
                import android.webkit.WebViewClient;
                import java.util.Map;
                public class Browser {
                    public static class MyWebView extends WebView { public MyWebView() { super(null); } }
                    public static void browse(WebView view, WebViewClient client, Map<String, String> headers, MyWebView mine) {
                        view.setWebViewClient(client);
                        view.loadUrl("https://example.com", headers);
                        view.loadUrl("https://example.com");
                        view.postUrl("https://example.com", new byte[0]);
                        view.loadData("<p/>", "text/html", "utf-8");
                        view.loadDataWithBaseURL("https://example.com", "<p/>", "text/html", "utf-8", null);
                        mine.loadUrl("https://example.com");
                    }
                }
                """.trimIndent()
            )
        }
        val out = File(classes, "bin").apply { mkdirs() }
        val javac = ToolProvider.getSystemJavaCompiler()
        // run returns 0 only when compilation succeeds.
        assertEquals(0, javac.run(null, null, null, "--release", "8", "-cp", androidJar.path, "-d", out.path, source.path))
        return out
    }

    /**
     * Descriptor of Browser.browse, shared by both WebView tests.
     */
    private val browse = "(Landroid/webkit/WebView;Landroid/webkit/WebViewClient;Ljava/util/Map;Lcom/example/Browser\$MyWebView;)V"

    @Test
    fun `webview calls go to the library's statics, subclass calls stay`() {
        val output = build("webViewsTrackingEnabled = true").instrumentedClasses(compileWebViewCaller())
        val w = "Landroid/webkit/WebView;"
        val s = "Ljava/lang/String;"
        // Each WebView call becomes a static call that takes the WebView receiver as its first
        // parameter, with the arguments unchanged. MyWebView.loadUrl keeps its owner, so a call
        // typed as a subclass is not redirected.
        assertEquals(
            listOf(
                "$WEBVIEW_KTX.belmetorSetWebViewClient(${w}Landroid/webkit/WebViewClient;)V",
                "$WEBVIEW_KTX.belmetorLoadUrl($w${s}Ljava/util/Map;)V",
                "$WEBVIEW_KTX.belmetorLoadUrl($w$s)V",
                "$WEBVIEW_KTX.belmetorPostUrl($w$s[B)V",
                "$WEBVIEW_KTX.belmetorLoadData($w$s$s$s)V",
                "$WEBVIEW_KTX.belmetorLoadDataWithBaseURL($w$s$s$s$s$s)V",
                "com/example/Browser\$MyWebView.loadUrl($s)V",
            ),
            output.getValue("com/example/Browser").classNode().method("browse", browse).calls()
        )
    }

    @Test
    fun `webview calls stay with the setting off`() {
        val input = compileWebViewCaller()
        val before = classesIn(input).getValue("com/example/Browser")
        // Fragment spans are on so the class still passes through instrumentation, while WebView
        // tracking is off.
        val output = build("apm { fragmentSpansEnabled = true }").instrumentedClasses(input)
        assertEquals(
            before.classNode().method("browse", browse).calls(),
            output.getValue("com/example/Browser").classNode().method("browse", browse).calls()
        )
        // Beyond equality with the input, no call may reach the WebView statics.
        assertFalse(output.getValue("com/example/Browser").classNode().method("browse", browse).calls().any { it.startsWith(WEBVIEW_KTX) })
    }
}
