/*
 * Integration tests for RelationshipManagerImpl against an embedded Neo4j database that the whole
 * class shares. The database and manager are built once. Before each test every vertex is deleted
 * and the three people and Paris are recreated, so each test starts without edges. Tests create
 * edges through the manager, then check them with the manager's own find and count methods or with
 * raw Cypher edge counts that do not depend on the manager.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.persistence.core.relationship.RelationshipManagerExample.City;
import com.pb.spectrum.platform.server.common.persistence.core.relationship.RelationshipManagerExample.Person;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

public class RelationshipManagerImplTest {

    /**
     * As a class rule, one temporary folder holds the database for all tests and is removed after
     * the class.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static so the database and wired manager are built once in start and shared by every test;
     * edges never carry over between tests because createVertices clears them.
     */
    private static DatabaseManagementService service;
    private static GraphDatabaseService database;
    private static RelationshipManagerImpl manager;

    /**
     * Key-only instances: age stays 0, so they only address vertices, while loaded results carry
     * the stored age.
     */
    private final Person alice = person("Alice");
    private final Person bob = person("Bob");
    private final Person carol = person("Carol");

    public static class AccountKey implements Serializable {
        String bank;
        long number;
    }

    @NodeEntity
    public static class Account {
        @Id
        AccountKey key;
        String owner;
    }

    @NodeEntity
    public static class NoKey {
        String name;
    }

    @BeforeClass
    public static void start() throws Exception {
        service = new DatabaseManagementServiceBuilder(folder.newFolder().toPath()).build();
        database = service.database("neo4j");
        manager = RelationshipManagerExample.wire(database);
    }

    @AfterClass
    public static void stop() {
        service.shutdown();
    }

    @Before
    public void createVertices() {
        // DETACH DELETE removes edges along with the vertices, so no edge survives from an earlier
        // test.
        database.executeTransactionally("MATCH (n) DETACH DELETE n");
        // age is the name's length, so loaded people read Alice 5, Bob 3 and Carol 5 in the
        // assertions.
        database.executeTransactionally("UNWIND $names AS name CREATE (:Person {name: name, age: size(name)})",
                Map.of("names", List.of("Alice", "Bob", "Carol")));
        database.executeTransactionally("CREATE (:City {name: $city})", Map.of("city", "Paris"));
    }

    private static Person person(String name) {
        Person person = new Person();
        person.name = name;
        return person;
    }

    /**
     * Counts edges of the type straight from the database, independent of the manager; count(r)
     * comes back as a Long.
     */
    private static long edges(String type) {
        return database.executeTransactionally("MATCH ()-[r]->() WHERE type(r) = $type RETURN count(r) AS c",
                Map.of("type", type), result -> (Long) result.next().get("c"));
    }

    /**
     * Sorted so the assertions do not depend on the order in which the query returns vertices.
     */
    private static List<String> names(Iterable<Person> people) {
        List<String> names = new ArrayList<>();
        people.forEach(person -> names.add(person.name + " " + person.age));
        Collections.sort(names);
        return names;
    }

    @Test
    public void relatesEntitiesAndClassKeysOnceWithTheirProperty() {
        manager.relate(alice, "KNOWS", bob, new RelationshipProperty("since", 2020));
        // Relating the same pair again adds no second edge, leaving two KNOWS edges in all:
        // Alice→Bob and Bob→Carol.
        manager.relate(alice, "KNOWS", bob, new RelationshipProperty("since", 2020));
        manager.relate(Person.class, "Bob", "KNOWS", Person.class, "Carol");
        assertEquals(2, edges("KNOWS"));
        Object since = database.executeTransactionally("MATCH (:Person {name: $from})-[r:KNOWS]->(:Person {name: $to}) RETURN r.since AS since",
                Map.of("from", "Alice", "to", "Bob"), result -> result.next().get("since"));
        // The property passed to relate is stored on the edge.
        assertEquals(2020, since);
    }

    @Test
    public void relatesByLabelAndKeyOnlyWhenBothVerticesExist() {
        City paris = new City();
        paris.name = "Paris";
        manager.relate("Person", "name", "Alice", "LIVES_IN", "City", "name", "Paris");
        manager.relate("Person", "name", (Object) "Bob", "LIVES_IN", paris);
        manager.relate(carol, "LIVES_IN", "City", "name", "Paris");
        // Each of the next four calls names a missing vertex (Nobody or Rome) and adds no edge
        // without throwing, leaving only the three Paris edges.
        manager.relate("Person", "name", "Nobody", "LIVES_IN", "City", "name", "Paris");
        manager.relate("Person", "name", (Object) "Alice", "LIVES_IN", person("Nobody"));
        manager.relate(person("Nobody"), "LIVES_IN", "City", "name", "Paris");
        manager.relate(alice, "LIVES_IN", "City", "name", "Rome");
        assertEquals(3, edges("LIVES_IN"));
    }

    @Test
    public void unrelatesTwoVerticesOutgoingByClassAndBothWaysByLabel() {
        // Four edges in all: Alice↔Bob and Alice↔Carol.
        for (Person other : List.of(bob, carol)) {
            manager.relate(alice, "KNOWS", other);
            manager.relate(other, "KNOWS", alice);
        }
        // The class overload removes only the outgoing Alice→Bob edge, so Bob still reaches Alice
        // and three edges remain.
        manager.unrelate(Person.class, "Alice", "KNOWS", Person.class, "Bob");
        assertEquals(List.of("Alice 5"), names(manager.findRelated(bob, "KNOWS", Person.class)));
        assertEquals(3, edges("KNOWS"));
        manager.unrelate("Person", "name", (Object) "Bob", "KNOWS", alice);
        assertEquals(2, edges("KNOWS"));
        // This overload removes both Alice→Carol and Carol→Alice, taking the count from 2 to 0.
        manager.unrelate(alice, "KNOWS", "Person", "name", "Carol");
        assertEquals(0, edges("KNOWS"));
    }

    @Test
    public void unrelatesEveryEdgeOfATypeByDirectionAndByLabel() {
        manager.relate(alice, "KNOWS", bob);
        manager.relate(carol, "KNOWS", alice);
        manager.relate(alice, "LIVES_IN", "City", "name", "Paris");
        // Without a direction, the entity overload removes only Alice's outgoing KNOWS edges, so
        // Carol→Alice survives.
        manager.unrelate(alice, "KNOWS");
        assertEquals(List.of("Carol 5"), names(manager.findRelated(Person.class, "Alice", "KNOWS", Person.class, Direction.BOTH)));
        manager.unrelate(Person.class, "Alice", "KNOWS", Direction.INCOMING);
        assertEquals(0, edges("KNOWS"));
        manager.relate(alice, "KNOWS", bob);
        manager.relate(carol, "KNOWS", alice);
        // The label overload removes KNOWS edges in both directions but leaves the LIVES_IN edge
        // alone.
        manager.unrelate("Person", "name", "Alice", "KNOWS");
        assertEquals(0, edges("KNOWS"));
        assertEquals(1, edges("LIVES_IN"));
    }

    @Test
    public void findsRelatedEntitiesByDirection() {
        manager.relate(alice, "KNOWS", bob);
        manager.relate(carol, "KNOWS", alice);
        // The default direction is outgoing: Alice→Bob is found and Carol→Alice is not.
        assertEquals(List.of("Bob 3"), names(manager.findRelated(alice, "KNOWS", Person.class)));
        assertEquals(List.of("Carol 5"), names(manager.findRelated(Person.class, "Alice", "KNOWS", Person.class, Direction.INCOMING)));
        assertEquals(List.of("Bob 3", "Carol 5"), names(manager.findRelated("Person", "name", "Alice", "KNOWS", Person.class, Direction.BOTH)));
    }

    @Test
    public void findsRelatedIdsSkippingVerticesWithoutTheKey() {
        manager.relate(alice, "LIVES_IN", "City", "name", "Paris");
        manager.relate(bob, "LIVES_IN", "City", "name", "Paris");
        List<String> ids = manager.findRelatedIds("City", "name", "Paris", "LIVES_IN", "Person", "name", Direction.INCOMING);
        Collections.sort(ids);
        assertEquals(List.of("Alice", "Bob"), ids);
        // No Person has a nickname property, so asking for that key yields an empty list rather
        // than an error.
        assertEquals(List.of(), manager.findRelatedIds("City", "name", "Paris", "LIVES_IN", "Person", "nickname", Direction.INCOMING));
    }

    @Test
    public void countsRelatedInBothDirections() {
        manager.relate(alice, "KNOWS", bob);
        manager.relate(carol, "KNOWS", alice);
        // Both overloads count in both directions: Bob through Alice→Bob and Carol through
        // Carol→Alice.
        assertEquals(2, manager.countRelated(alice, "KNOWS", "Person"));
        assertEquals(2, manager.countRelated(Person.class, "Alice", "KNOWS", Person.class));
    }

    @Test
    public void relatesAndFindsByCompositeKey() {
        // Two Account vertices, numbered 1 and 2 in bank B, both owned by Alice.
        database.executeTransactionally("UNWIND $numbers AS number CREATE (:Account {bank: $bank, number: number, owner: $owner})",
                Map.of("numbers", List.of(1, 2), "bank", "B", "owner", "Alice"));
        Account first = new Account();
        first.key = new AccountKey();
        first.key.bank = "B";
        first.key.number = 1;
        // Both vertices are addressed by the whole composite key, so account B/1 pays account B/2.
        manager.relate(Account.class, first.key, "PAYS", Account.class, second(first.key));
        manager.relate("Person", "name", (Object) "Alice", "OWNS", first);
        List<String> paid = new ArrayList<>();
        for (Account account : manager.findRelated(first, "PAYS", Account.class)) {
            // The found account is loaded with its key fields and owner from the vertex, giving
            // B2Alice.
            paid.add(account.key.bank + account.key.number + account.owner);
        }
        assertEquals(List.of("B2Alice"), paid);
        assertEquals(1, edges("OWNS"));
    }

    /**
     * Builds the key of the next account in the same bank, for example B/1 becomes B/2.
     */
    private static AccountKey second(AccountKey key) {
        AccountKey second = new AccountKey();
        second.bank = key.bank;
        second.number = key.number + 1;
        return second;
    }

    @Test
    public void rejectsNullEntitiesAndClassesThatAreNoKeyedNodeEntities() {
        assertThrows(IllegalArgumentException.class, () -> manager.relate(null, "KNOWS", alice));
        assertThrows(IllegalArgumentException.class, () -> manager.unrelate(alice, "KNOWS", (Object) null));
        // A String is not a persistent type, so this fails with a PersistenceException rather than
        // an IllegalArgumentException.
        PersistenceException notEntity = assertThrows(PersistenceException.class, () -> manager.relate(alice, "KNOWS", "text"));
        assertTrue(notEntity.getMessage().startsWith("Unable to find persistent type"));
        // NoKey is a node entity but has no @Id field.
        PersistenceException noKey = assertThrows(PersistenceException.class, () -> manager.relate(alice, "KNOWS", new NoKey()));
        assertTrue(noKey.getMessage().contains("must have @Id field"));
    }
}
