/*
 * Declares bun.lockb as a binary, read-only file type shown with the Bun icon; the name,
 * description and default extension are all the same string.
 */
package com.intellij.javascript.bun

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

object BunLockbFileType : FileType {

  override fun getName(): String {
    return "bun.lockb"
  }

  override fun getDescription(): String {
    return "bun.lockb"
  }

  override fun getDefaultExtension(): String {
    return "bun.lockb"
  }

  override fun getIcon(): Icon {
    return JavascriptBunIcons.Bun
  }

  override fun isBinary(): Boolean {
    return true
  }

  override fun isReadOnly(): Boolean {
    return true
  }

}
