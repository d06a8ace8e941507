/*
 * Callback a host receives when a BaseDialog is dismissed.
 */
package com.selsatia.golive.dialog;

public interface OnDialogExitListener {

    void onDialogExit();
}
