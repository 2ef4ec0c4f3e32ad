// Stand-in for the gradle command line, which these machines can't have: it does the host's part
// with Gradle's own engine and no more. Arguments: <project dir> <task>...
package stubs

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

/** Exits as the gradle command does: 0 when every task ran, 1 with the failure's message otherwise. */
fun main(args: Array<String>) {
    try {
        launch(File(args[0]), *args.drop(1).toTypedArray())
    } catch (e: Exception) {
        System.err.println("FAILURE: ${(e.cause ?: e).message}")
        exitProcess(1)
    }
    exitProcess(0)
}

/** Evaluates dir/build.gradle, fires the afterEvaluate hooks, then runs each task after its dependencies. */
fun launch(dir: File, vararg tasks: String): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir.absoluteFile)
        .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle")).build()
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach { run(it) }
        task.actions.forEach { it.execute(task) }
    }
    tasks.forEach { run(project.tasks.getByName(it)) }
    return project
}
