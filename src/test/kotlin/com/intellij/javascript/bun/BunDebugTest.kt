/*
 * Tests the Bun debug support built on the platform's debug adapter protocol layer: how run and
 * attach configurations turn into launch arguments, how the adapter descriptor matches exception
 * breakpoints and launches the bundled Node.js adapter script with a registry-driven port and log
 * path, and how the debug process sends exception breakpoints to the DAP session. Helpers look up
 * the registered configuration types and the single adapter support provider whose id is bun, so
 * each test runs against the registered extensions.
 */
package com.intellij.javascript.bun

import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.bun.runConfiguration.attach.BunAttachConfiguration
import com.intellij.javascript.bun.runConfiguration.attach.BunAttachConfigurationType
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfiguration
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfigurationType
import com.intellij.javascript.bun.settings.BunSettingsService
import com.intellij.javascript.debugger.JSDebuggerEditorsProvider
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.javascript.debugger.dap.launcher.NodeJsBasedDebugAdapter
import com.intellij.lang.javascript.psi.util.JSPluginPathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.*
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BunDebugTest {
  @TempDir lateinit var dir: Path
  /**
   * Lazy because the TempDir field is filled only after the test instance is built.
   */
  private val project by lazy { Project("p", dir) }
  /**
   * An executor whose id is Debug, the same id the launch arguments are looked up for.
   */
  private val debug = object : com.intellij.execution.Executor { override fun getId() = "Debug" }

  private fun runConfiguration() =
    ConfigurationTypeUtil.findConfigurationType(BunRunConfigurationType::class.java).createTemplateConfiguration(project) as BunRunConfiguration

  /**
   * The !! fails the test if no provider answers for this executor and profile.
   */
  private fun launchArguments(profile: com.intellij.execution.configurations.RunProfile) =
    DapLaunchArgumentsProvider.findLaunchArguments(project, "Debug", profile)!!

  @Test
  fun `launch arguments of a run configuration`() {
    BunSettingsService.getService(project).state.bunPath = "/opt/bun/bin/bun"
    val configuration = runConfiguration().apply {
      workingDirectory = dir.toString()
      filePath = "src/index.ts"
      // The quoted pair should reach args as the single argument a b.
      applicationParameters = "--port 3000 \"a b\""
      runtimeParameters = "--smol"
      stopOnEntry = true
      envVariables = EnvironmentVariablesData.create(mapOf("DEBUG" to "1"), true)
    }
    val arguments = launchArguments(configuration)
    assertEquals(BunDebugAdapter, arguments.adapterId)
    assertEquals(DapStartRequest.Launch, arguments.requestType)
    // The program is resolved against the working directory; transport is native while SystemInfo
    // does not report Windows.
    assertEquals(mapOf("runtime" to "/opt/bun/bin/bun", "program" to "$dir/src/index.ts", "args" to listOf("--port", "3000", "a b"),
                       "runtimeArgs" to listOf("--smol"), "cwd" to dir.toString(), "stopOnEntry" to true, "transport" to "native",
                       "env" to mapOf("DEBUG" to "1")), arguments.arguments)
  }

  @Test
  fun `blank parameters and no variables are left out, Windows uses tcp, attach gives the url`() {
    val configuration = runConfiguration().apply { workingDirectory = dir.toString(); filePath = "a.ts"; applicationParameters = "  " }
    // Blank application parameters, no runtime parameters and no environment variables add no
    // keys.
    assertEquals(setOf("runtime", "program", "cwd", "stopOnEntry", "transport"), launchArguments(configuration).arguments.keys)
    SystemInfo.isWindows = true
    // The finally restores the flag so later tests see a non-Windows system.
    try { assertEquals("tcp", launchArguments(configuration).arguments["transport"]) } finally { SystemInfo.isWindows = false }

    val attach = ConfigurationTypeUtil.findConfigurationType(BunAttachConfigurationType::class.java)
      .createTemplateConfiguration(project) as BunAttachConfiguration
    attach.url = "ws://localhost:6499/abc"
    // An attach configuration passes only its url.
    assertEquals(mapOf("url" to "ws://localhost:6499/abc"), launchArguments(attach).arguments)
  }

  private fun descriptor() = DebugAdapterSupportProvider.EP_NAME.extensionList.single { it.adapterId.id == "bun" }
    .createDebugAdapterDescriptor(project)

  /**
   * Minimal breakpoint carrying just a type and properties.
   */
  private fun <P> breakpoint(type: XBreakpointType<*, P>, properties: P) = object : XBreakpoint<P> {
    override val type = type
    override val properties = properties
  }

  private fun exceptionBreakpoint(name: String?, uncaughtOnly: Boolean = false) =
    breakpoint(JavaScriptExceptionBreakpointType(), JavaScriptExceptionBreakpointProperties(name, uncaughtOnly))

  @Test
  fun `adapter descriptor matches exceptions by unquoted type name`() {
    val description = descriptor().breakpointsDescription
    val typeError = DapExceptionInfo("TypeError", ExceptionDetails("TypeError", "\"TypeError\""))
    // Each candidate breakpoint is wrapped in an all filter with no condition.
    fun matches(bp: XBreakpoint<*>) = description.doesExceptionMatchBreakpoint(typeError, DapExceptionBreakpoint.create("all", null, bp))
    assertTrue(matches(exceptionBreakpoint("TypeError")))
    // An exception breakpoint with no name also matches.
    assertTrue(matches(exceptionBreakpoint(null)))
    assertFalse(matches(exceptionBreakpoint("RangeError")))
    // A line breakpoint does not match an exception.
    assertFalse(matches(breakpoint(JavaScriptBreakpointType(), JavaScriptBreakpointProperties())))
  }

  @Test
  fun `adapter launches the bundled script with the registry's port and log path`() {
    val descriptor = descriptor()
    val environment = com.intellij.execution.runners.ExecutionEnvironment(debug, runConfiguration(), project)
    // Points the plugin home at the temp dir, where the adapter script does not exist yet, so
    // launching fails.
    JSPluginPathManager.pluginHome = dir
    // With -1 and an empty path the adapter gets no port and no log argument, as checked below.
    Registry.get("bun.dap.debug.port").setValue("-1")
    Registry.get("bun.dap.log.path").setValue("")
    assertThrows(RuntimeException::class.java) { runBlocking { descriptor.launchDebugAdapter(environment, null, "s") } }

    val script = dir.resolve("bun/debug-adapter/dist/debug-adapter/bun-debug-adapter-server.js")
    Files.createDirectories(script.parent)
    Files.writeString(script, "")
    var adapter = runBlocking { descriptor.launchDebugAdapter(environment, null, "s") } as NodeJsBasedDebugAdapter
    // The adapter runs the script with node.
    assertEquals(listOf("node", script.toString()), adapter.commandLine)
    assertEquals(emptyMap<String, String>(), adapter.environment)
    assertNull(adapter.port)

    Registry.get("bun.dap.debug.port").setValue("9229")
    Registry.get("bun.dap.log.path").setValue("~/bun-dap.log")
    adapter = runBlocking { descriptor.launchDebugAdapter(environment, null, "s") } as NodeJsBasedDebugAdapter
    // The ~ in the log path is expanded to the user's home directory.
    assertEquals(listOf("node", script.toString(), "--logPath=${System.getProperty("user.home")}/bun-dap.log"), adapter.commandLine)
    // With port and log path set, the environment gains NODE_ENV development.
    assertEquals(mapOf("NODE_ENV" to "development"), adapter.environment)
    assertEquals(9229, adapter.port)
    // Puts both registry values back to the values set above.
    Registry.get("bun.dap.debug.port").setValue("-1")
    Registry.get("bun.dap.log.path").setValue("")
  }

  @Test
  fun `debug process sends exception breakpoints with filter and quoted name condition`() {
    val dapSession = DapDebugSession()
    val scope = CoroutineScope(Dispatchers.Default)
    val environment = com.intellij.execution.runners.ExecutionEnvironment(debug, runConfiguration(), project)
    val process = descriptor().let {
      it.createXDebugProcess(object : XDebugSession {}, dapSession, scope, scope, it, environment, null, DapStartRequest.Launch, emptyMap())
    }
    assertTrue(process.getEditorsProvider() is JSDebuggerEditorsProvider)
    val handler = process.getBreakpointHandlers().single { it.breakpointTypeClass == JavaScriptExceptionBreakpointType::class.java }
      as JavaScriptExceptionBreakpointHandler
    // The process has exactly two handlers, one of them for exception breakpoints.
    assertEquals(2, process.getBreakpointHandlers().size)

    val named = exceptionBreakpoint("TypeError", uncaughtOnly = true)
    val unnamed = exceptionBreakpoint(null)
    handler.registerBreakpoint(named)
    handler.registerBreakpoint(unnamed)
    // An uncaught-only breakpoint uses the uncaught filter and a condition comparing error.name
    // with the quoted type name; an unnamed one uses all with no condition.
    assertEquals(listOf(DapExceptionBreakpoint("uncaught", "error.name == \"TypeError\"", named), DapExceptionBreakpoint("all", null, unnamed)),
                 dapSession.breakpointManager.exceptionBreakpoints)
    handler.unregisterBreakpoint(named, false)
    // Unregistering removes only that breakpoint from the session.
    assertEquals(listOf(DapExceptionBreakpoint("all", null, unnamed)), dapSession.breakpointManager.exceptionBreakpoints)
  }
}
