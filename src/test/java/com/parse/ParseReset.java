package com.parse;

/**
 * Robolectric makes a new Application for each test but keeps static state: the Parse SDK is
 * taken down between tests so that the next one initialises it again.
 */
public class ParseReset {
    public static void reset() {
        if (Parse.eventuallyQueue != null) {
            Parse.eventuallyQueue.pause();
        }
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
