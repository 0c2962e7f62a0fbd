/*
 * Tests the Vite bundler integration. It covers the bundler definition, parsing of Node's
 * resolved-config JSON, error details and config file lookup. It also covers cache invalidation on
 * node_modules changes, the settings page, implicit usage of config files and the reference
 * contributor. Every test works in a "p" folder under the temp dir, so a file written directly in
 * the temp dir lies outside the project root. Two tests need a working node. One of them also
 * installs vite with npm into a shared target folder and links it as the project's node_modules.
 * The config manager's configuration (path and mode) is state that tests change before looking up
 * configs.
 */
package com.intellij.vite

import com.intellij.codeInsight.daemon.ImplicitUsageProvider
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesPackageJsonListener.ChangeType
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfig
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigCache
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigEvaluationContext
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigurationMode
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerDefinition
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerReferenceContributor
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerResolveAlias
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JTextField

class ViteBundlerTest {
  @TempDir
  lateinit var dir: Path

  /**
   * The root is one level below the temp dir, so dir itself can serve as a parent folder outside
   * the project.
   */
  private val root by lazy { Files.createDirectories(dir.resolve("p")) }
  private val project by lazy { Project("p", root) }
  private val definition get() = WebBundlerDefinition.EP_NAME.extensionList.single { it.id == "Vite" }

  private fun file(path: String, text: String = ""): VirtualFile =
    root.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }.let(::vf)

  private fun vf(path: Path) = LocalFileSystem.getInstance().findFileByNioFile(path)!!
  private fun psi(file: VirtualFile): PsiFile = PsiManager.getInstance(project).findFile(file)!!

  /**
   * Checks each child before descending into it and returns the first component of the given
   * class, or null.
   */
  private fun <T> Container.find(cls: Class<T>): T? =
    components.firstNotNullOfOrNull { if (cls.isInstance(it)) cls.cast(it) else (it as? Container)?.find(cls) }

  @Test
  fun `bundler definition makes an executor per call and answers the project's config manager`() {
    assertEquals("Vite", definition.presentation)
    val executor = definition.createConfigExecutor(project)
    assertTrue(executor is ViteConfigExecutor)
    // Each call creates a new executor, while the config manager is the project's single instance.
    assertNotSame(executor, definition.createConfigExecutor(project))
    assertSame(ViteConfigManager.getInstance(project), definition.getConfigManager(project))
  }

  // Recorded from Node resolving a vite.config.js with a string alias, a regex alias and extensions (vite 8.4.2), trimmed;
  // the last three aliases are made up to show what is skipped.
  private val recorded = """
    {"root": "/w", "resolve": {"extensions": [".mjs", ".js", ".ts", ".vue"], "dedupe": [], "alias": [
      {"find": "@lib", "replacement": "/w/src/lib"},
      {"find": "___REGEX___/^~(.*)$/", "replacement": "/w/src/$1"},
      {"find": "___REGEX___/^\\/?@vite\\/env/", "replacement": "/@fs/w/node_modules/vite/dist/client/env.mjs"},
      {"find": "", "replacement": "/w/a"}, {"find": "@b", "replacement": " "}, {"find": {}, "replacement": "/w/c"}]},
     "plugins": [{"name": "vite:build"}]}"""

  @Test
  fun `resolved config gives the aliases and extensions`() {
    // Regex aliases arrive with a ___REGEX___ prefix in "find". The parsed alias keeps the rest of
    // the text and is marked as a regex (true). The last three entries, with an empty find, a
    // blank replacement and an object find, produce no alias, as the expected list shows.
    val config = definition.createConfigExecutor(project).parseJsonResult(recorded, NodeTargetRun(project, root.toString()))
    assertEquals(
      listOf(
        WebBundlerResolveAlias("@lib", mutableListOf("/w/src/lib"), false),
        WebBundlerResolveAlias("/^~(.*)$/", mutableListOf("/w/src/$1"), true),
        WebBundlerResolveAlias("/^\\/?@vite\\/env/", mutableListOf("/@fs/w/node_modules/vite/dist/client/env.mjs"), true),
      ),
      config.resolve.alias.values.toList())
    // Extensions keep the order Node reported.
    assertEquals(listOf(".mjs", ".js", ".ts", ".vue"), config.resolve.extensions)
  }

  @Test
  fun `error details name the missing vite package only when Node says so`() {
    val executor = definition.createConfigExecutor(project)
    val missing = "Error [ERR_MODULE_NOT_FOUND]: Cannot find package 'vite' imported from /w/[eval1]"
    // Only the ERR_MODULE_NOT_FOUND text for package 'vite' becomes the bundle message, even with
    // exit code 0. Other stderr text is returned unchanged.
    assertEquals(ViteBundle.message("vite.missing.package.error"), executor.getErrorDetails(ProcessOutput("", missing, 0)))
    assertEquals("SyntaxError: Unexpected token", executor.getErrorDetails(ProcessOutput("", "SyntaxError: Unexpected token", 1)))
  }

  @Test
  fun `config without the vite package fails with the missing-package message`() {
    // Skipped, not failed, when node cannot start or exits non-zero.
    assumeTrue(runCatching { ProcessBuilder("node", "--version").start().waitFor() == 0 }.getOrDefault(false), "needs node")
    val config = file("vite.config.js", "export default {}")
    // The project has no node_modules, so evaluation fails with the missing-package message.
    val e = assertThrows<ExecutionException> { ViteConfigManager.getInstance(project).getConfig(psi(config), config.parent!!) }
    assertEquals(ViteBundle.message("vite.missing.package.error"), e.message)
  }

  @Test
  fun `vite resolves the chosen config file, not the default one beside it`() {
    assumeTrue(runCatching { ProcessBuilder("node", "--version").start().waitFor() == 0 }.getOrDefault(false), "needs node")
    val modules = Path.of("target/vite-test/node_modules").toAbsolutePath()
    // Installs only while the shared folder lacks vite, so later runs reuse it. npm output goes to
    // npm.log, which the failure message names.
    if (Files.notExists(modules.resolve("vite"))) {
      val npm = ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "--prefix", modules.parent.toString(), "vite@8.4.2")
      val log = Files.createDirectories(modules.parent).resolve("npm.log").toFile()
      assertEquals(0, npm.redirectErrorStream(true).redirectOutput(log).start().waitFor(), "npm install failed, see $log")
    }
    // The symlink in the root lets the config's evaluation find the installed vite package.
    Files.createSymbolicLink(root.resolve("node_modules"), modules)
    file("vite.config.js", """export default {resolve: {alias: {"@fromJs": "/js"}}}""")
    val chosen = file("my-vite.config.ts", """export default {resolve: {alias: {"@custom": "/custom"}, extensions: [".ts"]}}""")
    val manager = ViteConfigManager.getInstance(project)
    // Manual mode with this relative path makes the manager evaluate my-vite.config.ts, even
    // though vite.config.js sits beside it. The "@" filter below counts only @-prefixed alias
    // keys, so other aliases in the result are ignored.
    manager.configuration.path = "my-vite.config.ts"
    manager.configuration.mode = WebBundlerConfigurationMode.MANUAL
    val config = manager.getConfig(psi(chosen), root.let(::vf))!!
    assertEquals(listOf("@custom"), config.resolve.alias.keys.filter { it.startsWith("@") })
    assertEquals(listOf(".ts"), config.resolve.extensions)
  }

  @Test
  fun `config file is found from a folder up to the content root in name order, or at the global path`() {
    // This config lies above the content root, and no lookup below may return it.
    Files.writeString(dir.resolve("vite.config.js"), "")
    val manager = ViteConfigManager.getInstance(project)
    val ts = file("a/vite.config.ts")
    // With global set, the lookup uses the configured path. A missing result becomes null.
    fun find(from: String, global: Boolean = false) =
      manager.computeConfigEvaluationContext(psi(ts), vf(Files.createDirectories(root.resolve(from))), global).orElse(null)?.configFile
    file("a/vite.config.cjs")
    // The search walks up from a/b to a. With ts and cjs present, ts is chosen; once a js file
    // exists, js is chosen over ts.
    assertEquals(ts, find("a/b"))
    assertEquals(file("a/vite.config.js"), find("a/b"))
    // No config exists in c or above it within the root, so null. The config in the temp dir above
    // the root is not used.
    assertNull(find("c"))
    manager.configuration.path = "conf/vite.config.mjs"
    // The global path is set but its file does not exist yet, so null. Once the file is created it
    // is returned, whatever the start folder. An empty path gives nothing.
    assertNull(find("a", global = true))
    assertEquals(file("conf/vite.config.mjs"), find("a", global = true))
    manager.configuration.path = ""
    assertNull(find("conf", global = true))
  }

  @Test
  fun `vite package changes drop the cached vite configs and schedule an update`() {
    ViteConfigManager.getInstance(project)
    val cache = WebBundlerConfigCache.getInstance(project)
    val nodeModules = NodeModulesDirectoryManager.getInstance(project)
    val config = file("vite.config.js")
    val cached = { cache.get("Vite", config.path) != null }
    cache.put(WebBundlerConfigEvaluationContext(config, null, "Vite"), WebBundlerConfig())
    // A changed react package and an added node_modules without vite leave the cached config and
    // the modification count untouched.
    nodeModules.packageJsonChanged(file("node_modules/react/package.json", "{}"), ChangeType.UPDATED)
    nodeModules.nodeModulesDirectoryChanged(vf(root.resolve("node_modules")), ChangeType.ADDED)
    assertTrue(cached() && cache.modificationCount == 0L)

    // A changed vite package.json drops the Vite entry and counts one modification.
    nodeModules.packageJsonChanged(file("node_modules/vite/package.json", "{}"), ChangeType.UPDATED)
    assertFalse(cached())
    assertEquals(1, cache.modificationCount)

    cache.put(WebBundlerConfigEvaluationContext(config, null, "Vite"), WebBundlerConfig())
    // Removing node_modules keeps the entry. Adding it back, now that it holds vite, drops the
    // entry and counts a second modification.
    nodeModules.nodeModulesDirectoryChanged(vf(root.resolve("node_modules")), ChangeType.REMOVED)
    assertTrue(cached())
    nodeModules.nodeModulesDirectoryChanged(vf(root.resolve("node_modules")), ChangeType.ADDED)
    assertFalse(cached())
    assertEquals(2, cache.modificationCount)
  }

  @Test
  fun `settings page edits the project's vite configuration`() {
    // Finds the settings page by its registered id and builds it for the project.
    val bean = PluginDescriptor.extensions("com.intellij.projectConfigurable").single { it["id"] == "settings.vite" }
    val page = PluginDescriptor.instantiate(bean["instance"]!!, project) as SearchableConfigurable
    assertEquals(listOf("settings.vite", "procedure.vite", "Vite"), listOf(page.id, page.helpTopic, page.displayName))
    val component = page.createComponent() as Container
    assertFalse(page.isModified)
    // The first text field is the config path and the first checkbox switches to manual mode.
    // apply writes both into the manager's configuration and clears the modified state.
    component.find(JTextField::class.java)!!.text = "conf/vite.config.ts"
    component.find(JCheckBox::class.java)!!.isSelected = true
    assertTrue(page.isModified)
    page.apply()
    val configuration = ViteConfigManager.getInstance(project).configuration
    assertEquals("conf/vite.config.ts", configuration.path)
    assertEquals(WebBundlerConfigurationMode.MANUAL, configuration.mode)
    assertFalse(page.isModified)
  }

  @Test
  fun `vite and vitest config files count as used`() {
    val providers = ExtensionPointName<ImplicitUsageProvider>("com.intellij.implicitUsageProvider").extensionList
    fun used(name: String) = providers.any { it.isImplicitUsage(psi(file(name))) }
    // Vite and vitest configs in ts, mjs and js count as used. A json config, a plain vite.ts and
    // a webpack config do not.
    assertTrue(used("vite.config.ts") && used("vitest.config.mjs") && used("vite.config.js"))
    assertFalse(used("vite.config.json") || used("vite.ts") || used("webpack.config.js"))
  }

  @Test
  fun `reference contributor is bound to the project's config manager`() {
    // single fails unless exactly one reference contributor is registered under this extension
    // point.
    val contributor = ExtensionPointName<WebBundlerReferenceContributor<*>>("com.intellij.psi.referenceContributor").extensionList.single()
    assertSame(ViteConfigManager.getInstance(project), contributor.getConfigManager(project))
  }
}
