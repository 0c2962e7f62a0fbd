// Stand-in for the host platform: npm package name rules.
package com.intellij.javascript.nodejs.packages

object NodePackageUtil {
  private val URL_SAFE = Regex("[a-z0-9\\-._~]+")

  /** The reason [name] cannot be an npm package name, or null. */
  @JvmStatic
  fun validateNpmPackageName(name: String): String? {
    val plain = name.removePrefix("@").replaceFirst('/', '-')
    return when {
      name.isBlank() -> "Package name cannot be empty"
      name.length > 214 -> "Package name cannot be longer than 214 characters"
      name.startsWith(".") || name.startsWith("_") -> "Package name cannot start with a period or an underscore"
      name != name.trim() -> "Package name cannot contain leading or trailing spaces"
      name != name.lowercase() -> "Package name cannot contain capital letters"
      !URL_SAFE.matches(plain) -> "Package name can only contain URL-friendly characters"
      else -> null
    }
  }
}
