// Stand-in for the host platform: editor banners and hyperlinks.
package com.intellij.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")
  }
}

open class EditorNotificationPanel(val fileEditor: FileEditor?, val status: Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  enum class Status { Info, Success, Warning, Error, Promo }

  val label = JLabel()
  val links = ArrayList<HyperlinkLabel>()

  init {
    add(label)
  }

  fun text(text: String): EditorNotificationPanel = apply { label.text = text }

  fun icon(icon: Icon): EditorNotificationPanel = apply { label.icon = icon }

  fun createActionLabel(text: String, action: Runnable): HyperlinkLabel =
    HyperlinkLabel(text, action).also { links += it; add(it) }
}

/** A label that runs its action when clicked. */
class HyperlinkLabel(text: String, private val action: Runnable) : JLabel(text) {
  var iconIsLink = false
    private set

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = doClick()
    })
  }

  fun setUseIconAsLink(value: Boolean) {
    iconIsLink = value
  }

  fun doClick() = action.run()
}

abstract class HyperlinkAdapter : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(e)
  }

  protected abstract fun hyperlinkActivated(e: HyperlinkEvent)
}

class BrowserHyperlinkListener private constructor() : HyperlinkAdapter() {
  override fun hyperlinkActivated(e: HyperlinkEvent) {
    val url = e.url ?: return
    if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(url.toURI()) else println("Open in browser: $url")
  }

  companion object {
    @JvmField
    val INSTANCE = BrowserHyperlinkListener()
  }
}
