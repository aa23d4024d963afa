package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.NodeEntity;

public class PersistentTypeFactory {

    /**
     * A NodeEntityPersistentType for a @NodeEntity class, null for any other.
     */
    public PersistentType create(String schema, Class<?> type) {
        return type.isAnnotationPresent(NodeEntity.class) ? new NodeEntityPersistentType(type) : null;
    }
}
