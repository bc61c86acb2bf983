/*
 * Holds the integer resource id used for the main activity layout.
 */
package com.draretra.lib.lua;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class layout {
        public static int activity_main = 2131492894;

        private layout() {
        }
    }
}
