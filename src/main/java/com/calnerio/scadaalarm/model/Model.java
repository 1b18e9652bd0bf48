/*
 * Base for the app's data objects: an objectId and an updatedAt date, with synchronized accessors
 * and with equality and hashing over both fields.
 */
package com.calnerio.scadaalarm.model;

import java.util.Date;

public class Model {
    protected Date updatedAt;
    protected String objectId;

    public Model(String objectId) {
        super();
        this.objectId = objectId;
    }

    public synchronized Date getUpdatedAt() {
        return updatedAt;
    }

    public synchronized void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Model)) {
            return false;
        }

        Model other = (Model) obj;

        // Both objectId and updatedAt must match. The same row read before and after a server-side
        // change has a different updatedAt, so the two copies compare unequal.
        if (objectId == null) {
            if (other.objectId != null) {
                return false;
            }
        } else if (!objectId.equals(other.objectId)) {
            return false;
        }

        if (updatedAt == null) {
            if (other.updatedAt != null) {
                return false;
            }
        } else if (!updatedAt.equals(other.updatedAt)) {
            return false;
        }

        return true;
    }

    public synchronized String getObjectId() {
        return objectId;
    }

    public synchronized void setObjectId(String objectId) {
        // A null id is stored here as the empty string, but the constructor keeps a null id as
        // given.
        if (objectId != null) {
            this.objectId = objectId;
        } else {
            this.objectId = "";  
        }
    }

    /**
     * Server overrides this to return its host name; the base class returns the id.
     */
    public synchronized String getName() {
        return objectId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal Models get equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((objectId == null) ? 0 : objectId.hashCode());
        result = prime * result
                + ((updatedAt == null) ? 0 : updatedAt.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Model [objectId=" + objectId + ", updatedAt=" + updatedAt
                + "]";
    }

}
