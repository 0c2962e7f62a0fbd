/*
 * Checks that CwmHostBalloonIdsHolder is registered as a balloon id extension and reports exactly
 * the value of every CWMHostNotifications display id, in enum order.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CwmHostBalloonIdsHolderTest {
  @Test
  fun `the registered holder reports the value of every display id`() {
    // The non-null assertion fails the test when no such extension is registered.
    val holder = BalloonIdsHolder.EP_NAME.findExtension(CwmHostBalloonIdsHolder::class.java)!!
    assertEquals(CWMHostNotifications.DisplayId.entries.map { it.value }, holder.getBalloonIds())
  }
}
