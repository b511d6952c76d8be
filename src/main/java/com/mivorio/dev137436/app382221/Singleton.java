/*
 * Holds one instance, created when Holder first loads; the constructor is private.
 */
package com.mivorio.dev137436.app382221;

public final class Singleton {
    static final class Holder {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() {
    }
}
