/*
 * A query whose results are produced each time execute is called.
 */
package com.pb.spectrum.api.persistence;

public interface Query<T> {

    ResultSet<T> execute();
}
