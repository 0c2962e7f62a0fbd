// Stand-in for the host platform: TypeScript PSI.
package com.intellij.lang.javascript.psi.ecma6

import com.intellij.lang.javascript.psi.JSElement

/** A namespace or a `declare module "name"` declaration; the quoted name for the latter. */
interface TypeScriptModule : JSElement {
  val externalModuleText: String?
}
