/*
 * Abstract presenter base that keeps the view given to its constructor and exposes it to
 * subclasses and callers.
 */
package com.selsatia.golive.mvp;

/**
 * Mvp base presenter
 */
public abstract class BasePresenter<VIEW extends MvpView> {

    protected VIEW mvpView;


    public BasePresenter(VIEW mvpView) {
        this.mvpView = mvpView;
    }

    public VIEW getMvpView() {
        return mvpView;
    }
}
