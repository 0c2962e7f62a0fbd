// Stand-in for the host platform's graph API.
package com.intellij.openapi.graph.settings

import com.intellij.openapi.graph.layout.Layouter

class GraphSettings {
  var currentLayouter: Layouter = Layouter.DUMB_UNAPPLICABLE
}
