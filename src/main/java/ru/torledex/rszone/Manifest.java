/*
 * Exposes the package's custom C2D_MESSAGE permission name as a constant.
 */
package ru.torledex.rszone;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.torledex.rszone.permission.C2D_MESSAGE";
    }
}
