/*
 * Tests Bun's lock file types, its project settings page for the bun executable path, and its
 * registration as a JavaScript runtime. The settings page is found through its projectConfigurable
 * declaration and created through the declared provider, which may decline to create one.
 */
package com.intellij.javascript.bun

import com.intellij.javascript.bun.settings.BunSettingsConfigurable
import com.intellij.javascript.bun.settings.BunSettingsService
import com.intellij.javascript.runtime.JSRuntimeProvider
import com.intellij.json.JsonLanguage
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.emptyText
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path

class BunSettingsAndFileTypesTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lazy so the project is built only after TempDir has set dir.
   */
  private val project by lazy { Project("p", dir) }

  private fun settingsPage(): Configurable? {
    val bean = PluginDescriptor.extensions("com.intellij.projectConfigurable").single { it["id"] == "settings.bun" }
    val provider = PluginDescriptor.instantiate(bean["provider"]!!, project) as ConfigurableProvider
    // Null when the provider says it cannot create the page.
    return if (provider.canCreateConfigurable()) provider.createConfigurable() else null
  }

  /**
   * Searches depth-first; runCatching turns a subtree without a field into null so the search
   * moves on to the next sibling, and only the top level reports no path field.
   */
  private fun Container.pathField(): TextFieldWithBrowseButton =
    components.firstNotNullOfOrNull { it as? TextFieldWithBrowseButton ?: (it as? Container)?.let { c -> runCatching { c.pathField() }.getOrNull() } }
    ?: error("no path field")

  @Test
  fun `lock files are read-only file types found by name`() {
    val lock = FileTypeManager.getInstance().getFileTypeByFileName("bun.lock")
    assertEquals(BunLockFileType, lock)
    assertEquals(JsonLanguage.INSTANCE, (lock as LanguageFileType).language)
    // bun.lock is JSON text and bun.lockb below is binary; both are read-only.
    assertTrue(lock.isReadOnly && !lock.isBinary)
    val lockb = FileTypeManager.getInstance().getFileTypeByFileName("bun.lockb")
    assertEquals(BunLockbFileType, lockb)
    assertTrue(lockb.isReadOnly && lockb.isBinary)
  }

  @Test
  fun `settings page stores the path and validates it on apply`() {
    val page = settingsPage()!!
    val field = (page.createComponent() as Container).pathField()
    page.reset()
    assertEquals("", field.text)
    // An empty field shows bun as its placeholder.
    assertEquals("bun", field.emptyText.text)
    assertFalse(page.isModified)

    val bun = Files.createFile(dir.resolve("bun"))
    field.text = bun.toString()
    // A field that differs from the stored path marks the page modified.
    assertTrue(page.isModified)
    page.apply()
    assertEquals(bun.toString(), BunSettingsService.getService(project).state.bunPath)
    assertFalse(page.isModified)

    // A missing file or a directory is refused, and the stored path keeps its last accepted value.
    field.text = dir.resolve("missing").toString()
    assertEquals("The file does not exist", assertThrows<ConfigurationException> { page.apply() }.message)
    field.text = dir.toString()
    assertTrue(assertThrows<ConfigurationException> { page.apply() }.message!!.contains("directory"))
    assertEquals(bun.toString(), BunSettingsService.getService(project).state.bunPath)

    // An empty field is accepted and clears the stored path.
    field.text = ""
    page.apply()
    assertEquals("", BunSettingsService.getService(project).state.bunPath)
  }

  @Test
  fun `settings page is offered only while the shared runtime page is off`() {
    // The finally resets the flag for later tests.
    Registry.get("javascript.runtime.settings.page").setValue(true)
    try {
      assertNull(settingsPage())
    }
    finally {
      Registry.get("javascript.runtime.settings.page").resetToDefault()
    }
  }

  @Test
  fun `bun is a JavaScript runtime with its settings page`() {
    // Exactly one runtime provider is registered, and it is Bun's.
    val provider = ExtensionPointName<JSRuntimeProvider>("com.intellij.javascript.runtimeProvider").extensionList.single()
    assertEquals("bun", provider.runtimeType.id)
    assertEquals("Bun", provider.runtimeType.displayName)
    assertTrue(provider.createSettingsConfigurable(project) is BunSettingsConfigurable)
  }
}
