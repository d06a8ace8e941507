/*
 * Exposes one custom permission name as a string constant in a nested permission class.
 */
package com.selsatia.golive;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "tv.example.golive.permission.C2D_MESSAGE";
    }
}
