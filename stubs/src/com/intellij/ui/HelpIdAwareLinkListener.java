// Stand-in for the host platform: opens the link a hyperlink event names.
package com.intellij.ui;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HelpIdAwareLinkListener implements HyperlinkListener {
  private static final HelpIdAwareLinkListener INSTANCE = new HelpIdAwareLinkListener();

  public static HelpIdAwareLinkListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Prints the link rather than opening it the way the platform does.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) System.out.println("Open link: " + e.getDescription());
  }
}
