// Stand-in for the host platform: the prepared state of a launch.
package com.intellij.execution.configurations;

public interface RunProfileState {
}
