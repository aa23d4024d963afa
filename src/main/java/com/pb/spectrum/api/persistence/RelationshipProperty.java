package com.pb.spectrum.api.persistence;

/**
 * A property that a caller puts on an edge.
 */
public class RelationshipProperty {

    private final String key;
    private final Object value;

    public RelationshipProperty(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
