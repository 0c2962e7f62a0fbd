// Stand-in for the host platform: the lifetime of a project.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

private val LIFETIME_KEY = Key.create<Lifetime>("project.lifetime")

/** Ends when the project is disposed. */
val Project.lifetime: Lifetime
  get() = synchronized(this) {
    getUserData(LIFETIME_KEY) ?: Lifetime().also {
      putUserData(LIFETIME_KEY, it)
      Disposer.register(this) { it.terminate() }
    }
  }
