// Stand-in for the host platform: the text editor.
package com.intellij.openapi.editor

interface Editor
