/*
 * Checks the dependencies-check and hello plugins by building a throwaway project and running it
 * through the launcher. Each test calls project(), which writes bare poms into a local Maven
 * repository plus a build.gradle with the extension settings spliced in, then launches the named
 * tasks. The assertions read the task graph, captured stdout or the generated
 * build/dependencies.md. The remarks test builds its remarks files from that generated file, then
 * expects each broken variant to fail with a specific message.
 */
package com.ralvolio.gradle.plugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.launch

class DependenciesCheckTest {
    /**
     * JUnit injects a fresh directory for each test, so every test gets its own repository, build
     * file and output.
     */
    @TempDir
    lateinit var dir: File

    /** Writes a bare pom into the test's own Maven repository: resolution needs no jars. */
    private fun pom(group: String, name: String, version: String, vararg deps: String) {
        // Uses the Maven layout, with dots in the group turned into folders: androidx.core core
        // 1.2.0 lands in repo/androidx/core/core/1.2.0.
        val folder = File(dir, "repo/${group.replace('.', '/')}/$name/$version").apply { mkdirs() }
        val depXml = deps.joinToString("") {
            // Each dependency must be written as group:artifact:version; with fewer than three
            // parts the destructuring throws.
            val (g, a, v) = it.split(':')
            "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"
        }
        File(folder, "$name-$version.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId>" +
                "<version>$version</version><dependencies>$depXml</dependencies></project>"
        )
    }

    /** An Android-like project with both plugins applied by id, run as the launcher runs it. */
    private fun project(settings: String, vararg tasks: String): Project {
        // app-lib pulls core and kotlin-stdlib pulls annotations transitively, so the release
        // table must list entries that were never declared directly.
        pom("com.example", "app-lib", "1.0", "androidx.core:core:1.2.0")
        pom("androidx.core", "core", "1.2.0")
        pom("org.jetbrains.kotlin", "kotlin-stdlib", "1.9.0", "org.jetbrains:annotations:13.0")
        pom("org.jetbrains", "annotations", "13.0")
        pom("com.squareup", "plain", "2.0")
        // These two are declared only on debug and unit-test configurations, so they must stay out
        // of the release table.
        pom("com.debug", "only", "1.0")
        pom("com.unittest", "only", "1.0")
        File(dir, "build.gradle").writeText(
            """
            apply plugin: 'com.ralvolio.dependencies-check'
            apply plugin: 'com.ralvolio.hello'
            repositories { maven { url = '${File(dir, "repo").toURI()}' } }
            configurations {
                releaseRuntimeClasspath
                freeReleaseRuntimeClasspath
                debugRuntimeClasspath
                releaseUnitTestRuntimeClasspath
            }
            dependencies {
                releaseRuntimeClasspath 'com.example:app-lib:1.0'
                releaseRuntimeClasspath 'org.jetbrains.kotlin:kotlin-stdlib:1.9.0'
                releaseRuntimeClasspath 'com.squareup:plain:2.0'
                freeReleaseRuntimeClasspath 'androidx.core:core:1.2.0'
                debugRuntimeClasspath 'com.debug:only:1.0'
                releaseUnitTestRuntimeClasspath 'com.unittest:only:1.0'
            }
            tasks.register('assembleRelease')
            tasks.register('assembleDebugUnitTest')
            dependenciesOutPut {
                variants = 'release'
                descriptionMap = ['com.example': 'Example library']
                $settings
            }
            """.trimIndent()
        )
        return launch(dir, *tasks)
    }

    /**
     * Looks only at the task's direct dependencies as Gradle resolves them.
     */
    private fun dependsOnOutput(project: Project, name: String): Boolean {
        val task = project.tasks.getByName(name)
        return task.taskDependencies.getDependencies(task).any { it.name == "outputDependencies" }
    }

    @Test
    fun `applying DependenciesCheck registers the task and extension and hooks assemble tasks`() {
        val project = project("")
        assertEquals("help", project.tasks.getByName("outputDependencies").group)
        assertTrue(project.extensions.getByName("dependenciesOutPut") is PluginExtension)
        assertTrue(dependsOnOutput(project, "assembleRelease"))
        // Only variants named release are hooked, even though this task's name also starts with
        // assemble.
        assertFalse(dependsOnOutput(project, "assembleDebugUnitTest"))
    }

    @Test
    fun `applying HelloPlugin announces it`() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // The plugin prints to stdout, so stdout is swapped for a buffer and restored in finally,
        // even if the build throws.
        System.setOut(PrintStream(out, true))
        try {
            project("")
        } finally {
            System.setOut(old)
        }
        assertTrue(out.toString().contains("apply HelloPlugin"))
    }

    @Test
    fun `outputDependencies writes the notice and a sorted table without repeats`() {
        // A table being built elsewhere, as by a task in a parallel build, keeps its own rows.
        val other = TableHelper().createTable().appendCell("other", first = true, end = true)
        // Running assembleRelease must run outputDependencies first, through the dependency
        // checked above.
        project("", "assembleRelease")
        assertTrue(other.toContent().endsWith("\n\n| other |\n"))
        // The file ends with a newline, so splitting leaves an empty last element, which the rows
        // drop below.
        val lines = File(dir, "build/dependencies.md").readText().split('\n')
        assertEquals("Do not modify the form structure, but you can edit the form content.", lines[2])
        assertEquals("", lines[3])
        // Skips the four lines before the table, then splits each row on pipes, dropping the empty
        // pieces outside the outer bars.
        val rows = lines.drop(4).dropLast(1).map { line -> line.split('|').drop(1).dropLast(1).map { it.trim() } }
        assertEquals(listOf("group", "name", "version", "description"), rows[0])
        assertTrue(rows[1].all { it.isNotEmpty() && it.all { c -> c == '-' } })
        // Rows are sorted by group, then name. core appears once, although it is reached both
        // through app-lib and through freeReleaseRuntimeClasspath. com.example takes its text from
        // descriptionMap, and plain stays empty.
        assertEquals(
            listOf(
                listOf("androidx.core", "core", "1.2.0", "androidx 官方库"),
                listOf("com.example", "app-lib", "1.0", "Example library"),
                listOf("com.squareup", "plain", "2.0", ""),
                listOf("org.jetbrains", "annotations", "13.0", "jetbrains 官方库"),
                listOf("org.jetbrains.kotlin", "kotlin-stdlib", "1.9.0", "kotlin 官方库"),
            ),
            rows.drop(2)
        )
        assertEquals("", lines.last())
    }

    @Test
    fun `the remarks check passes when the file agrees and fails with its own message otherwise`() {
        val notSet = "remarkPath was not set"
        assertTrue(assertThrows<Exception> { project("enable = true", "outputDependencies") }.message!!.contains(notSet))
        // The file is read after the failed run, so the table is written before the remarks check
        // throws.
        val generated = File(dir, "build/dependencies.md").readText()
        // Plain's row is the only one ending in an empty cell, so this fills exactly its
        // description.
        val filled = generated.replace("|  |\n", "| Square library |\n")
        val remarks = File(dir, "remarks.md")
        fun check(text: String, path: String = "remarks.md") {
            remarks.writeText(text)
            project("enable = true\nremarkPath = '$path'", "outputDependencies")
        }
        // The filled copy matches the table, so this run must not throw.
        check(filled)
        // Keys are remarks text and path, values are expected message fragments. A missing none.md
        // reports the unset path; an extra row, a dropped row, a changed version and an empty
        // description each have their own message.
        val failures = mapOf(
            Pair(filled, "none.md") to notSet,
            Pair(filled + "| com.gone | lib | 1.0 | Gone |\n", "remarks.md") to "(com.gone:lib) is removed",
            Pair(filled.lines().filterNot { "com.squareup" in it }.joinToString("\n"), "remarks.md")
                to "(com.squareup:plain) is not recorded",
            Pair(filled.replace("1.2.0", "1.1.0"), "remarks.md") to "version(1.2.0) of the dependency library(androidx.core:core) is inconsistent",
            Pair(generated, "remarks.md") to "library(com.squareup:plain) is empty",
        )
        failures.forEach { (case, message) ->
            val e = assertThrows<Exception> { check(case.first, case.second) }
            // Shows the actual message when the fragment is missing.
            assertTrue(e.message!!.contains(message), "${e.message} should contain $message")
        }
    }
}
