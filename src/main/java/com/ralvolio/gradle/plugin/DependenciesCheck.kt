/*
 * Registers the outputDependencies task and the dependenciesOutPut extension. After project
 * evaluation, it makes each task that exists at that point and whose name contains "assemble" (in
 * any case) depend on that task.
 */
package com.ralvolio.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

open class DependenciesCheck : Plugin<Project> {
    override fun apply(target: Project) {
        println("apply DependenciesCheck")
        val outputTask = target.tasks.register("outputDependencies", DependenciesCheckTask::class.java)
        target.extensions.create("dependenciesOutPut", PluginExtension::class.java)
        target.afterEvaluate {
            target.tasks.forEach { task ->
                if (task.name.contains("assemble", true)) {
                    // Names ending in Test are skipped, so assembling test variants does not run
                    // the report.
                    if (!task.name.endsWith("Test")) {
                        println("Task ${task.name} depend outputDependencies task by help group")
                        task.dependsOn(outputTask)
                    }
                }
            }
        }
    }
}
