/*
 * A vertex pattern made of labels and properties that edges point to; Vertex extends it with the
 * graph's id.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Labels and properties of a vertex to match.
 */
public class VertexRef {

    private final List<String> labels;
    private final Map<String, Object> properties;

    public VertexRef(List<String> labels, Map<String, Object> properties) {
        // Copies both inputs, so that immutable arguments such as the empty map from VertexFactory
        // can still be filled through properties().
        this.labels = new ArrayList<>(labels);
        this.properties = new LinkedHashMap<>(properties);
    }

    public List<String> getLabels() {
        return labels;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Puts each key in order and returns this same object for chaining; if a key is given twice,
     * the last value wins.
     */
    public VertexRef properties(Property... properties) {
        for (Property property : properties) {
            this.properties.put(property.getKey(), property.getValue());
        }
        return this;
    }
}
