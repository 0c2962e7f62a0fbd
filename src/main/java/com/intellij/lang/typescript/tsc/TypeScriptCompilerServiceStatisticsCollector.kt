/*
 * Application service of atomic counters that other code increments. A loop copies them, along
 * with two counters of a JS evaluation collector, into string properties for display.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.openapi.components.Service
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the TypeScript service's type responses and the conversions of their types. The service
 * integration records into it.
 */
@Service(Service.Level.APP)
class TypeScriptCompilerServiceStatisticsCollector(val cs: CoroutineScope) {
  /**
   * The counters are atomic, so several threads can increment them at once without locks.
   */
  val responsesReceived = AtomicInteger()
  val typeConversionSucceeded = AtomicInteger()
  val typeConversionFailed = AtomicInteger()
}

/**
 * Shows the collectors' counters in the given properties, refreshing them until cancelled.
 */
internal suspend fun actionPerformedWatcher(
  tsServiceStatisticsCollector: TypeScriptCompilerServiceStatisticsCollector,
  responsesReceived: ObservableMutableProperty<String>,
  jsEvaluationStatisticsCollector: JSEvaluationStatisticsCollector,
  responsesGotFromCache: ObservableMutableProperty<String>,
  typeConversionSucceeded: ObservableMutableProperty<String>,
  typeConversionFailed: ObservableMutableProperty<String>,
  builtIn: ObservableMutableProperty<String>,
) {
  // The loop runs until its coroutine is cancelled. delay is the cancellation point, so the caller
  // must launch it in a scope that it cancels.
  while (true) {
    responsesReceived.set(tsServiceStatisticsCollector.responsesReceived.get().toString())
    responsesGotFromCache.set(jsEvaluationStatisticsCollector.cacheHits.get().toString())
    typeConversionSucceeded.set(tsServiceStatisticsCollector.typeConversionSucceeded.get().toString())
    typeConversionFailed.set(tsServiceStatisticsCollector.typeConversionFailed.get().toString())
    builtIn.set(jsEvaluationStatisticsCollector.evaluatorUsages.get().toString())
    // Refreshes every 200 ms, about five times a second, whether or not any counter changed.
    delay(200)
  }
}
