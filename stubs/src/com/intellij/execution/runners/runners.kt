// Stand-in for the host platform: what one start of a run profile is made of.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val project: Project, val runProfile: RunProfile)
