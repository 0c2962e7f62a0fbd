// Stand-in for the host platform: disposables, references, lazy values.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.Supplier

interface CheckedDisposable : Disposable {
  fun isDisposed(): Boolean
}

/** Parent-child tree of disposables: disposing a parent disposes its children first. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    // A child registered under an already disposed parent is disposed at once here, whereas the
    // platform's Disposer throws IncorrectOperationException.
    if (parent in disposed) dispose(child) else children.getOrPut(parent) { ArrayList() }.add(child)
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty().also { list -> children.values.forEach { it.remove(disposable) } }
    }
    kids.asReversed().forEach(::dispose)
    disposable.dispose()
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable = newDisposable(debugName).also { register(parent, it) }

  @JvmStatic
  fun newCheckedDisposable(): CheckedDisposable = object : CheckedDisposable {
    // Only disposal through Disposer.dispose marks this as disposed, so calling dispose() directly
    // leaves isDisposed() false; the platform's checked disposable sets its flag in dispose().
    override fun isDisposed(): Boolean = isDisposed(this)
    override fun dispose() {}
  }

  @JvmStatic
  fun newCheckedDisposable(parent: Disposable): CheckedDisposable = newCheckedDisposable().also { register(parent, it) }
}

class Ref<T>(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) {
    this.value = value
  }
  fun isNull(): Boolean = value == null

  companion object {
    @JvmStatic fun <T> create(): Ref<T> = Ref()
    @JvmStatic fun <T> create(value: T?): Ref<T> = Ref(value)
  }
}

abstract class NotNullLazyValue<T : Any> : Supplier<T> {
  companion object {
    @JvmStatic
    fun <T : Any> createValue(supplier: Supplier<out T>): NotNullLazyValue<T> = object : NotNullLazyValue<T>() {
      private var cached: T? = null
      override fun get(): T = cached ?: supplier.get().also { cached = it }
    }

    @JvmStatic
    fun <T : Any> lazy(supplier: Supplier<out T>): NotNullLazyValue<T> = createValue(supplier)
  }

  fun getValue(): T = get()
}

/**
 * Any two offsets are accepted here, whereas the platform's TextRange rejects a negative start or
 * an end before the start.
 */
data class TextRange(val startOffset: Int, val endOffset: Int)
/** Marks a string that needs no translation. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY)
annotation class NlsSafe
class InvalidDataException(message: String) : RuntimeException(message)

interface ModificationTracker {
  fun getModificationCount(): Long
}

open class SimpleModificationTracker : ModificationTracker {
  private val count = java.util.concurrent.atomic.AtomicLong()
  override fun getModificationCount(): Long = count.get()
  fun incModificationCount() { count.incrementAndGet() }
}
