// Stand-in for the host platform: PSI change events and the modification tracker.
package com.intellij.psi.impl

import com.intellij.openapi.components.Service
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiModificationTracker
import java.util.concurrent.atomic.AtomicLong

class PsiTreeChangeEventImpl(val manager: PsiManager)

@Service(Service.Level.PROJECT)
class PsiModificationTrackerImpl : PsiModificationTracker {
  private val count = AtomicLong()

  override val modificationCount: Long get() = count.get()

  fun treeChanged(event: PsiTreeChangeEventImpl) {
    count.incrementAndGet()
  }
}
