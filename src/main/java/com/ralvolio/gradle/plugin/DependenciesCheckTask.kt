/*
 * Gradle task that lists the module dependencies resolved by the project's runtime classpath
 * configurations, writes them as a Markdown table to build/dependencies.md and, when the extension
 * enables it, checks them against a hand-kept Markdown remarks file. mAction does everything in
 * one pass: resolve and collect triples, sort and deduplicate them, build the table through
 * TableHelper, write it, then parse the remarks file with commonmark and compare. The report is
 * written before any check, so it exists even when the check throws. Description text comes from
 * getDescriptionNormal, which is fed by the extension's descriptionMap.
 */
package com.ralvolio.gradle.plugin

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier

open class DependenciesCheckTask: DefaultTask() {
    init {
        group = "help"
        description = "输出项目运行时依赖列表到build目录"
    }

    /**
     * A non-empty entry in desMap wins; otherwise the first matching prefix decides. The
     * org.jetbrains.kotlin test must come before org.jetbrains, or Kotlin groups would get the
     * JetBrains label; e.g. org.jetbrains.kotlinx also matches the Kotlin prefix. Unknown groups
     * give an empty string.
     */
    private fun getDescriptionNormal(group: String, desMap: MutableMap<String, String>): String {
        val custom = desMap.getOrDefault(group, "")
        if (custom.isNotEmpty()) {
            return custom
        }
        return when {
            group.startsWith("androidx.") -> {
                "androidx 官方库"
            }
            group.startsWith("org.jetbrains.kotlin") -> {
                "kotlin 官方库"
            }
            group.startsWith("org.jetbrains") -> {
                "jetbrains 官方库"
            }
            else -> {
                ""
            }
        }
    }

    @TaskAction
    fun mAction() {
        val extension: PluginExtension = project.extensions.getByType(PluginExtension::class.java)
        // Column widths are the longest group, module and version seen across all collected
        // components, and they are used to pad every cell.
        var groupLen = 0
        var moduleLen = 0
        var versionLen = 0
        val list = mutableListOf<Triple<String, String, String>>()
        project.configurations.forEach { conf ->
            if (conf.isCanBeResolved
                && conf.name.contains("runtimeClasspath", true)
                && conf.name.contains(extension.variants, true)
                && !conf.name.contains("AndroidTest")
                && !conf.name.contains("UnitTest")
            ) {
                // Only DefaultModuleComponentIdentifier ids are listed; other identifier kinds
                // neither add rows nor widen columns.
                conf.incoming.resolutionResult.allComponents.forEach { comp ->
                    val id = comp.id
                    if (id is DefaultModuleComponentIdentifier) {
                        groupLen = groupLen.coerceAtLeast(id.group.length)
                        moduleLen = moduleLen.coerceAtLeast(id.module.length)
                        versionLen = versionLen.coerceAtLeast(id.version.length)
                        list.add(Triple(id.group, id.module, id.version))
                    }
                }
                println("Task check ${conf.name} dependencies")
            }
        }
        // Sorting is by group, then module; version is not a key. Identical triples resolved by
        // several matching configurations are then dropped, but the same group:module at two
        // versions stays as two rows.
        list.sortWith (compareBy({ it.first }, { it.second }))
        val checkList = mutableListOf<Pair<String, String>>()
        // kotlin distinctBy 是用来去除重复的元素的
        val result: List<Triple<String, String, String>> = list.distinctBy { it }
        // Each header label is roughly centred: with groupLen 15, "group" is left-padded to
        // (15+5)/2 = 10 and then right-padded to 15. If a column is narrower than its label, the
        // label is simply longer than the column.
        val tab = TableHelper().createTable()
            .appendCell(("group".padStart((groupLen + 5) / 2).padEnd(groupLen)), first = true)
            .appendCell(("name".padStart((moduleLen + 4) / 2).padEnd(moduleLen)))
            .appendCell(("version".padStart((versionLen + 7) / 2).padEnd(versionLen)))
            .appendCell(("description".padStart(20).padEnd(20)), end = true)
            .appendCell(createDash(groupLen), first = true)
            .appendCell(createDash(moduleLen))
            .appendCell(createDash(versionLen))
            .appendCell(createDash(30), end = true)
        result.forEach {
            tab.appendCell(it.first.padEnd(groupLen), first = true)
                .appendCell(it.second.padEnd(moduleLen))
                .appendCell(it.third.padEnd(versionLen))
                .appendCell(getDescriptionNormal(it.first, extension.descriptionMap), end = true)
            checkList.add(Pair(it.first + ':' + it.second, it.third))
        }
        // The build directory is created first so that FileWriter can open the file; append=false
        // truncates any earlier report.
        if (!project.buildDir.exists()) {
            project.buildDir.mkdirs()
        }
        BufferedWriter(FileWriter(File(project.buildDir,  "dependencies.md"), false)).use {
            it.write(tab.toContent())
        }
        if (extension.enable) {
            // Being lazy, project.file is resolved only after the isEmpty test has passed, so an
            // empty remarkPath fails without resolving a path.
            val file by lazy { project.file(extension.remarkPath) }
            if (extension.remarkPath.isEmpty() || !file.exists()) {
                val errorInfo = """
                    The file path attribute to be compared remarkPath was not set by dependenciesOutPut.remarkPath.
                    需要对比的文件路径没有在插件属性中设置remarkPath
                """.trimIndent()
                logger.error(errorInfo)
                throw Exception(errorInfo)
            }

            val diffMap = mutableMapOf<String, Pair<String, String>>()

            val extensions = listOf(TablesExtension.create())
            val parser = Parser.builder().extensions(extensions).build()
            val doc = InputStreamReader(file.inputStream(), StandardCharsets.UTF_8).use {
                parser.parseReader(it)
            }
            // Only the second top-level block is read as the table, so the file needs exactly one
            // block, such as a heading, before it. If that block is not a table, diffMap stays
            // empty and the first resolved dependency fails as unrecorded.
            var firstBody: Node? = doc.firstChild?.next
            if (firstBody is TableBlock) {
                // Skip the header section and start at the first body row
                var row: Node? = firstBody.firstChild?.next?.firstChild
                // Cells are read in the order group, module, version, description, taking only
                // each cell's first Text node. A missing cell, or one whose content starts with
                // other inline markup, reads as "".
                while (row != null) {
                    var cellFirst: Node? = row.firstChild
                    val txtGroup = cellFirst?.firstChild as? Text
                    val group = txtGroup?.literal ?: ""
                    cellFirst = cellFirst?.next
                    val txtModule = cellFirst?.firstChild as? Text
                    val id = txtModule?.literal ?: ""
                    cellFirst = cellFirst?.next
                    val txtVersion = cellFirst?.firstChild as? Text
                    val version = txtVersion?.literal ?: ""
                    cellFirst = cellFirst?.next
                    val txtDes = cellFirst?.firstChild as? Text
                    val des = txtDes?.literal ?: ""
                    // A repeated group:module row overwrites the earlier one.
                    diffMap[group + ':' + id] = Pair(version, des)
                    row = row.next
                    // Every recorded row must still be resolved; the first row no longer present
                    // throws.
                    if (result.none { it.first == group && it.second == id }) {
                        val errorInfo = """
                        file=${file.absolutePath}
                        已记录的库($group:$id)在当前依赖被移除，如确认移除，请先删除文件中的记录
                        The recorded library ($group:$id) is removed from the current dependency. If you confirm the removal, delete the records in the file first.
                    """.trimIndent()
                        logger.error(errorInfo)
                        throw Exception(errorInfo)
                    }
                }
            }
            // Each resolved dependency must be recorded, match the recorded version exactly and
            // have a non-empty description; the first failure throws. A group:module resolved at
            // two versions can match only one recorded version, so the other row always fails.
            result.forEach { dep ->
                val module = "${dep.first}:${dep.second}"
                val temp = diffMap[module]
                if (null == temp) {
                    val errorInfo = """
                        file=${file.absolutePath}
                        新增的库($module)没有在文件中记录
                        The new library ($module) is not recorded in the file
                    """.trimIndent()
                    logger.error(errorInfo)
                    throw Exception(errorInfo)
                } else {
                    if (dep.third != temp.first) {
                        val errorInfo = """
                        file=${file.absolutePath}
                        依赖库($module)当前版本(${dep.third})和记录的版本(${temp.first})不一致，请确认并更新备注文件。
                        The current version(${dep.third}) of the dependency library($module) is inconsistent with the recorded version(${temp.first}). Please confirm and update the remarks file.
                    """.trimIndent()
                        logger.error(errorInfo)
                        throw Exception(errorInfo)
                    }

                    if (temp.second.isEmpty()) {
                        val errorInfo = """
                        file=${file.absolutePath}
                        依赖库($module)的说明为空，请在文件中添加备注到 “description”字段
                        The description of the dependency library($module) is empty. Please add remarks to the "Description" field in the file.
                    """.trimIndent()
                        logger.error(errorInfo)
                        throw Exception(errorInfo)
                    }
                }
            }
        }
    }

    /**
     * Returns len hyphens, or an empty string when len is 0.
     */
    private fun createDash(len: Int): String {
        val s = StringBuilder()
        for (i in 0 until len) {
            s.append("-")
        }
        return s.toString()
    }
}
