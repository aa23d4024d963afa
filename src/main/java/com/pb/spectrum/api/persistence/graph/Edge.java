/*
 * Holds one edge's type, its two endpoint patterns and its properties. Match.merge writes such an
 * edge into a MERGE clause, and Neo4jGraph.save merges it between the element ids of its
 * endpoints.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.Property;

/**
 * An edge of a type from one vertex to another, with its properties.
 */
public class Edge {

    private final String type;
    private final VertexRef from;
    private final VertexRef to;
    private final Property[] properties;

    public Edge(String type, VertexRef from, VertexRef to, Property... properties) {
        this.type = type;
        this.from = from;
        this.to = to;
        // The varargs array is stored as passed, so later changes to that array show through
        // getProperties.
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public VertexRef getFrom() {
        return from;
    }

    public VertexRef getTo() {
        return to;
    }

    public Property[] getProperties() {
        return properties;
    }
}
