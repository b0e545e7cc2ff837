/*
 * Receives notice that an IndetermineDialog closed itself on timeout.
 */
package com.solririo.browningtrailcam.defenderapp.dialog;

public interface IndetermineDialogCallback {
    void IndetermineDialogTimeout();
}
