// Stand-in for the host platform: the data context's home package in the host.
package com.intellij.openapi.actionSystem.impl

typealias SimpleDataContext = com.intellij.openapi.actionSystem.SimpleDataContext
