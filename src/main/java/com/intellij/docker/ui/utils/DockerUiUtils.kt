/*
 * Swing helpers for Docker settings pages: a card panel, a column of radio buttons each with a
 * component under it, a debounced listener for user edits, and a sorted list of ints. The activity
 * listener walks the component tree once and hooks every child added later. Each change feeds a
 * one-slot flow, which a coroutine debounces before calling back.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBRadioButton
import com.intellij.util.ui.JBEmptyBorder
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.util.IdentityHashMap
import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultButtonModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls

private const val ACTIVITY_DEBOUNCE_MS = 300L

/** A card panel showing one of its cards at a time. */
class ComplementaryCardPanel {
  private val myLayout = CardLayout()
  /**
   * Identity keys give equal-looking components separate cards. A card's name comes from the
   * number of names when it was first added, for example card0, then card1.
   */
  private val myNames = IdentityHashMap<JComponent, String>()
  val panel: JPanel = JPanel(myLayout)

  fun addCard(component: JComponent, selected: Boolean) {
    val name = myNames.getOrPut(component) { "card${myNames.size}" }
    panel.add(component, name)
    if (selected) show(component)
  }

  fun show(component: JComponent) {
    // A component that was never added is ignored.
    myNames[component]?.let { myLayout.show(panel, it) }
  }
}

fun newCardPanel(): ComplementaryCardPanel = ComplementaryCardPanel()

/** A column of [addRadioButton] entries; a removed entry's radio button leaves its group. */
fun newRadioButtonPanel(): JPanel = JPanel().apply {
  layout = BoxLayout(this, BoxLayout.Y_AXIS)
  addContainerListener(object : ContainerAdapter() {
    override fun componentRemoved(e: ContainerEvent) {
      // Each removed child is expected to be an entry built by addRadioButton, whose first
      // component is its button.
      val button = (e.child as Container).getComponent(0) as AbstractButton
      (button.model as DefaultButtonModel).group?.remove(button)
    }
  })
}

/** Inserts at [index] a radio button labelled [label] with [component] below it. */
fun JPanel.addRadioButton(component: JComponent, @Nls label: String, index: Int, selected: Boolean,
                          group: ButtonGroup, isBeta: Boolean): JBRadioButton {
  val button = JBRadioButton(if (isBeta) DockerBundle.message("configurator.beta", label) else label, selected)
  group.add(button)
  val entry = JPanel(BorderLayout()).apply {
    alignmentX = Component.LEFT_ALIGNMENT
    add(button, BorderLayout.NORTH)
    // The component sits 20 pixels in from the button's left edge, with 4 pixels of space below
    // it.
    add(JPanel(BorderLayout()).apply { border = JBEmptyBorder(0, 20, 4, 0); add(component) }, BorderLayout.CENTER)
  }
  add(entry, index)
  revalidate()
  return button
}

/**
 * Runs [onActivity] in [scope] after the user changes a text or a button of this component or of a component added
 * to it later; a burst of changes runs it once. Stops with [parentDisposable].
 */
@OptIn(FlowPreview::class)
fun JComponent.installActivityListener(parentDisposable: Disposable, scope: CoroutineScope, onActivity: suspend () -> Unit) {
  // One buffered slot with DROP_OLDEST means tryEmit never fails or suspends, so listeners on the
  // UI thread never block.
  val activity = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  // onActivity is called only after 300 ms pass without a new change. For example, ten keystrokes
  // 100 ms apart run it once.
  val job = scope.launch { activity.debounce(ACTIVITY_DEBOUNCE_MS).collect { onActivity() } }
  Disposer.register(parentDisposable, Disposable { job.cancel() })
  listenTo(this) { activity.tryEmit(Unit) }
}

private fun listenTo(component: Component, onActivity: () -> Unit) {
  when (component) {
    is AbstractButton -> component.addItemListener { onActivity() }
    is JTextComponent -> component.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = onActivity()
      override fun removeUpdate(e: DocumentEvent) = onActivity()
      override fun changedUpdate(e: DocumentEvent) = onActivity()
    })
  }
  if (component is Container) {
    component.addContainerListener(object : ContainerAdapter() {
      override fun componentAdded(e: ContainerEvent) = listenTo(e.child, onActivity)
    })
    // Existing children are visited now and later ones through the container listener, so nested
    // components added at any time are covered.
    component.components.forEach { listenTo(it, onActivity) }
  }
}

fun String.asNlsSafe(): String = this

/** Integers kept in ascending order. */
class SortedListOfInts {
  private val myValues = ArrayList<Int>()

  /** Inserts [value] and answers the index it got. */
  fun add(value: Int): Int {
    val found = myValues.binarySearch(value)
    // binarySearch returns the match index, or minus the insertion point minus one. For example,
    // for [1, 5] and 3 it returns -2, which gives index 1. An equal value goes at the found
    // position.
    val index = if (found < 0) -found - 1 else found
    myValues.add(index, value)
    return index
  }
}

fun sortedListOfInts(): SortedListOfInts = SortedListOfInts()
