// Stand-in for the host platform: module content roots.
package com.intellij.openapi.roots

interface ContentEntry
