// Stand-in for the host platform: the clipboard, kept by the stand-in (a headless start has no system clipboard).
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  @Volatile private var contents: Transferable? = null

  fun setContents(content: Transferable) { contents = content }

  @Suppress("UNCHECKED_CAST")
  fun <T> getContents(flavor: DataFlavor): T? = contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?

  companion object {
    private val INSTANCE = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = INSTANCE
  }
}
