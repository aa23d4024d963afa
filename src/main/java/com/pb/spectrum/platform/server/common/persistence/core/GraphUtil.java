package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

public class GraphUtil {

    /**
     * The label of a node entity's vertices: its class's simple name.
     */
    public static String createLabel(NodeEntityPersistentType persistentType) {
        return persistentType.getType().getSimpleName();
    }
}
