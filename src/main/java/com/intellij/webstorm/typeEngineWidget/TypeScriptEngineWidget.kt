/*
 * Shows a status bar icon that reflects whether TypeScript compiler settings use types from the
 * server, and opens a settings popup above it. The popup opens on a left click, or when the
 * project's TypeScriptEngineWidgetPopupService emits on its tooltip flow. The label is built
 * lazily; on first access it starts a coroutine on the EDT that collects the flow, and it installs
 * the click listener. showPopup builds a checkbox panel bound to a new SettingsModel. In tooltip
 * mode it also shows a one-time GotItTooltip beside the popup, and a cancel callback plus a close
 * listener dispose that tooltip.
 */
package com.intellij.webstorm.typeEngineWidget

import com.intellij.icons.AllIcons
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptEngineWidgetPopupService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.BalloonImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.GotItTooltip
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.toJBEmptyBorder
import icons.JavaScriptLanguageIcons
import java.awt.Point
import java.awt.MouseInfo
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

internal class TypeScriptEngineWidget(
  val project: Project,
  private val scope: CoroutineScope,
) : CustomStatusBarWidget {

  /**
   * Lazy initialisation means the flow collector and click listener are attached once, the first
   * time getComponent reads the label; the collector then runs for as long as scope stays active.
   */
  private val statusBarLabel: JLabel by lazy {
    JLabel().apply {
      toolTipText = msg("typescript.engine.widget.title")
    }.also { label ->
      scope.launch(Dispatchers.EDT) {
        // After debounce, a burst of emissions less than 100 ms apart opens only one popup, for
        // the last emission.
        project.service<TypeScriptEngineWidgetPopupService>().showTooltipFlow
          .debounce(100.milliseconds) // Save from showing tooltips in rapid succession
          .collect {
            showPopup(showTooltip = true)
          }
      }
      object : ClickListener() {
        override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
          if (SwingUtilities.isLeftMouseButton(event)) {
            showPopup()
          }
          // Returning true consumes every click, including non-left ones that open nothing.
          return true
        }
      }
        .installOn(label)
    }
  }

  override fun ID(): String = "TypeScriptEngineStatusBarWidget"

  override fun getComponent(): JComponent {
    // The icon is refreshed only here, so it matches the setting each time the status bar asks for
    // the component.
    updateIcon()
    return statusBarLabel
  }

  private fun updateIcon() {
    statusBarLabel.icon = if (isTypeScriptServiceBasedEngineEnabled(project)) {
      JavaScriptLanguageIcons.Typescript.TypeScriptServiceBasedTypeEngine
    } else {
      JavaScriptLanguageIcons.Typescript.TypeScriptServiceBasedTypeEngineOff
    }
  }

  private fun createAndShowOnStatusBar(popupBuilder: ComponentPopupBuilder): JBPopup {
    val popup = popupBuilder.createPopup()
    val dimension = popup.content.preferredSize
    // A negative y equal to the popup's preferred height lifts it above the label; for a 200 px
    // tall popup the anchor is (0, -200), so the popup's bottom lands on the label's top.
    val at = Point(0, -dimension.height);
    popup.show(RelativePoint(statusBarLabel, at))
    return popup
  }

  private fun destroyTooltip(tooltip: GotItTooltip) {
    // The tooltip is marked as acknowledged before disposal, so its single allowed showing counts
    // as used.
    tooltip.gotIt()
    Disposer.dispose(tooltip)
  }

  internal fun showPopup(showTooltip: Boolean = false) {
    // Each popup gets a fresh model, so checkbox states are read anew every time it opens.
    val state = SettingsModel(project)

    val popupContent = createPopupContent(state)
    val popupBuilder = JBPopupFactory.getInstance().createComponentPopupBuilder(popupContent, null)
      .setRequestFocus(true)
      .setCancelOnClickOutside(true)
      .setCancelOnWindowDeactivation(true)
      .setResizable(false)
      .setMovable(false)


    // A plain click, or a call without the flag, skips the tooltip entirely.
    if (!showTooltip) {
      createAndShowOnStatusBar(popupBuilder)
      return
    }

    val window = WindowManager.getInstance().getFrame(project)

    // The tooltip is anchored to the IDE frame, so without a frame the popup is shown alone.
    if (window != null && (window is IdeFrame)) {
      val tooltip =  GotItTooltip(
        "typescript.engine.widget.TSandTSX.tooltip",
        msg("typescript.engine.widget.TSandTSX.gotIt.text"),
        this
      )
        .withHeader(msg("typescript.engine.widget.TSandTSX.gotIt.header"))
        .withShowCount(1)
        .withPosition(Balloon.Position.atLeft)

      // Once the tooltip has been shown (show count 1), canShow is false, and the popup appears
      // without it.
      if (!tooltip.canShow()) {
        createAndShowOnStatusBar(popupBuilder)
        destroyTooltip(tooltip)
        return
      }

      // Assigned by the tooltip's position callback and read by the cancel callback; while null,
      // the safe cast makes mouseOnTooltip false.
      var tooltipBalloon: Balloon? = null;

      // This callback decides whether the popup may close. A click on the tooltip balloon keeps it
      // open while the frame is focused; a click anywhere else disposes the tooltip and lets the
      // popup close.
      popupBuilder.setCancelCallback {
        if (!tooltip.canShow()) {
          return@setCancelCallback true
        }

        val mousePos = MouseInfo.getPointerInfo().location;
        // The pointer arrives in screen coordinates and is converted into the frame's space before
        // it is compared with the balloon's bounds.
        SwingUtilities.convertPointFromScreen(mousePos, window);

        val mouseOnTooltip = (tooltipBalloon as? BalloonImpl)?.component?.bounds?.contains(mousePos) ?: false
        if (mouseOnTooltip) {
          // unfocused window means user clicked outside JBPopup
          return@setCancelCallback !window.isFocused
        } else {
          destroyTooltip(tooltip)
          return@setCancelCallback true
        }
      }

      val popup = createAndShowOnStatusBar(popupBuilder)
      // The tooltip is placed at the popup content's position in frame coordinates, shifted down
      // by an eighth of its height, e.g. 20 px for 160 px of content, and points left.
      tooltip.show(window.component) { _, balloon ->
        val point = SwingUtilities.convertPoint(popup.content.parent, popup.content.location, window.component)
        tooltipBalloon = balloon
        point.translate(0, popup.content.preferredSize.height / 8)
        point
      }

      // However the popup closes, the tooltip goes with it.
      popup.addListener(object: JBPopupListener {
        override fun onClosed(event: LightweightWindowEvent) {
          destroyTooltip(tooltip)
        }
      })
    } else {
      createAndShowOnStatusBar(popupBuilder)
    }
  }

  /**
   * Builds a bold title row with a help icon, then a nested panel holding the TS/TSX, Angular and
   * Vue checkboxes and a bug-report link.
   */
  private fun createPopupContent(state: SettingsModel): DialogPanel {
    val panel = panel {
      row {
        label(msg("typescript.engine.widget.title")).gap(RightGap.SMALL).bold()
        icon(AllIcons.General.ContextHelp).applyToComponent {
          toolTipText = msg("typescript.engine.widget.hint")
        }
      }.bottomGap(BottomGap.SMALL)
      row {
        panel {
          row {
            checkBox(msg("typescript.engine.widget.TSandTSX.label"))
              .bindSelected(state.tsandtsx)
          }
          row {
            checkBox(msg("typescript.engine.widget.angular.label"))
              .bindSelected(state.angular)
              .enabled(state.angularServiceEnabled)
              .applyToComponent {
                // The explanatory tooltip is set only when the checkbox is disabled.
                if (!state.angularServiceEnabled) {
                  toolTipText = msg("typescript.engine.widget.angular.disabled")
                }
              }
              .customize(
                UnscaledGaps(
                  right = IntelliJSpacingConfiguration().horizontalSmallGap,
                )
              )
            icon(AllIcons.General.Beta)
          }
          row {
            checkBox(msg("typescript.engine.widget.vue.label"))
              .bindSelected(state.vue)
              .enabled(state.vueServiceEnabled)
              .customize(
                UnscaledGaps(
                  right = IntelliJSpacingConfiguration().horizontalSmallGap,
                )
              )
              .applyToComponent {
                if (!state.vueServiceEnabled) {
                  toolTipText = msg("typescript.engine.widget.vue.disabled")
                }
              }

            icon(AllIcons.General.Alpha)
          }

          row {
            // The link looks up the action by id, and the !! throws if no action is registered
            // under it. It then calls the action directly with a data context that holds only the
            // project.
            link(msg("typescript.engine.widget.bug.report")) {
              val action = ActionManager.getInstance()
                              .getAction("TypeScriptEngineBugReportAction")!!
              val dataContext = SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, project)
                .build()
              val event = AnActionEvent.createEvent(
                action,
                dataContext,
                null,
                "toolbar",
                ActionUiKind.TOOLBAR,
                null
              )
              action.actionPerformed(event)
            }
          }
        }
      }
    }

    // Adds the standard dialog padding around the whole panel.
    panel.border = IntelliJSpacingConfiguration().dialogUnscaledGaps.toJBEmptyBorder()

    return panel
  }

  /**
   * This reads the same setting that decides the status bar icon.
   */
  private fun isTypeScriptServiceBasedEngineEnabled(project: Project): Boolean {
    return TypeScriptCompilerSettings.getSettings(project).useTypesFromServer
  }

}
