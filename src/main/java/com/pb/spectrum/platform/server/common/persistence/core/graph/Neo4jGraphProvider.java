package com.pb.spectrum.platform.server.common.persistence.core.graph;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;

import org.neo4j.graphdb.GraphDatabaseService;

/**
 * Hands out the graph of an embedded Neo4j database, which its caller starts and shuts down.
 */
public class Neo4jGraphProvider implements GraphProvider {

    private Graph graph;

    public void setGraphDatabaseService(GraphDatabaseService graphDatabaseService) {
        this.graph = new Neo4jGraph(graphDatabaseService);
    }

    @Override
    public Graph getGraph() {
        return graph;
    }
}
