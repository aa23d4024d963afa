/*
 * A unit of work that runs against the graph it is handed.
 */
package com.pb.spectrum.api.persistence.graph.spi;

import com.pb.spectrum.api.persistence.graph.Graph;

public interface Command {

    void execute(Graph graph);
}
