package com.pb.spectrum.api.persistence.graph.query;

public class GraphStatementBuilder {

    /**
     * MATCH with the patterns joined by commas.
     */
    public Match match(Criteria... criteria) {
        return new Match(criteria);
    }
}
