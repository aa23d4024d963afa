/*
 * Makes clause items: a bare alias, or count(*) to count rows.
 */
package com.pb.spectrum.api.persistence.graph.query;

public class Results {

    public static Result alias(String alias) {
        return new Result(alias);
    }

    public static Result count() {
        return new Result("count(*)");
    }
}
