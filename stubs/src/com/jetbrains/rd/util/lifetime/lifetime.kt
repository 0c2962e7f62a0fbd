// Stand-in for the host platform: lifetimes of the reactive library.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

class Lifetime {
  private val terminationActions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) terminationActions.add(action) else action()
  }

  fun terminate() {
    if (!isAlive) return
    isAlive = false
    terminationActions.reversed().forEach { it() }
  }
}
