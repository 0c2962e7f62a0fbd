// Stand-in for the host platform: console output filters.
package com.intellij.execution.filters

/**
 * Unlike the platform's Filter, this stub declares no applyFilter method.
 */
interface Filter
