/*
 * Ties each content interface to one backing class: every getter returns that class's
 * getInstance() under the interface type, so callers such as ContentManager never name the backing
 * classes.
 */
package com.calnerio.scadaalarm.model;

/**
 * Factory to return an instance of our Content data types. Content are really singletons.
 */
public class ContentFactory {
    public static CustomerContent getCustomerContent() {
        return CustomerParseContent.getInstance();
    }

    public static TagnameContent getTagnameContent() {
        return TagnameParseContent.getInstance();
    }

    public static UserContent getUserContent() {
        return UserParseContent.getInstance();
    }

    public static DatasourceContent getDatasourceContent() {
        return DatasourceParseContent.getInstance();
    }

    /**
     * ContentManager.getObjectById searches this content, but hasInitialLoadCompleted does not
     * wait on it.
     */
    public static LogEventContent getLogEventContent() {
        return LogEventParseContent.getInstance();
    }

    public static TagGroupContent getTagGroupContent() {
        return TagGroupParseContent.getInstance();
    }

    public static ServerContent getServerContent() {
        return ServerParseContent.getInstance();
    }

    /**
     * Neither ContentManager method consults this content.
     */
    public static UserGroupContent getUserGroupContent() {
        return UserGroupParseContent.getInstance();
    }
}
