/*
 * Builds an Edge from a type, two endpoints and properties, the same as calling the constructor.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

public class EdgeFactory {

    public Edge edge(String type, VertexRef from, VertexRef to, Property... properties) {
        return new Edge(type, from, to, properties);
    }
}
