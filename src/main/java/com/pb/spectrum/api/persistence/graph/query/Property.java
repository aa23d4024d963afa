package com.pb.spectrum.api.persistence.graph.query;

/**
 * An equality on a property, written {key: $parameter} in a pattern.
 */
public class Property {

    private final String key;
    private final Object value;

    private Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static Property eq(String key, Object value) {
        return new Property(key, value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
