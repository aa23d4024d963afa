/*
 * Wraps a statement as a Command; running the command sends that statement to the given graph
 * through query.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.spi.Command;

/**
 * Runs its statement on the graph it is given.
 */
public class GraphCommand implements Command {

    private final GraphStatement graphStatement;

    public GraphCommand(GraphStatement graphStatement) {
        this.graphStatement = graphStatement;
    }

    @Override
    public void execute(Graph graph) {
        // Any rows the statement returns are discarded.
        graph.query(graphStatement);
    }
}
