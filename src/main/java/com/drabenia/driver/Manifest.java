package com.drabenia.driver;

/**
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * retyping the literal strings.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Permission name scoped to the com.drabenia.driver package prefix.
         */
        public static final String C2D_MESSAGE = "com.drabenia.driver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.drabenia.driver.permission.MAPS_RECEIVE";
    }
}
