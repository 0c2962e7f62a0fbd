package com.intellij.vite

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfig
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigExecutor
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerResolveAlias
import com.intellij.openapi.project.Project
import com.intellij.webcore.util.JsonUtil
import java.io.StringReader

/**
 * A marker used to identify regex based aliases.
 *
 * The configuration script prefixes stringified RegExp values in the resolved Vite configuration with it.
 */
private const val REGEX_MARKER = "___REGEX___"

/**
 * The property name for the Vite resolve node.
 */
private const val RESOLVE = "resolve"

/**
 * The property name for the Vite resolve alias node.
 */
private const val ALIAS = "alias"

/**
 * The property name for the Vite alias "find" property.
 */
private const val ALIAS_FIND = "find"

/**
 * The property name for the Vite alias "replacement" property.
 */
private const val ALIAS_REPLACEMENT = "replacement"

/**
 * The property name for the Vite resolve extensions node.
 */
private const val EXTENSIONS = "extensions"

/**
 * The Vite bundler configuration executor.
 *
 * The configuration is retrieved by running an external Node process and using the `resolveConfig` API from Vite.
 *
 * @constructor Creates a new bundler config executor.
 */
class ViteConfigExecutor(project: Project) : WebBundlerConfigExecutor(project, ViteBundlerDefinition.BUNDLER_ID) {
  /**
   * Runs an inline script that prints the marker followed by the Vite configuration resolved from the file at [path] as JSON.
   */
  override fun configureCommandLine(targetRun: NodeTargetRun, path: String, workingDir: String, isESM: Boolean) {
    val commandLine = targetRun.commandLineBuilder
    
    // Node's "-e" flag evaluates the next parameter as inline script, so no temporary script file
    // is written.
    commandLine.addParameter("-e")
    // The marker line is printed before the JSON so the output parser can find where the
    // configuration starts. RegExp values would otherwise stringify to an empty object, so the
    // replacer turns them into marked strings. Errors go to stderr, where getErrorDetails inspects
    // them.
    commandLine.addParameter("""
        function replacer(key, value) {
          return value instanceof RegExp ? "$REGEX_MARKER" + value.toString() : value;
        }
      
        async function load() {
            const {resolveConfig} = await import("vite");
            const config = await resolveConfig({configFile: ${JsonPrimitive(path)}}, "build");
        
            console.log("$marker");
            console.log(JSON.stringify(config, replacer, 2));
        }
        
        load().catch(err => console.error(err));
      """.trimIndent())
  }
  
  /**
   * Parses the bundler JSON output into a configuration object.
   *
   * @param result The JSON content.
   * @param targetRun The run configuration target.
   */
  override fun parseJsonResult(result: String, targetRun: NodeTargetRun): WebBundlerConfig {
    val config = WebBundlerConfig()
    
    // Read the JSON result.
    JsonReader(StringReader(result)).use {
      // Lenient mode lets the reader accept slightly malformed JSON instead of throwing on the
      // first deviation.
      it.isLenient = true
      parseRootConfig(it, config, targetRun)
    }
    
    return config
  }
  
  /**
   * Parses the root Vite configuration object.
   *
   * @param reader The JSON reader.
   * @param config The Vite configuration result.
   * @param targetRun The run configuration target.
   */
  private fun parseRootConfig(reader: JsonReader, config: WebBundlerConfig, targetRun: NodeTargetRun) {
    reader.beginObject()
    
    // Only "resolve" is read; every other top-level property is skipped whole, so unknown or large
    // nodes cost no parsing.
    while (reader.hasNext()) {
      when (reader.nextName()) {
        RESOLVE -> parseResolve(reader, config, targetRun)
        else -> reader.skipValue()
      }
    }
    
    reader.endObject()
  }
  
  /**
   * Parses a Vite "resolve" configuration property.
   *
   * @param reader The JSON reader.
   * @param config The Vite configuration result.
   * @param targetRun The run configuration target.
   */
  private fun parseResolve(reader: JsonReader, config: WebBundlerConfig, targetRun: NodeTargetRun) {
    // The whole "resolve" node is read into a tree. A non-object value is consumed by parseReader
    // and then ignored, which keeps the reader positioned for the next root property.
    val resolve = JsonParser.parseReader(reader) as? JsonObject ?: return

    // Parse the "alias" property.
    JsonUtil.getChildAsArray(resolve, ALIAS)?.forEach { alias ->
      if (alias is JsonObject) {
        // Parse the resolve alias entry object.
        parseResolveAlias(alias, config, targetRun)
      }
    }

    // Parse the "extensions" property.
    JsonUtil.getChildAsStringList(resolve, EXTENSIONS)?.let {
      // Extensions are appended, so the same config object can gain entries without losing earlier
      // ones.
      config.resolve.extensions.addAll(it)
    }
  }
  
  /**
   * Parses a Vite "resolve.alias" entry property.
   *
   * @param alias The alias entry object.
   * @param config The Vite configuration result.
   * @param targetRun The run configuration target.
   */
  private fun parseResolveAlias(alias: JsonObject, config: WebBundlerConfig, targetRun: NodeTargetRun) {
    // A regex alias arrives as a marked string, for example "___REGEX___/^@\/(.*)/" for the
    // pattern "/^@\/(.*)/".
    var find = JsonUtil.getChildAsString(alias, ALIAS_FIND)
    val replacement = JsonUtil.getChildAsString(alias, ALIAS_REPLACEMENT)

    // Skip the entry if either value is missing or blank.
    if (find.isNullOrBlank() || replacement.isNullOrBlank()) return

    // Determine if the alias is defined using a regex.
    val isRegex = find.startsWith(REGEX_MARKER)

    // Strip the regex marker to get the original pattern.
    if (isRegex) {
      // Only the leading marker is removed, and the stored key is the pattern text with its
      // slashes and flags.
      find = find.removePrefix(REGEX_MARKER)
    }

    // Add the alias mapping to the configuration.
    config.resolve.alias[find] = WebBundlerResolveAlias(find, mutableListOf(convertPathToLocal(replacement, targetRun)), isRegex)
  }
  
  /**
   * Returns the user-friendly error output.
   *
   * @param output The process output.
   */
  override fun getErrorDetails(output: ProcessOutput): String {
    // Lowercasing makes the match independent of how Node capitalises the module-not-found
    // message.
    val stderr = output.stderr.lowercase()
    
    return if (stderr.contains(MISSING_VITE_PACKAGE)) {
      ViteBundle.message("vite.missing.package.error")
    } else {
      super.getErrorDetails(output)
    }
  }
  
  companion object {
    /**
     * The missing "vite" package error message fragment.
     */
    private const val MISSING_VITE_PACKAGE = "cannot find package 'vite'"
  }
}
