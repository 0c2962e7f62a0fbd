/*
 * Shows a warning header on tool windows whose backend mode reports unsupported, but only while
 * the project has followers. The constructor wires three reactions: a message-bus listener for
 * tool windows that get shown, a watcher on the followers list that adds or removes headers for
 * all tool windows when followers appear or disappear, and a watcher that clears the per-window
 * dismissed flag when the session is disabled. The companion decodes packed character data into
 * strings on demand, and one of those strings names the dismissed-flag key.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Does all its work in the constructor, so creating an instance is what starts the tracking.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  init {
    val connection = project.messageBus.connect()
    // The local client's project session is required; `!!` throws NullPointerException if none
    // exists at construction time.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Without followers, shown windows get no header, so the warning only appears while
        // someone is following.
        if (!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported()) {
          addNotification(toolWindow)
        }
      }
    })

    // Captured by the lambda below, so repeated emissions with the same follower state do nothing;
    // only a change from none to some, or back, touches the windows.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      when {
        hasFollowers && !isShown -> {
          isShown = true
          val toolWindowManager = ToolWindowManager.getInstance(project)
          // Windows whose content manager is not yet created are skipped inside addNotification,
          // not here.
          for (id in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
            if (mode.isUnsupported()) {
              addNotification(toolWindow)
            }
          }
        }
        !hasFollowers && isShown -> {
          isShown = false
          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (id in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
            // Only headers of type MyNotification are cleared, so unrelated header components stay
            // in place.
            removeNotification(toolWindow)
          }
        }
      }
    }

    // When the session turns off, the dismissed flag is cleared on every decorator, so a later
    // session shows the warning again; headers themselves are not removed here.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  private fun addNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A true flag means the user closed the warning on this decorator, and it is not re-added
    // until the flag is cleared.
    if (ClientProperty.get(decorator, KEY) == true) return
    // Never replaces an existing header; the warning is placed only into an empty slot.
    if (decorator.headerComponent == null) {
      decorator.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decryptString(-342680771, 342679973, 128414884512530L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decryptString(-342680772, -342684378, 128414884512530L.toInt()))
        setCloseAction {
          // Guards against closing after the header was swapped for another component.
          if (decorator.headerComponent !is MyNotification) {
            return@setCloseAction
          }
          // Marks the decorator dismissed before removing the header, so later add calls see the
          // flag.
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (decorator.headerComponent !is MyNotification) {
      return
    }
    decorator.headerComponent = null
  }

  /**
   * Uses the validator warning background colour.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // Per-position masks used when unpacking the packed string segments
    private val SEGMENT_MASKS = intArrayOf(124, 35, 37, 7, 19, 123, 68)

    // Substitution table selecting the initial key offset from the first char of an encrypted string
    private val SHIFT_TABLE = intArrayOf(
      134, 69, 91, 50, 229, 193, 128, 12, 147, 246, 236, 142, 40, 203, 53, 224,
      77, 37, 180, 59, 38, 241, 100, 118, 55, 31, 132, 135, 249, 207, 125, 80,
      254, 243, 108, 126, 123, 71, 232, 114, 250, 115, 45, 163, 25, 175, 192, 36,
      199, 105, 228, 247, 127, 28, 151, 72, 188, 240, 166, 245, 141, 116, 159, 130,
      103, 90, 179, 87, 253, 6, 169, 210, 82, 150, 218, 187, 106, 251, 83, 10,
      235, 211, 76, 178, 60, 174, 234, 182, 144, 42, 185, 221, 78, 204, 194, 88,
      9, 119, 26, 140, 220, 84, 137, 58, 122, 205, 85, 164, 109, 158, 47, 136,
      183, 89, 226, 216, 239, 139, 196, 64, 1, 107, 30, 92, 138, 160, 97, 170,
      217, 66, 215, 81, 148, 129, 219, 201, 171, 143, 208, 255, 200, 13, 11, 124,
      206, 57, 111, 98, 248, 54, 63, 22, 96, 197, 202, 41, 213, 3, 184, 120,
      35, 75, 99, 68, 161, 17, 70, 29, 34, 32, 191, 157, 237, 223, 146, 242,
      162, 176, 149, 209, 230, 155, 222, 110, 117, 112, 102, 244, 154, 49, 4, 168,
      18, 14, 51, 44, 73, 19, 61, 153, 67, 212, 186, 33, 104, 156, 46, 43,
      27, 195, 94, 101, 231, 23, 74, 20, 2, 24, 7, 177, 5, 227, 152, 252,
      52, 131, 62, 145, 15, 214, 95, 121, 65, 173, 225, 165, 79, 198, 238, 233,
      0, 189, 48, 172, 113, 39, 181, 133, 93, 86, 167, 56, 190, 8, 21, 16
    )

    /**
     * Must stay above KEY: companion initializers run in textual order, and KEY's initializer
     * reads this array.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Caches each decoded string by index so decoding runs at most once per slot.
     */
    private val decryptedStrings = arrayOfNulls<String>(8)

    val KEY: Key<Boolean> = Key.create<Boolean>(decryptString(513889810, 513871415, 54881605979705L.toInt()))

    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(8)
      // The second call writes after the entries produced by the first, using the returned count
      // as its start.
      val count = unpackSegments("", 7, 55, result, 0)
      unpackSegments("", 30, 28, result, count)
      return result
    }

    // Each segment is followed by a char holding the length of the next one
    private fun unpackSegments(data: String, firstLength: Int, seed: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the seed combined with a mask that cycles over seven
          // positions.
          chars[i] = (chars[i].code xor (seed xor SEGMENT_MASKS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        out[count++] = String(chars).intern()
        pos += length
        // Stops once the data is consumed; otherwise the next character gives the following
        // segment's length.
        if (pos >= data.length) return count
        length = data[pos].code
        pos++
      }
    }

    private fun decryptString(id: Int, key: Int, salt: Int): String {
      // Only the low 16 bits of the combined values form the slot index.
      val index = (id xor salt xor 0x582d) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first character selects a shift from the table, which lowers both
      // starting keys.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = key xor salt
      // Wraps into 0..255; for example, a low byte of 10 with shift 20 gives -10, then 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep their own rolling key: after each character the key is
      // rotated right by three bits within a byte and XORed with the decoded character, so each
      // output depends on the earlier ones of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored in the cache before returning.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
