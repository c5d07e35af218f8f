package com.evsalia.rts.strategy.aliens.vs.bugs.colony.tower.defense;

public final class BuildConfig {
    // if app was built in debug mode
    public static final boolean DEBUG = false;
}
