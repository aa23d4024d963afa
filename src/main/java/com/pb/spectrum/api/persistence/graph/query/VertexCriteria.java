/*
 * Builds a path pattern as a list of deferred writers: vertex() adds a node, relatesTo() adds an
 * edge, and vertexProperties() adds equalities to the most recent node. Nothing is written until a
 * Match takes the criteria.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path of vertices and edges: (alias:L1:L2 {...})-[alias:TYPE]->(alias ...).
 */
public class VertexCriteria extends Criteria {

    /**
     * Refers to the property list of the last vertex added; that vertex's writer reads the list
     * only at build time, so properties added afterwards still appear.
     */
    private List<Property> lastVertexProperties;

    VertexCriteria(String alias, String... labels) {
        vertex(alias, labels);
    }

    public VertexCriteria vertex(String alias, String... labels) {
        List<Property> properties = new ArrayList<>();
        lastVertexProperties = properties;
        // With no labels only the alias is written, as (n); labels A and B give (n:A:B).
        String pattern = alias + (labels.length == 0 ? "" : ":" + String.join(":", labels));
        parts.add(statement -> "(" + pattern + statement.properties(properties) + ")");
        return this;
    }

    public VertexCriteria vertexProperties(Property... properties) {
        lastVertexProperties.addAll(Arrays.asList(properties));
        return this;
    }

    public VertexCriteria relatesTo(Direction direction, String alias, String type) {
        String edge = "-[" + alias + ":" + type + "]-";
        // OUTGOING gives -[r:T]->, INCOMING gives <-[r:T]-, and BOTH gives the undirected -[r:T]-.
        parts.add(statement -> direction == Direction.OUTGOING ? edge + ">"
                : direction == Direction.INCOMING ? "<" + edge : edge);
        return this;
    }
}
