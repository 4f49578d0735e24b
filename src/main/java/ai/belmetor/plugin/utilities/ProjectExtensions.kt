package ai.belmetor.plugin.utilities

import ai.belmetor.plugin.newextensions.BelmetorExtension

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * @return ApplicationExtension or null if Project doesn't have `com.android.application` plugin applied.
 */
internal val Project.applicationExtension: ApplicationExtension?
    get() {
        if (!pluginManager.hasPlugin("com.android.application"))
            return null
        // `getByType` throws if the extension is absent, unlike `findByType` below.
        return extensions.getByType(ApplicationExtension::class.java)
    }

/**
 * @return AndroidComponentsExtension or null if Project doesn't have `com.android.application` plugin applied.
 */
internal val Project.androidExtension
    get(): ApplicationAndroidComponentsExtension? {
        if (!pluginManager.hasPlugin("com.android.application"))
            return null
        // This can still return null even when the application plugin is applied.
        return extensions.findByType(ApplicationAndroidComponentsExtension::class.java)
    }

val Project.belmetorExtension: BelmetorExtension?
    get() = extensions.findByType(BelmetorExtension::class.java)

/**
 * Reuses an existing `belmetor` extension, so calling this repeatedly never registers a duplicate.
 */
internal fun Project.createBelmetorExtensionIfNotCreated(): BelmetorExtension {
    return belmetorExtension ?: extensions.create(
        BelmetorExtension.EXTENSION_NAME,
        BelmetorExtension::class.java
    )
}

/**
 * Find tasks with given [names].
 */
fun Project.findTasks(names: List<String>): List<TaskProvider<Task>> {
    // Names with no matching task are dropped, so the result may be shorter than `names`, or
    // empty.
    return names
        .mapNotNull { findTaskOrNull(name = it) }
}

/**
 * Get task provider based on the given [name].
 */
fun Project.findTaskOrNull(name: String): TaskProvider<Task>? {
    // `tasks.named` throws for an unknown name, and every failure is turned into null.
    return try {
        tasks.named(name)
    } catch (t: Throwable) {
        null
    }
}

fun Project.findTaskOrNull(names: List<String>): TaskProvider<Task>? {
    // Looks up every name before returning, then picks the first match in list order.
    return names.mapNotNull { findTaskOrNull(it) }.firstOrNull()
}
