// Stand-in for the host platform.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

fun interface Processor<T> {
  fun process(t: T): Boolean
}

object CommonProcessors {
  open class CollectProcessor<T> : Processor<T> {
    val results: MutableCollection<T> = ArrayList()
    override fun process(t: T): Boolean {
      results.add(t)
      return true
    }
  }
}

/** Cancels the job when the disposable is disposed. */
fun kotlinx.coroutines.Job.cancelOnDispose(disposable: com.intellij.openapi.Disposable) {
  com.intellij.openapi.util.Disposer.register(disposable) { cancel() }
}

/** A parsed URL. */
interface Url {
  val scheme: String?
  val authority: String?
  val path: String

  fun toExternalForm(): String = toString()
}

object Urls {
  private data class UrlImpl(override val scheme: String?, override val authority: String?, override val path: String) : Url {
    override fun toString() = if (scheme == null) path else "$scheme://${authority ?: ""}$path"
  }

  /** The URL as given, already encoded. */
  @JvmStatic
  fun newFromEncoded(url: String): Url = java.net.URI(url).let { uri ->
    object : Url {
      override val scheme: String? = uri.scheme
      override val authority: String? = uri.rawAuthority
      override val path: String = uri.rawPath ?: ""
      override fun toString(): String = url
    }
  }

  /** Null when [url] is not a URL; without a scheme it is a local path when [asLocalIfNoScheme], else null. */
  @JvmStatic
  fun parse(url: String, asLocalIfNoScheme: Boolean): Url? {
    val uri = try { java.net.URI(url.trim()) } catch (e: java.net.URISyntaxException) { return null }
    if (uri.scheme == null) return if (asLocalIfNoScheme && url.isNotBlank()) UrlImpl(null, null, url.trim()) else null
    return UrlImpl(uri.scheme, uri.rawAuthority, uri.rawPath ?: "")
  }
}
