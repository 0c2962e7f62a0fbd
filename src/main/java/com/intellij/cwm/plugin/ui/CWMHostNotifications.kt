package com.intellij.cwm.plugin.ui

/** Balloons the collaboration host shows. */
object CWMHostNotifications {
  /** Ids of the host's balloons for usage statistics. No code of this project shows such a balloon. */
  enum class DisplayId(val value: String)
}
