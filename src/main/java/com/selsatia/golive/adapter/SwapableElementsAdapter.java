/*
 * Lets an adapter exchange the elements at two indices.
 */
package com.selsatia.golive.adapter;

public interface SwapableElementsAdapter {
    void swapElements(int indexOne, int indexTwo);
}
