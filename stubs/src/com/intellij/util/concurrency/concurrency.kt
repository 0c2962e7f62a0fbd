// Stand-in for the host platform: thread checks.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  @JvmStatic
  fun assertBackgroundThread() = check(!SwingUtilities.isEventDispatchThread()) { "Access from the event dispatch thread is not allowed" }
}
