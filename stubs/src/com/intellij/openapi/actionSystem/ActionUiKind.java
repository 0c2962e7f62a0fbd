// Stand-in for the host platform: the kind of UI an action is shown in.
package com.intellij.openapi.actionSystem;

public interface ActionUiKind {
  ActionUiKind NONE = new ActionUiKind() {};
  ActionUiKind POPUP = new ActionUiKind() {};
  ActionUiKind TOOLBAR = new ActionUiKind() {};
  ActionUiKind MAIN_MENU = new ActionUiKind() {};
}
