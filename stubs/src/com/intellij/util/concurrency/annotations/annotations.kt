// Stand-in for the host platform: threading contract annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresBackgroundThread
