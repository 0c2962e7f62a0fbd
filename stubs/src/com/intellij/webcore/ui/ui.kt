// Stand-in for the host platform: path fields that may show paths shortened (~ for the home folder, relative to a base field).
package com.intellij.webcore.ui

import java.nio.file.Path
import javax.swing.JTextField

object PathShortener {
  private const val BASE = "PathShortener.base"

  fun enablePathShortening(textField: JTextField, baseField: JTextField?) = textField.putClientProperty(BASE, baseField)

  fun getTextWithExpandedUserHome(textField: JTextField): String {
    val text = textField.text.trim()
    return if (text == "~" || text.startsWith("~/") || text.startsWith("~\\")) System.getProperty("user.home") + text.substring(1) else text
  }

  /** The field's path made absolute against its base field, when it has one. */
  fun getAbsolutePath(textField: JTextField): String {
    val text = getTextWithExpandedUserHome(textField)
    val base = (textField.getClientProperty(BASE) as? JTextField)?.let { getAbsolutePath(it) }
    return if (text.isEmpty() || base.isNullOrEmpty() || Path.of(text).isAbsolute) text else Path.of(base).resolve(text).toString()
  }
}
