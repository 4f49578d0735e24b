package ai.belmetor.plugin.testing

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.gradle.internal.component.ComponentCreationConfig
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.objectweb.asm.Opcodes
import java.io.File
import java.nio.file.Files

/** The jars that the build copies for the tests (see pom.xml). */
val testInputs = File(System.getProperty("test.inputs", "target/test-inputs"))

fun testInput(name: String) = File(testInputs, name)

/** An Android API jar: the boot classes that AGP resolves class hierarchies against. */
val androidJar = testInput("android-4.1.1.4.jar")

/** A `build.gradle` as users write it: an application with a minified release build type. */
fun appBuildGradle(plugins: List<String>, belmetor: String = "", android: String = "") = """
    apply plugin: 'com.android.application'
    ${plugins.joinToString("\n    ") { "apply plugin: '$it'" }}
    android {
        namespace 'com.example.app'
        compileSdk 34
        defaultConfig {
            versionCode 7
            versionName '1.7'
        }
        buildTypes {
            release { minifyEnabled true }
        }
        $android
    }
    belmetor {
        $belmetor
    }
""".trimIndent()

/**
 * An Android application build in a folder of its own, evaluated by the real Gradle and AGP, with
 * the variants that AGP created and AGP's instrumentation of their classes.
 */
class AndroidBuild(val dir: File = Files.createTempDirectory("belmetor-build").toFile()) {
    val variants = mutableMapOf<String, ApplicationVariant>()
    lateinit var project: Project

    // Returns the build so that files can be chained before evaluate().
    fun file(path: String, text: String) = apply {
        File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    fun evaluate(buildGradle: String): AndroidBuild = file("build.gradle", buildGradle).evaluate()

    /** Evaluates the folder's `build.gradle`, as Gradle's configuration phase does. */
    fun evaluate(): AndroidBuild {
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        // The onVariants callback must be registered before the project is evaluated, so each
        // variant is caught as AGP creates it.
        project.pluginManager.withPlugin("com.android.application") {
            project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
                .onVariants { variants[it.name] = it }
        }
        (project as ProjectInternal).evaluate()
        return this
    }

    private fun instrumentationConfig(variant: String) =
        (variants.getValue(variant) as ComponentCreationConfig).instrumentationCreationConfig!!

    /** The visitor factories registered for the variant, their parameters set by the plugins. */
    fun visitors(variant: String): List<AsmClassVisitorFactory<*>> = instrumentationConfig(variant).run {
        // Locks the visitor list and the plugins' parameters, as a real build does before
        // instrumenting.
        configureAndLockAsmClassesVisitors(project.objects)
        registeredProjectClassesVisitors
    }

    /** Runs AGP's instrumentation over a jar or a class folder, as the variant's build would. */
    fun instrument(variant: String, input: File, classpath: List<File> = emptyList()): File {
        // The output is named after the input, so instrumenting the same input twice in one build
        // overwrites it.
        val output = File(dir, "instrumented/${input.name}").apply { parentFile.mkdirs() }
        // The input, the Android jar and the classpath are all given to the resolver, so stack
        // frames can be computed for classes that refer to their types.
        val resolver = ClassesHierarchyResolver.Builder(ClassesDataCache())
            .addDependenciesSources(listOf(input, androidJar) + classpath)
            .build()
        AsmInstrumentationManager(
            visitors(variant), Opcodes.ASM9, resolver, InstrumentationIssueHandler(),
            instrumentationConfig(variant).asmFramesComputationMode, emptySet(), emptyList()
        ).use {
            // A folder is instrumented into a folder and a jar into a jar. use() closes the
            // manager, which completes the output.
            if (input.isDirectory) it.instrumentClassesFromDirectoryToDirectory(input, output)
            else it.instrumentClassesFromJarToJar(input, output)
        }
        return output
    }

    /** The release variant's instrumented classes, checked by ASM's verifier against [input] and [classpath]. */
    fun instrumentedClasses(input: File, classpath: List<File> = emptyList()): Map<String, ByteArray> {
        val output = classesIn(instrument("release", input, classpath))
        // An empty error map means every instrumented class passed verification.
        assertEquals(emptyMap<String, String>(), verifyClasses(output, listOf(input, androidJar) + classpath))
        return output
    }

    /** Runs a task the way Gradle's executor does: its actions, in order. */
    fun run(taskName: String) {
        val task = project.tasks.getByName(taskName)
        // Only this task's actions run, not its dependencies, so callers must prepare its inputs
        // themselves.
        task.actions.forEach { it.execute(task) }
    }
}
