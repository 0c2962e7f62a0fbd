// Stand-in for the host platform: holders of balloon ids for usage statistics.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    val EP_NAME: ExtensionPointName<BalloonIdsHolder> = ExtensionPointName("com.intellij.statistics.balloonIdsHolder")
  }
}
