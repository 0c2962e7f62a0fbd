/*
 * A text field with a browse button that shows the given text as its hint while the field is
 * empty.
 */
package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.NlsSafe

internal class TextFieldWithEmptyState(@NlsSafe text: String) : TextFieldWithBrowseButton() {

  init {
    UiUtils.setEmptyState(this, text)
  }
}
