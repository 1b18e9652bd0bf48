package com.calnerio.scadaalarm.model;

/**
 * Class that manages all locally cached content objects. Although these are singular classes, they
 * have complex relationships between each other and together provide a logical model to be used by
 * other layers of this app.
 */
public final class ContentManager {
    final private static String TAG = "ContentManager";

    // Static only class, do not create.
    private ContentManager() {}

    /**
     * LogEvent and UserGroup contents are not checked, so this can be true before they finish
     * loading.
     */
    public static boolean hasInitialLoadCompleted() {
        return ContentFactory.getCustomerContent().isInitialLoadComplete() &&
               ContentFactory.getServerContent().isInitialLoadComplete() &&
               ContentFactory.getDatasourceContent().isInitialLoadComplete() &&
               ContentFactory.getTagnameContent().isInitialLoadComplete() &&
               ContentFactory.getTagGroupContent().isInitialLoadComplete() &&
               ContentFactory.getUserContent().isInitialLoadComplete();
    }

    /**
     * Searches the caches in a fixed order and returns the first match, so if an id exists in two
     * caches the earlier one wins. UserGroup content is never searched, and an id found nowhere
     * yields null.
     */
    public static Object getObjectById(String objectId) {
        Model object = null;

        object = ContentFactory.getTagnameContent().getObjectById(objectId);

        if (object == null) {
            object = ContentFactory.getDatasourceContent().getObjectById(objectId);
        }

        if (object == null) {
            object = ContentFactory.getTagGroupContent().getObjectById(objectId);
        }

        if (object == null) {
            object = ContentFactory.getServerContent().getObjectById(objectId);
        }

        if (object == null) {
            object = ContentFactory.getUserContent().getObjectById(objectId);
        }

        if (object == null) {
            object = ContentFactory.getLogEventContent().getObjectById(objectId);
        }

        if (object == null) {
            object = ContentFactory.getCustomerContent().getObjectById(objectId);
        }

        return object;
    }
}
