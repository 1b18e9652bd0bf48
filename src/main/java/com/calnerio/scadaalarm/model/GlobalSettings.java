package com.calnerio.scadaalarm.model;

/**
 * Stores global settings such as the flag for tablet (two-pane) mode.
 */
public class GlobalSettings {
    /**
     * Created once when the class loads, so getInstance never returns null and needs no lazy
     * check.
     */
    private static GlobalSettings ourInstance = new GlobalSettings();

    private boolean isTwoPane = false;

    public static GlobalSettings getInstance() {
        return ourInstance;
    }

    private GlobalSettings() {
    }

    public boolean isTwoPane() {
        return isTwoPane;
    }

    public void setIsTwoPane(boolean isTwoPane) {
        this.isTwoPane = isTwoPane;
    }
}
