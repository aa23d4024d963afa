package com.pb.spectrum.api.persistence.graph.query;

/**
 * One item of a WITH, DELETE or RETURN clause.
 */
public class Result {

    private final String text;

    Result(String text) {
        this.text = text;
    }

    public Result as(String name) {
        return new Result(text + " AS " + name);
    }

    @Override
    public String toString() {
        return text;
    }
}
