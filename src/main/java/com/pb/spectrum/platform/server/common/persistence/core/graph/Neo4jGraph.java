/*
 * Adapts an embedded Neo4j database to the Graph interface. query passes the statement text and
 * parameters to executeTransactionally and copies every row inside the callback, turning each Node
 * into a Vertex that keeps the node's element id, labels and properties. save reads the element
 * ids of two such Vertex endpoints and merges the edge between them, so it depends on vertices
 * that query returned.
 */
package com.pb.spectrum.platform.server.common.persistence.core.graph;

import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;

/**
 * A graph on an embedded Neo4j database; each call runs in a transaction of its own.
 */
public class Neo4jGraph implements Graph {

    private final GraphDatabaseService graphDatabaseService;

    public Neo4jGraph(GraphDatabaseService graphDatabaseService) {
        this.graphDatabaseService = graphDatabaseService;
    }

    @Override
    public GraphResult query(GraphStatement statement) {
        return new GraphResult(graphDatabaseService.executeTransactionally(statement.getText(), statement.getParameters(), result -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (result.hasNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Rows are copied inside the callback because the result can be read only while
                // its transaction is open; turning nodes into Vertex values keeps Neo4j objects
                // from reaching callers.
                result.next().forEach((column, value) -> row.put(column, value instanceof Node ? toVertex((Node) value) : value));
                rows.add(row);
            }
            return rows;
        }));
    }

    /**
     * Merges the edge, with its properties, between its two vertices found by element id.
     */
    @Override
    public void save(Edge edge) {
        Map<String, Object> parameters = new HashMap<>();
        // Both casts require endpoints read from this graph; a bare VertexRef makes them throw
        // ClassCastException.
        parameters.put("from", ((Vertex) edge.getFrom()).getId());
        parameters.put("to", ((Vertex) edge.getTo()).getId());
        // With no properties the text stays empty instead of becoming ' {}'.
        StringJoiner properties = new StringJoiner(", ", " {", "}").setEmptyValue("");
        for (Property property : edge.getProperties()) {
            // Names continue after the from and to entries, so the first property is $p2 and the
            // second is $p3.
            String name = "p" + parameters.size();
            parameters.put(name, property.getValue());
            properties.add(property.getKey() + ": $" + name);
        }
        // MERGE creates the edge only when no edge of this type with these property values already
        // joins the two nodes.
        graphDatabaseService.executeTransactionally("MATCH (a), (b) WHERE elementId(a) = $from AND elementId(b) = $to" //
                + " MERGE (a)-[:" + edge.getType() + properties + "]->(b)", parameters);
    }

    private static Vertex toVertex(Node node) {
        List<String> labels = new ArrayList<>();
        for (Label label : node.getLabels()) {
            labels.add(label.name());
        }
        return new Vertex(node.getElementId(), labels, node.getAllProperties());
    }
}
