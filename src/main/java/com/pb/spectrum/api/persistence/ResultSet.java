/*
 * Query results, which callers read only by iterating over them.
 */
package com.pb.spectrum.api.persistence;

public interface ResultSet<T> extends Iterable<T> {
}
