// Stand-in for the host platform: JavaScript plugin icons, all blank.
package icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object JavaScriptLanguageIcons {
  object Typescript {
    @JvmField val TypeScriptServiceBasedTypeEngine: Icon = EmptyIcon.create(16)
    @JvmField val TypeScriptServiceBasedTypeEngineOff: Icon = EmptyIcon.create(16)
  }
}
