package cz.solvivel.citybee;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
