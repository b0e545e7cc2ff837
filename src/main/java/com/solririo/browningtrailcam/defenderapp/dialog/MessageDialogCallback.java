/*
 * Receives notice that a MessageDialog closed itself on timeout.
 */
package com.solririo.browningtrailcam.defenderapp.dialog;

public interface MessageDialogCallback {
    void MessageDialogTimeout();
}
