package ru.obratec.camera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
