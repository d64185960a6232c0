package jp.co.privonia.sdk;

public final class Manifest {

    public static final class permission {
        /**
         * Name of the custom C2D_MESSAGE permission, as a string constant.
         */
        public static final String C2D_MESSAGE = "jp.veincarry.showbyrock2.permission.C2D_MESSAGE";
    }
}
