// Stand-in for the host platform: the JavaScript plug-in's bundler framework.
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

interface WebBundlerDefinition {
  val id: String
  val presentation: String
  fun createConfigExecutor(project: Project): WebBundlerConfigExecutor
  fun getConfigManager(project: Project): WebBundlerConfigManager

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<WebBundlerDefinition>("JavaScript.webBundlerDefinition")
    fun find(id: String): WebBundlerDefinition? = EP_NAME.extensionList.find { it.id == id }
  }
}

data class WebBundlerResolveAlias(val find: String, val replacements: MutableList<String>, val isRegex: Boolean)

class WebBundlerConfig {
  val resolve = Resolve()

  class Resolve {
    val alias = LinkedHashMap<String, WebBundlerResolveAlias>()
    val extensions = ArrayList<String>()
  }
}

/** [workingDirectory] null: the config file's folder. */
class WebBundlerConfigEvaluationContext(val configFile: VirtualFile, val workingDirectory: VirtualFile?, val bundlerId: String)

abstract class WebBundlerConfigExecutor(val project: Project, val bundlerId: String) {
  /** Printed by the configured script before the JSON result. */
  val marker: String = "___${bundlerId.uppercase()}_CONFIG_RESULT___"

  abstract fun configureCommandLine(targetRun: NodeTargetRun, path: String, workingDir: String, isESM: Boolean)

  abstract fun parseJsonResult(result: String, targetRun: NodeTargetRun): WebBundlerConfig

  open fun getErrorDetails(output: ProcessOutput): String =
    output.stderr.trim().ifEmpty { "Node exited with code ${output.exitCode}" }

  protected fun convertPathToLocal(path: String, targetRun: NodeTargetRun): String = targetRun.convertTargetPathToLocalPath(path)

  /** Runs Node in the config's folder with the configured command line and parses what follows the marker. */
  @Throws(ExecutionException::class)
  fun evaluate(context: WebBundlerConfigEvaluationContext): WebBundlerConfig {
    val file = context.configFile
    val dir = (context.workingDirectory ?: file.parent!!).path
    val targetRun = NodeTargetRun(project, dir)
    configureCommandLine(targetRun, file.path, dir, file.extension == "mjs" || file.extension == "mts")
    val output = targetRun.execute()
    val start = output.stdout.indexOf(marker)
    if (start < 0) throw ExecutionException(getErrorDetails(output))
    return parseJsonResult(output.stdout.substring(start + marker.length), targetRun)
  }
}

enum class WebBundlerConfigurationMode { AUTOMATIC, MANUAL }

open class WebBundlerConfiguration(var path: String?, var mode: WebBundlerConfigurationMode?)

abstract class WebBundlerConfigManager(val project: Project) : Disposable {
  abstract val configuration: WebBundlerConfiguration
  abstract val bundlerId: String

  fun getGlobalConfigPath(): String? = configuration.path

  /** A relative path is taken from the project folder. */
  fun findFile(path: String): VirtualFile? =
    LocalFileSystem.getInstance().findFileByPath(Path.of(project.basePath ?: "").resolve(path).toString())

  abstract fun computeConfigEvaluationContext(element: PsiElement, directory: VirtualFile, preferGlobalConfig: Boolean):
    Optional<WebBundlerConfigEvaluationContext>

  /** The host's question: the resolved config for a folder, from the cache or evaluated by the bundler's executor. */
  @Throws(ExecutionException::class)
  fun getConfig(element: PsiElement, directory: VirtualFile): WebBundlerConfig? {
    val context = computeConfigEvaluationContext(element, directory, configuration.mode == WebBundlerConfigurationMode.MANUAL)
    return context.orElse(null)?.let { WebBundlerConfigCache.getInstance(project).getConfig(it) }
  }

  override fun dispose() {}
}

@Service(Service.Level.PROJECT)
class WebBundlerConfigCache(private val project: Project) {
  private val configs = ConcurrentHashMap<Pair<String, String>, WebBundlerConfig>()
  /** Raised by each scheduled update, so resolve results computed before are recomputed. */
  @Volatile var modificationCount = 0L
    private set

  fun get(bundlerId: String, configPath: String): WebBundlerConfig? = configs[bundlerId to configPath]

  fun put(context: WebBundlerConfigEvaluationContext, config: WebBundlerConfig) {
    configs[context.bundlerId to context.configFile.path] = config
  }

  fun getConfig(context: WebBundlerConfigEvaluationContext): WebBundlerConfig =
    get(context.bundlerId, context.configFile.path) ?: run {
      val definition = WebBundlerDefinition.find(context.bundlerId) ?: throw ExecutionException("No bundler ${context.bundlerId}")
      definition.createConfigExecutor(project).evaluate(context).also { put(context, it) }
    }

  fun removeAll(bundlerId: String) {
    configs.keys.removeIf { it.first == bundlerId }
  }

  fun scheduleUpdate() {
    modificationCount++
  }

  companion object {
    fun getInstance(project: Project): WebBundlerConfigCache = project.service()
  }
}

abstract class WebBundlerConfigurable(protected val project: Project) : SearchableConfigurable {
  abstract val configManager: WebBundlerConfigManager
  abstract fun createConfiguration(): WebBundlerConfiguration

  private val manual = JCheckBox("Use this configuration file:")
  private val pathField = JTextField()

  override fun createComponent(): JComponent = panel {
    row { cell(manual) }
    row { cell(pathField).align(AlignX.FILL) }
  }.also { reset() }

  private fun fromUi() = createConfiguration().apply {
    path = pathField.text.trim().ifEmpty { null }
    mode = if (manual.isSelected) WebBundlerConfigurationMode.MANUAL else WebBundlerConfigurationMode.AUTOMATIC
  }

  override fun isModified(): Boolean = fromUi().let {
    it.path != configManager.configuration.path || it.mode != (configManager.configuration.mode ?: WebBundlerConfigurationMode.AUTOMATIC)
  }

  override fun apply() {
    val ui = fromUi()
    configManager.configuration.path = ui.path
    configManager.configuration.mode = ui.mode
  }

  override fun reset() {
    pathField.text = configManager.configuration.path.orEmpty()
    manual.isSelected = configManager.configuration.mode == WebBundlerConfigurationMode.MANUAL
  }
}

/** Resolves module references through the aliases of the bundler's configs. */
abstract class WebBundlerReferenceContributor<T : WebBundlerConfigManager> {
  abstract fun getConfigManager(project: Project): T
}
