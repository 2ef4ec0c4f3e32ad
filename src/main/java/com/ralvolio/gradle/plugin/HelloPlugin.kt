/*
 * Plugin whose apply only prints a line to standard output.
 */
package com.ralvolio.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class HelloPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        println("apply HelloPlugin")
    }
}
