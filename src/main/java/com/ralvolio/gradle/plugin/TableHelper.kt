/*
 * Builds Markdown table text in one buffer: createTable clears it and writes a fixed notice,
 * chained appendCell calls add cells row by row, and toContent returns the text.
 */
package com.ralvolio.gradle.plugin

class TableHelper {
    /**
     * Each table has its own builder, so tasks running in parallel don't mix their tables.
     */
    private val builder = StringBuilder()

    fun createTable(): TableHelper {
        builder.clear()
        builder.append("自动生成的表格，请勿修改表格结构，但可编辑表格内容\n" +
                "Automatically generated form.\n" +
                "Do not modify the form structure, but you can edit the form content.")
        builder.append('\n')
        builder.append('\n')
        return this
    }

    fun appendCell(info: String, end: Boolean = false, first: Boolean = false): TableHelper {
        // Only a row's first cell opens with "|", so appendCell("a", first = true) then
        // appendCell("b", end = true) gives "| a | b |\n".
        if (first) builder.append("|")
        builder.append(" ").append(info).append(" |")
        if (end) builder.append('\n')
        return this
    }

    fun toContent(): String {
        return builder.toString()
    }
}
