// Stand-in for the host platform: the application singleton, product names, modality, EDT dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ApplicationNamesInfo {
  val fullProductName: String get() = "Host IDE"
  val productName: String get() = "IDE"

  companion object {
    @JvmStatic
    fun getInstance(): ApplicationNamesInfo = ApplicationNamesInfo()
  }
}

class ModalityState private constructor(private val name: String) {
  override fun toString(): String = name

  /**
   * An empty context; the host's element carries this modality into the coroutine.
   */
  fun asContextElement(): CoroutineContext = EmptyCoroutineContext

  companion object {
    private val NON_MODAL = ModalityState("NON_MODAL")
    private val ANY = ModalityState("ANY")

    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun any(): ModalityState = ANY
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    /**
     * Always non-modal, even while a modal dialog is open, where the host gives that dialog's
     * state.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}

/** The host's event dispatch thread as a coroutine dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

suspend fun <T> readActionBlocking(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action() })
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
