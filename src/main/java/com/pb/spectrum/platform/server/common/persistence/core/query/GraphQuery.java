/*
 * Runs its statement each time execute is called and loads every Vertex found in any column of any
 * row into an entity, all through one persister. Values that are not vertices, such as counts, are
 * dropped.
 */
package com.pb.spectrum.platform.server.common.persistence.core.query;

import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs a statement on the provider's graph and maps each vertex it returns to an entity.
 */
public class GraphQuery<T> implements Query<T> {

    private final GraphStatement graphStatement;
    private final EntityPersister entityPersister;
    private final GraphProvider graphProvider;

    public GraphQuery(GraphStatement graphStatement, EntityPersister entityPersister, GraphProvider graphProvider) {
        this.graphStatement = graphStatement;
        this.entityPersister = entityPersister;
        this.graphProvider = graphProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResultSet<T> execute() {
        // Values are taken row by row in column order, so a row that returns two nodes yields two
        // entities, both loaded by the same persister.
        List<T> entities = graphProvider.getGraph().query(graphStatement).getRows().stream() //
                .flatMap(row -> row.values().stream()).filter(Vertex.class::isInstance) //
                .map(vertex -> (T) entityPersister.load((Vertex) vertex)).collect(Collectors.toList());
        // The list is filled before returning, and each iteration of the result walks it again
        // from the start.
        return entities::iterator;
    }
}
