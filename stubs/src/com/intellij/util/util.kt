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
  private data class UrlImpl(override val scheme: String?, override val authority: String?, override val path: String,
                             private val externalForm: String) : Url {
    override fun toString() = externalForm
  }

  private fun of(uri: java.net.URI, externalForm: String): Url = UrlImpl(uri.scheme, uri.rawAuthority, uri.rawPath ?: "", externalForm)

  /** The URL as given, already encoded. */
  @JvmStatic
  fun newFromEncoded(url: String): Url = of(java.net.URI(url), url)

  /** Null when [url] is not a URL; without a scheme it is a local path when [asLocalIfNoScheme], else null. */
  @JvmStatic
  fun parse(url: String, asLocalIfNoScheme: Boolean): Url? {
    val uri = try { java.net.URI(url.trim()) } catch (e: java.net.URISyntaxException) { return null }
    if (uri.scheme == null) return if (asLocalIfNoScheme && url.isNotBlank()) UrlImpl(null, null, url.trim(), url.trim()) else null
    return of(uri, "${uri.scheme}://${uri.rawAuthority ?: ""}${uri.rawPath ?: ""}")
  }
}
