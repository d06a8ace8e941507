/*
 * Contract for a repository that is handed the presenter it works with.
 */
package com.selsatia.golive.mvp;

public interface MvpRepository<P extends BasePresenter> {


    void setPresenter(P presenter);
}
