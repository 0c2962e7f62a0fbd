// Stand-in for the host platform: the built-in type evaluator's cache and statistics.
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiModificationTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.APP)
class JSEvaluationStatisticsCollector {
  val evaluatorUsages = AtomicInteger()
  val cacheHits = AtomicInteger()
}

object JSEvaluationCache {
  private val cache = ConcurrentHashMap<PsiElement, Pair<Long, JSType?>>()

  /** The built-in evaluator's type, kept until the PSI changes. It knows literal types only. */
  @JvmStatic
  fun getTypeFromEvaluator(element: PsiElement): JSType? {
    val stamp = PsiModificationTracker.getInstance(element.project).modificationCount
    val statistics = service<JSEvaluationStatisticsCollector>()
    cache[element]?.takeIf { it.first == stamp }?.let {
      statistics.cacheHits.incrementAndGet()
      return it.second
    }
    statistics.evaluatorUsages.incrementAndGet()
    val text = element.text.orEmpty().trim()
    val type = when {
      // Kotlin's parse rejects literals such as `0x1F` and `1_000`, so this stub types them null,
      // while the platform's evaluator gives number.
      text.toDoubleOrNull() != null -> JSType("number")
      text == "true" || text == "false" -> JSType("boolean")
      text.length > 1 && text.first() in "\"'`" && text.last() == text.first() -> JSType("string")
      else -> null
    }
    cache[element] = stamp to type
    return type
  }
}
