// Stand-in for the host platform: lightweight popups and balloons.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.SwingUtilities

class LightweightWindowEvent(val popup: JBPopup)

interface JBPopupListener {
  fun onClosed(event: LightweightWindowEvent) {}
}

interface Balloon {
  enum class Position { below, atLeft }

  fun hide()
}

class JBPopupFactory {
  private val shown = CopyOnWriteArrayList<JBPopup>()

  /**
   * The preferred focus component is ignored in this stub, unlike the platform's builder, which
   * keeps it as the component to focus.
   */
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content)

  /** The visible popups shown relative to the component or one of its children. */
  fun getChildPopups(component: Component): List<JBPopup> =
    shown.filter { popup -> popup.owner?.let { SwingUtilities.isDescendingFrom(it, component) } == true }

  internal fun shown(popup: JBPopup, visible: Boolean) {
    if (visible) shown.add(popup) else shown.remove(popup)
  }

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  private var cancelOnClickOutside = false
  private var cancelCallback: (() -> Boolean)? = null

  /**
   * This setter and the window-deactivation, resizable and movable setters ignore their argument
   * in this stub, unlike the platform's builder, which applies each of these settings.
   */
  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = this
  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = apply { cancelOnClickOutside = cancel }
  fun setCancelOnWindowDeactivation(cancel: Boolean): ComponentPopupBuilder = this
  fun setResizable(resizable: Boolean): ComponentPopupBuilder = this
  fun setMovable(movable: Boolean): ComponentPopupBuilder = this

  /** Asked before the popup closes; false keeps it open. */
  fun setCancelCallback(callback: () -> Boolean): ComponentPopupBuilder = apply { cancelCallback = callback }

  fun createPopup(): JBPopup = JBPopup(content, cancelOnClickOutside, cancelCallback)
}

class JBPopup internal constructor(
  val content: JComponent,
  private val cancelOnClickOutside: Boolean,
  private val cancelCallback: (() -> Boolean)?,
) {
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var window: Popup? = null
  private var outsideClicks: AWTEventListener? = null
  var owner: Component? = null
    private set
  val isVisible: Boolean get() = owner != null

  fun show(point: RelativePoint) {
    owner = point.component
    JBPopupFactory.getInstance().shown(this, true)
    if (GraphicsEnvironment.isHeadless()) return
    val at = point.screenPoint
    window = PopupFactory.getSharedInstance().getPopup(point.component, content, at.x, at.y).also { it.show() }
    if (cancelOnClickOutside) {
      outsideClicks = AWTEventListener { e ->
        if (e.id == MouseEvent.MOUSE_PRESSED && !SwingUtilities.isDescendingFrom(e.source as? Component, content)) cancel()
      }.also { Toolkit.getDefaultToolkit().addAWTEventListener(it, AWTEvent.MOUSE_EVENT_MASK) }
    }
  }

  fun addListener(listener: JBPopupListener) {
    listeners.add(listener)
  }

  fun cancel() {
    if (!isVisible || cancelCallback?.invoke() == false) return
    owner = null
    JBPopupFactory.getInstance().shown(this, false)
    window?.hide()
    outsideClicks?.let { Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
    listeners.forEach { it.onClosed(LightweightWindowEvent(this)) }
  }
}
