// Stand-in for the host platform: client properties, the notification panel, click listeners, balloons, "got it" tooltips,
// editor banners and hyperlinks.
package com.intellij.ui

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

object ClientProperty {
  @JvmStatic
  fun isTrue(component: JComponent, key: Any): Boolean = component.getClientProperty(key) == true

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: Component?, key: Key<T>): T? = (component as? JComponent)?.getClientProperty(key) as T?

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")
  }
}

/** A panel with a message, shown above an editor or a tool window. */
open class EditorNotificationPanel(background: Color?) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  constructor(fileEditor: FileEditor?, status: Status) : this(null as Color?) {
    this.fileEditor = fileEditor
    this.status = status
  }

  enum class Status { Info, Success, Warning, Error, Promo }

  var fileEditor: FileEditor? = null
    private set
  var status: Status = Status.Info
    private set
  val label = JLabel()
  val links = ArrayList<HyperlinkLabel>()

  var text: String
    get() = label.text
    set(value) {
      label.text = value
    }

  /** Run when the user closes the panel. */
  private var myCloseAction: Runnable? = null

  init {
    this.background = background
    add(label)
  }

  /**
   * This stub only stores the action and nothing here ever runs it, while the platform panel shows
   * a close button that calls it.
   */
  fun setCloseAction(action: Runnable) {
    myCloseAction = action
  }

  fun text(text: String): EditorNotificationPanel = apply { this.text = text }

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
    BrowserUtil.browse((e.url ?: return).toExternalForm())
  }

  companion object {
    @JvmField
    val INSTANCE = BrowserHyperlinkListener()
  }
}

/** A one-line editor of a command line (the host adds an expand button). */
class RawCommandLineEditor : JPanel(BorderLayout()) {
  val editorField = ExtendableTextField()

  init {
    add(editorField, BorderLayout.CENTER)
  }

  var text: String?
    get() = editorField.text
    set(value) { editorField.text = value }
}

abstract class ClickListener {
  abstract fun onClick(event: MouseEvent, clickCount: Int): Boolean

  fun installOn(component: Component) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (onClick(e, e.clickCount)) e.consume()
      }
    })
  }
}

/** A balloon drawn in the layered pane of the target's window. */
class BalloonImpl(val component: JComponent) : Balloon {
  fun show(target: RelativePoint, position: Balloon.Position) {
    val layeredPane = SwingUtilities.getRootPane(target.component)?.layeredPane ?: return
    val size = component.preferredSize
    val at = SwingUtilities.convertPoint(target.component, target.point, layeredPane)
    // Only atLeft moves the balloon here, and every other position puts its top-left corner on the
    // target point; a platform balloon is placed on the named side of the point with a pointer.
    if (position == Balloon.Position.atLeft) at.translate(-size.width, 0)
    component.bounds = Rectangle(at, size)
    layeredPane.add(component, JLayeredPane.POPUP_LAYER)
    layeredPane.repaint()
  }

  override fun hide() {
    val parent = component.parent ?: return
    parent.remove(component)
    parent.repaint()
  }
}

/** A tooltip shown until acknowledged, at most the show count times; the count is kept for the application. */
class GotItTooltip(private val id: String, private val text: String, parentDisposable: Disposable) : Disposable {
  private var header = ""
  private var showCount = 1
  private var position = Balloon.Position.below
  private var balloon: BalloonImpl? = null

  init {
    Disposer.register(parentDisposable, this)
  }

  fun withHeader(header: String): GotItTooltip = apply { this.header = header }
  fun withShowCount(count: Int): GotItTooltip = apply { showCount = count }
  fun withPosition(position: Balloon.Position): GotItTooltip = apply { this.position = position }

  fun canShow(): Boolean = (acknowledged[id] ?: 0) < showCount

  fun gotIt() {
    acknowledged[id] = showCount
  }

  fun show(component: JComponent, pointProvider: (Component, Balloon) -> Point) {
    // Showing never raises the count in this stub, so the tooltip keeps appearing until gotIt() is
    // called, while the platform counts each show against the show count.
    if (!canShow()) return
    val balloon = BalloonImpl(JLabel("<html><b>$header</b><br>$text</html>"))
    this.balloon = balloon
    balloon.show(RelativePoint(component, pointProvider(component, balloon)), position)
  }

  override fun dispose() {
    balloon?.hide()
    balloon = null
  }

  companion object {
    /**
     * Held in memory only, so it starts empty on each run; the platform keeps these counts in
     * application settings across restarts.
     */
    private val acknowledged = ConcurrentHashMap<String, Int>()
  }
}
