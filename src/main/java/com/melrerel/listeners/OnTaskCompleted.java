/*
 * Callback interface whose single no-argument method signals that a task has completed.
 */
package com.melrerel.listeners;

public interface OnTaskCompleted{
    void onTaskCompleted();
}
