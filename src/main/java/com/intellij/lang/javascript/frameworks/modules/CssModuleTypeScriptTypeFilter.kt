/*
 * Stops TypeScript compiler types that describe CSS modules from being accepted, and accepts every
 * other type. An object type counts as a CSS module if its symbol or alias symbol is named
 * CSSModuleClasses. It also counts if its first PSI declaration lies inside a module declaration
 * whose unquoted name is a CSS file name. The last case is a declaration in a file whose name,
 * after stripping a TypeScript declaration extension, is a CSS file name.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.types.TSObjectType
import com.intellij.javascript.types.TSType
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.typescript.resolve.TypeScriptCompilerTypeFilter
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.util.CssFileTypeUtil
import com.intellij.psi.util.PsiTreeUtil

import java.io.File

class CssModuleTypeScriptTypeFilter : TypeScriptCompilerTypeFilter {
  override fun isAcceptableType(type: TSType, element: PsiElement): Boolean {
    // Types that are not object types are always accepted.
    return type !is TSObjectType || !isCssModuleType(type)
  }

  /**
   * A type is treated as a CSS module if:
   * - it's an object type
   * - that is created by the `CSSModuleClasses` type,
   *   or it's declared in a CSS file or in a module declaration for a CSS file name.
   */
  private fun isCssModuleType(objectType: TSObjectType): Boolean {
    val symbol = objectType.symbol ?: return false
    if (symbol.escapedName == "CSSModuleClasses" || objectType.aliasSymbol?.escapedName == "CSSModuleClasses") {
      return true
    }

    // For each declaration, the nearest TypeScriptModule strictly above its context is preferred,
    // falling back to the containing file. Only the first such source is examined.
    val declarationSource = symbol.findPsiDeclarations()
                              .asSequence()
                              .mapNotNull { it.context?.let { context -> PsiTreeUtil.getParentOfType(context, TypeScriptModule::class.java, true) } ?: it.containingFile }
                              .firstOrNull() ?: return false

    if (declarationSource is TypeScriptModule) {
      // text import
      if (declarationSource.externalModuleText?.let { StringUtil.unquoteString(it) }?.let(CssFileTypeUtil::isCssFileName) == true) {
        return true
      }
    }

    if (declarationSource is PsiFile) {
      val fileName = declarationSource.name.substringAfterLast(File.separator)
      // Stripping a declaration extension means a file such as styles.css.d.ts is checked as
      // styles.css, provided .d.ts is in that extension list.
      val nameWithoutExtension = JSFileReferencesUtil.getFileNameWithoutExtension(
        fileName, TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS)
      return CssFileTypeUtil.isCssFileName(nameWithoutExtension)
    }

    return false
  }
}
