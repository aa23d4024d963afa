package com.pb.spectrum.api.persistence.graph.query;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The rows a statement returned, each a map of column name to value. Nodes are Vertex values and
 * counts Long values.
 */
public class GraphResult {

    private final List<Map<String, Object>> rows;

    public GraphResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public <T> List<T> get(String alias, Class<T> type) {
        return rows.stream().map(row -> type.cast(row.get(alias))).collect(Collectors.toList());
    }

    public <T> T getOne(String alias, Class<T> type) {
        List<T> values = get(alias, type);
        return values.isEmpty() ? null : values.get(0);
    }
}
