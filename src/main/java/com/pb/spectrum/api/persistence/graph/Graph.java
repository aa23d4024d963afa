package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

public interface Graph {

    /**
     * Runs the statement with its parameters and returns its rows.
     */
    GraphResult query(GraphStatement statement);

    /**
     * Merges the edge between its two vertices, which must have been read from this graph.
     */
    void save(Edge edge);
}
