// Stand-in for the host platform: the file system API of a remote environment.
package com.intellij.platform.ijent.community.impl

import com.intellij.platform.eel.EelDescriptor
import kotlinx.coroutines.CoroutineScope

class IjentFailSafeFileSystemPosixApi(val scope: CoroutineScope, val descriptor: EelDescriptor, val checkIsIjentInitialized: (() -> Unit)?)
