/*
 * Takes commands to run; which graph each one gets depends on the implementation.
 */
package com.pb.spectrum.api.persistence.graph.spi;

public interface GraphExecutor {

    void execute(Command command);
}
