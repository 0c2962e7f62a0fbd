// Stand-in for the host platform: the platform's icons, all blank.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public final class AllIcons {
  public static final class Actions {
    public static final Icon Refresh = EmptyIcon.create(16);
  }

  public static final class General {
    public static final Icon ContextHelp = EmptyIcon.create(16);
    public static final Icon Beta = EmptyIcon.create(16);
    public static final Icon Alpha = EmptyIcon.create(16);
    public static final Icon Warning = EmptyIcon.create(16);
    public static final Icon Information = EmptyIcon.create(16);
    public static final Icon Error = EmptyIcon.create(16);
  }
}
