/*
 * Holds the Class of a persisted type and gives out it and its fully qualified name.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Metadata of a persisted class.
 */
public class PersistentType {

    private final Class<?> type;

    public PersistentType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    public String getClassName() {
        return type.getName();
    }
}
