package com.selsatia.golive.model;

/**
 * Immutable pair of two values, either of which may be null.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
