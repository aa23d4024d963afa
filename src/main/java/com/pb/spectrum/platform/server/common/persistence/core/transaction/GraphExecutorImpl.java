/*
 * Executes graph commands by handing each one the graph fetched from the injected provider at the
 * moment of the call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.transaction;

import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;

/**
 * Runs each command on its provider's graph.
 */
public class GraphExecutorImpl implements GraphExecutor {

    private GraphProvider graphProvider;

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    @Override
    public void execute(Command command) {
        // The graph is fetched on every call, so setGraphProvider must run before the first
        // execute.
        command.execute(graphProvider.getGraph());
    }
}
