package com.selsatia.golive.dialog;

/**
 * Manages LoadingDialog
 */
public interface LoadingDialogManager {

    /**
     * Shows or hides a LoadingDialog
     * @param isShow - if true - a LoadingDialog will be shown, if false - a LoadingDialog will be
     *               hidden
     */
    public void manageLoadingDialog(boolean isShow);
}
