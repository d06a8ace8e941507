/*
 * Marker interface with no methods that bounds the view type a presenter holds.
 */
package com.selsatia.golive.mvp;

public interface MvpView {

}
