/*
 * Makes a VertexRef with a single label and no properties yet.
 */
package com.pb.spectrum.api.persistence.graph;

import java.util.Collections;
import java.util.List;

public class VertexFactory {

    public VertexRef ref(String label) {
        return new VertexRef(List.of(label), Collections.emptyMap());
    }
}
