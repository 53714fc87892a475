package it.blogo.blogo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated permission name used for C2D messages to this package.
         */
        public static final String C2D_MESSAGE="it.blogo.blogo.permission.C2D_MESSAGE";
    }
}
