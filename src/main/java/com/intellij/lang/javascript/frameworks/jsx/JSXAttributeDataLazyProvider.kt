/*
 * Supplies type data for one JSX attribute of one tag. The dialect and whether a TypeScript
 * service exists for the tag are read once, when the provider is built. The attribute's
 * declaration, type and weak-resolve flag are found lazily on first request. That lookup goes from
 * the tag's component to its props and then to the property signature named by the attribute. Its
 * result, found or not, is cached, so all three getters share one lookup.
 */
package com.intellij.lang.javascript.frameworks.jsx

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag

import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.annotations.NonNls

internal class JSXAttributeDataLazyProvider(
  @NonNls private val attributeName: String,
  private val xmlTag: XmlTag,
): JSXAttributeDataProvider {
  private val dialect: DialectOptionHolder? = DialectDetector.dialectOfElement(xmlTag)
  private val isLanguageServiceAvailable: Boolean = TypeScriptServiceHolder.getForElement(xmlTag) !== null
  private val data = AtomicReference<JSXAttributeData?>()

  override fun getDialect(): DialectOptionHolder? = dialect

  override fun isLanguageServiceAvailable(): Boolean = isLanguageServiceAvailable

  override fun getDeclaration(): PsiElement? {
    val data = resolve()
    return (data as? JSXAttributeDataResolved)?.declaration
  }

  override fun getJSType(): JSType? {
    val data = resolve()
    return (data as? JSXAttributeDataResolved)?.jsType
  }

  override fun isWeakResolve(): Boolean {
    val data = resolve()
    // When the attribute could not be resolved, the resolve is reported as weak.
    return (data as? JSXAttributeDataResolved)?.weakResolve ?: true
  }

  private fun resolve(): JSXAttributeData {
    data.get()?.let { return it }
    // resolve outside the atomic update; the first stored result wins
    val resolved = doResolve()
    // updateAndGet may rerun its lambda when threads contend, so the slow lookup stays outside it.
    // The !! cannot fail because the lambda returns either the stored value or the non-null
    // resolved one.
    return data.updateAndGet { it ?: resolved }!!
  }

  private fun doResolve(): JSXAttributeData {
    val component = JSXImplementation.getComponent(xmlTag)
    // A missing props type or missing property yields the NotResolved marker, which is cached too,
    // so a failed lookup is not repeated.
    val props = component.getProps() ?: return JSXAttributeDataNotResolved
    val property = props.findPropertySignature(attributeName) ?: return JSXAttributeDataNotResolved
    return JSXAttributeDataResolved(
      property.memberSource.singleElement,
      property.jsType,
      component.isWeakResolve
    )
  }
}
