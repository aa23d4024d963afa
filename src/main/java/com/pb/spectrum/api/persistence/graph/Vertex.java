package com.pb.spectrum.api.persistence.graph;

import java.util.List;
import java.util.Map;

/**
 * A vertex read from the graph, with the graph's own id of it.
 */
public class Vertex extends VertexRef {

    private final String id;

    public Vertex(String id, List<String> labels, Map<String, Object> properties) {
        super(labels, properties);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
