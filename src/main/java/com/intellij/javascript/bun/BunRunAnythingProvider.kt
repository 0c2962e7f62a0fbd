/*
 * Adds bun commands to Run Anything, reusing the npm provider.
 */
package com.intellij.javascript.bun

import com.intellij.lang.javascript.buildTools.npm.NpmRunAnythingProvider

internal class BunRunAnythingProvider : NpmRunAnythingProvider("bun", JavascriptBunIcons.Bun)
