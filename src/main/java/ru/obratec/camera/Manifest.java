package ru.obratec.camera;

public final class Manifest { 
    public static final class permission {
        /**
         * The permission name starts with the app package, ru.obratec.camera.
         */
        public static final String C2D_MESSAGE="ru.obratec.camera.permission.C2D_MESSAGE";
    }
}
