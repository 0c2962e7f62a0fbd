// Stand-in for the host platform: TypeScript file conventions.
package com.intellij.lang.javascript.ecmascript6

object TypeScriptUtil {
  @JvmField
  val TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS: Array<String> = arrayOf(".d.ts", ".d.mts", ".d.cts")
}
