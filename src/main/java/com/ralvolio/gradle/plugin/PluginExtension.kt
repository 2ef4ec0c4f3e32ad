package com.ralvolio.gradle.plugin

/**
 * Open so Gradle can create its decorated subclass of this extension.
 */
open class PluginExtension {
    //Markdown文件路径
    var remarkPath = ""
    //是否启用
    var enable = false
    var variants = ""
    //参数描述信息
    /*
    * Key   -> 编译参数名
    * Value -> 编译参数描述
    * example : -p demo -> "权限队列"
    */
    var descriptionMap: MutableMap<String, String> = mutableMapOf()
}
