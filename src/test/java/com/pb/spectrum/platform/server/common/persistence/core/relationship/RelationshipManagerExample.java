/*
 * Runs a standalone walk-through of relationship management on a throwaway embedded Neo4j
 * database. main seeds two people and a city with raw Cypher and wires a manager through wire. It
 * then relates the existing vertices by entity, by label and key, and by class and key, and prints
 * what the finders and counters return. Finally it removes one edge and shuts the database down.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.graph.Neo4jGraphProvider;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersisterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.GraphExecutorImpl;

import java.nio.file.Files;
import java.util.Map;

import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

/**
 * The caller's part: starts an embedded database, wires RelationshipManagerImpl and relates,
 * finds, counts and unrelates people and the city they live in.
 */
public class RelationshipManagerExample {

    @NodeEntity
    public static class Person {
        @Id
        String name;
        int age;

        @Override
        public String toString() {
            return name + " (" + age + ")";
        }
    }

    @NodeEntity
    public static class City {
        @Id
        String name;
    }

    /**
     * The same Neo4jGraphProvider is given to both the executor and the manager, so both reach one
     * database; the test class reuses this wiring.
     */
    static RelationshipManagerImpl wire(GraphDatabaseService database) {
        Neo4jGraphProvider graphProvider = new Neo4jGraphProvider();
        graphProvider.setGraphDatabaseService(database);
        GraphExecutorImpl graphExecutor = new GraphExecutorImpl();
        graphExecutor.setGraphProvider(graphProvider);
        RelationshipManagerImpl relationshipManager = new RelationshipManagerImpl();
        relationshipManager.setSchema("example");
        relationshipManager.setVertexFactory(new VertexFactory());
        relationshipManager.setEdgeFactory(new EdgeFactory());
        relationshipManager.setGraphStatementBuilder(new GraphStatementBuilder());
        relationshipManager.setPersistentTypeFactory(new PersistentTypeFactory());
        relationshipManager.setGraphExecutor(graphExecutor);
        relationshipManager.setGraphProvider(graphProvider);
        relationshipManager.setEntityPersisterFactory(new EntityPersisterFactory());
        return relationshipManager;
    }

    public static void main(String[] args) throws Exception {
        // A fresh temporary directory on each run means the store starts empty; "neo4j" is the
        // embedded service's default database name.
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(Files.createTempDirectory("graph")).build();
        try {
            GraphDatabaseService database = service.database("neo4j");
            // The vertices are created up front because relate only links vertices that already
            // exist; when one is missing it adds no edge, as the tests show.
            database.executeTransactionally("CREATE (:Person {name: $alice, age: $aliceAge}), (:Person {name: $bob, age: $bobAge}),"
                    + " (:City {name: $city})", Map.of("alice", "Alice", "aliceAge", 34, "bob", "Bob", "bobAge", 29, "city", "Paris"));
            RelationshipManagerImpl relationshipManager = wire(database);
            Person alice = new Person();
            alice.name = "Alice";
            Person bob = new Person();
            bob.name = "Bob";

            // Alice and Bob are located by their name keys, and the new edge carries since = 2020.
            relationshipManager.relate(alice, "KNOWS", bob, new RelationshipProperty("since", 2020));
            // Label, key property and value form: links Bob's vertex to the City whose name is
            // Paris.
            relationshipManager.relate("Person", "name", "Bob", "LIVES_IN", "City", "name", "Paris");
            relationshipManager.relate(Person.class, "Alice", "LIVES_IN", City.class, "Paris");

            for (Person person : relationshipManager.findRelated(alice, "KNOWS", Person.class)) {
                System.out.println("Alice knows: " + person);
            }
            // INCOMING follows LIVES_IN edges that end at Paris, so this prints Alice (34) and Bob
            // (29), in whatever order the query returns them.
            for (Person person : relationshipManager.findRelated("City", "name", "Paris", "LIVES_IN", Person.class, Direction.INCOMING)) {
                System.out.println("Lives in Paris: " + person);
            }
            // Returns the name values of the City vertices that Bob points to, so this prints
            // [Paris].
            System.out.println("Bob lives in: " + relationshipManager.findRelatedIds("Person", "name", "Bob", "LIVES_IN", "City", "name", Direction.OUTGOING));
            // Counting covers both directions; only Alice→Bob exists, so this prints 1.
            System.out.println("People Alice knows: " + relationshipManager.countRelated(alice, "KNOWS", "Person"));
            relationshipManager.unrelate(alice, "KNOWS", bob);
            // With the only KNOWS edge gone, the class-based count prints 0.
            System.out.println("People Alice knows after unrelate: " + relationshipManager.countRelated(Person.class, "Alice", "KNOWS", Person.class));
        } finally {
            // Shutting down in finally closes the store even if a call above throws.
            service.shutdown();
        }
    }
}
