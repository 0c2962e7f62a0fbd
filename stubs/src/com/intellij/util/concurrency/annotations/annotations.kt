// Stand-in for the host platform: threading contract annotations.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresEdt

annotation class RequiresBackgroundThread
