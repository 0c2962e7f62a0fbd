/*
 * Checks that the TypeScript compiler type filter rejects object types tied to CSS modules and
 * accepts other types. Fake PSI elements are built from Node, which takes its containing file from
 * its parent, so a symbol's declaration can sit directly in a file or inside an ambient module
 * declared in a file. declaredIn places the declaring element two levels below its container.
 * accepted evaluates every type against a separate usage.ts file.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.types.TSObjectType
import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.TSType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.typescript.resolve.TypeScriptCompilerTypeFilter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CssModuleTypeScriptTypeFilterTest {
  @TempDir
  lateinit var dir: Path
  private val project by lazy { Project("p", dir) }

  /**
   * Fake elements are linked only through their parent. getContainingFile asks the parent, so an
   * element with no parent has no file unless it overrides the method, as file() does.
   */
  private open inner class Node(private val parent: PsiElement?) : UserDataHolderBase(), PsiElement {
    override fun getProject(): Project = this@CssModuleTypeScriptTypeFilterTest.project
    override fun getParent(): PsiElement? = parent
    override fun getContainingFile(): PsiFile? = parent?.containingFile
  }

  private fun file(name: String): PsiFile = object : Node(null), PsiFile {
    override fun getVirtualFile() = VirtualFile(dir.resolve(name))
    override fun getContainingFile() = this
  }

  /**
   * The module element sits directly under its file, so declarations inside it also report that
   * file as their containing file.
   */
  private fun module(name: String, file: PsiFile): PsiElement = object : Node(file), TypeScriptModule {
    override val externalModuleText = name
  }

  /** An object type declared by an element in a block of [container]. */
  private fun declaredIn(container: PsiElement, name: String = "__type") =
    TSObjectType("{ a: string }", TSSymbol(name, listOf(Node(Node(container)))))

  private fun accepted(type: TSType) = TypeScriptCompilerTypeFilter.isAcceptable(type, file("usage.ts"))

  @Test
  fun `CSS module types are rejected and other types accepted`() {
    assertFalse(accepted(declaredIn(file("types.d.ts"), "CSSModuleClasses")))
    // Neither symbol has a declaring element, so the rejection rests on the CSSModuleClasses
    // symbol alone.
    assertFalse(accepted(TSObjectType("Classes", TSSymbol("__type", emptyList()), TSSymbol("CSSModuleClasses", emptyList()))))
    assertFalse(accepted(declaredIn(module("\"*.module.css\"", file("global.d.ts")))))
    assertFalse(accepted(declaredIn(file("styles.css.d.ts"))))
    assertFalse(accepted(declaredIn(file("theme.scss.d.mts"))))

    assertTrue(accepted(declaredIn(file("types.d.ts"))))
    // The enclosing module decides here. A `*.svg` module inside styles.css.d.ts is accepted,
    // although declarations placed directly in a `.css.d.ts` file are rejected above.
    assertTrue(accepted(declaredIn(module("\"*.svg\"", file("styles.css.d.ts")))))
    // A type with no symbol is accepted, and so is a type that is not an object type.
    assertTrue(accepted(TSObjectType("{}", null)))
    assertTrue(accepted(TSType("string")))
  }
}
