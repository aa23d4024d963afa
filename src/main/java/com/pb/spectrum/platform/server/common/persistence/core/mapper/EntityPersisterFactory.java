/*
 * Makes an EntityPersister for a node entity type; each call returns a new persister.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

public class EntityPersisterFactory {

    public EntityPersister create(NodeEntityPersistentType persistentType) {
        return new EntityPersister(persistentType);
    }
}
