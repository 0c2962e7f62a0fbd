/*
 * Reports every CWMHostNotifications.DisplayId value as a balloon id for usage statistics.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  /**
   * Ids follow the enum's declaration order.
   */
  override fun getBalloonIds(): List<String> =
      CWMHostNotifications.DisplayId.entries.map { it.value }
}
