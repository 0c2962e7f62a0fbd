// Stand-in for the host platform: gaps of the UI DSL grid.
package com.intellij.ui.dsl.gridLayout

import javax.swing.border.Border
import javax.swing.border.EmptyBorder

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0)

fun UnscaledGaps.toJBEmptyBorder(): Border = EmptyBorder(top, left, bottom, right)
