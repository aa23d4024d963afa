/*
 * Creates, deletes, finds and counts typed edges between graph vertices that stand for persisted
 * entities. An entity's class is resolved through persistent-type metadata for the configured
 * schema into a vertex label, and its key columns are paired with its key values to form equality
 * properties. The class- and entity-keyed variants build a match statement and send it as a
 * GraphCommand through the graph executor. The label-keyed variants first look up both vertices in
 * the graph from the provider and return silently if either is absent; they then save an edge
 * directly or run a delete statement. All collaborators arrive through setters and must be set
 * before any relationship call.
 */
package com.pb.spectrum.platform.server.common.persistence.core.relationship;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.EdgeFactory;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.api.persistence.graph.VertexRef;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.api.persistence.graph.spi.Command;
import com.pb.spectrum.api.persistence.graph.spi.GraphExecutor;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersister;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.EntityPersisterFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.CompositeKeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.GraphQuery;
import com.pb.spectrum.platform.server.common.persistence.core.transaction.GraphCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the injected collaborators, so one instance can serve every call once
 * configured.
 */
public class RelationshipManagerImpl implements RelationshipManager {

    private static final Logger logger = LoggerFactory.getLogger(RelationshipManagerImpl.class);

    /**
     * Variable names used inside built statements; findRelated and countRelated bind the source to
     * FROM_RELATIONSHIP_ALIAS and reuse FROM_ALIAS for the target vertex they return.
     */
    private static final String FROM_ALIAS = "n0";
    private static final String TO_ALIAS = "n1";
    private static final String EDGE_ALIAS = "n2";
    private static final String FROM_RELATIONSHIP_ALIAS = "from";
    private static final String RELATIONSHIP_ALIAS = "relationship";
    
    /**
     * Passed to every persistentTypeFactory.create call, so metadata is resolved per schema; also
     * appears in debug logging.
     */
    private String schema;
    private VertexFactory vertexFactory;
    private EdgeFactory edgeFactory;
    private GraphStatementBuilder graphStatementBuilder;
    private PersistentTypeFactory persistentTypeFactory;
    /**
     * Runs the write commands built by the class- and entity-keyed relate and unrelate methods.
     */
    private GraphExecutor graphExecutor;
    /**
     * Supplies the graph for vertex lookups, direct edge saves and read queries, and is handed to
     * GraphQuery for result mapping.
     */
    private GraphProvider graphProvider;
    private EntityPersisterFactory entityPersisterFactory;
    
    public void setSchema(String schema) {
    	this.schema = schema;
    }
        
    public void setVertexFactory(VertexFactory vertexFactory) {
    	this.vertexFactory = vertexFactory;
    }
    
    public void setEdgeFactory(EdgeFactory edgeFactory) {
    	this.edgeFactory = edgeFactory;
    }
    
    public void setGraphStatementBuilder(GraphStatementBuilder graphStatementBuilder) {
    	this.graphStatementBuilder = graphStatementBuilder;
    }
    
    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
    	this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setGraphExecutor(GraphExecutor graphExecutor) {
    	this.graphExecutor = graphExecutor;
    }
    
    public void setGraphProvider(GraphProvider graphProvider) {
    	this.graphProvider = graphProvider;
    }
    
    public void setEntityPersisterFactory(EntityPersisterFactory entityPersisterFactory) {
        this.entityPersisterFactory = entityPersisterFactory;
    }
    
    /**
     * Relates two vertices identified by class and key: both endpoints are matched by label and
     * key properties, carried forward with a with step, and the edge is passed to the builder's
     * merge step between them.
     */
    @Override
    public void relate(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<?> toType, Serializable toKey, RelationshipProperty... properties) {
        // createVertex gives the label and key properties; the key properties are fetched again as
        // a list because the match criteria need them as an array.
        VertexRef fromVertex = createVertex(fromType, fromKey);        
        List<Property> fromProperties = getVertexKeyProperties(fromType, fromKey); 
        
        
        VertexRef toVertex = createVertex(toType, toKey);  
        List<Property> toProperties = getVertexKeyProperties(toType, toKey);
        
        // Each RelationshipProperty becomes an equality Property on the edge; with no varargs the
        // array is empty and the edge carries no properties.
        Edge edge  = edgeFactory.edge(type, fromVertex, toVertex, //
                Arrays.stream(properties).map(property -> Property.eq(property.getKey(), property.getValue())).toArray(Property[]::new));

        // The two endpoints are matched as separate criteria, not as a path, because no edge
        // between them exists yet.
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties
                    (fromProperties.toArray(new Property[0])), //
                Criteria.match(TO_ALIAS,   toVertex.getLabels().toArray(new String[0])).vertexProperties
                    (toProperties.toArray(new Property[0])))                  
                .with( //
                        Results.alias(FROM_ALIAS), //
                        Results.alias(TO_ALIAS)) //
                .merge(FROM_ALIAS, EDGE_ALIAS,TO_ALIAS,edge);                
                
        // Writes go through the executor as a command rather than through graph.save as in the
        // label-keyed variants.
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
        
    }

    /**
     * Resolves each entity's class and key value, then delegates to the class-and-key overload; an
     * entity whose type has no key field fails in getKeyPersistentField with a
     * PersistenceException.
     */
    @Override
    public void relate(Object fromEntity, String type, Object toEntity, RelationshipProperty... properties) {
        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }
        if (toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + schema);
        }
            
        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);
        
        Class<?> toType = toEntity.getClass();
        Serializable toKey = getKeyValue(toEntity);
        
        relate(fromType, fromKey, type, toType, toKey, properties);
    }
    
    /**
     * Label-keyed variant: each vertex is looked up by a single key property, and if either is
     * missing the call returns without an error or an edge; otherwise the edge is saved directly
     * on the graph.
     */
    @Override
    public void relate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if(fromVertex == null){
            return;
        }
        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if(toVertex == null){
            return;
        }
        
        Edge related = edgeFactory.edge(type, fromVertex, toVertex, //
                Arrays.stream(properties).map(property -> Property.eq(property.getKey(), property.getValue())).toArray(Property[]::new));
        graph.save(related);
    }
    
    /**
     * The source is found by label and key name, the target from the entity's metadata; the target
     * lookup goes through the KeyPersistentField overload so composite keys match on every
     * component.
     */
    @Override
    public void relate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Object toEntity, RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();
        //find from vertex
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if(fromVertex == null){
            return;
        }
        Class<?> toType = toEntity.getClass();
        Object toKey = getKeyValue(toEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);
        //find to vertex
        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField, toKey, graph);
        if(toVertex == null){
            return;
        }

        Edge related = edgeFactory.edge(type, fromVertex, toVertex, //
                Arrays.stream(properties).map(property -> Property.eq(property.getKey(), property.getValue())).toArray(Property[]::new));
        graph.save(related);
        
    }
    
    
    /**
     * Mirror of the previous overload: the source comes from entity metadata and the target from
     * the given label and key name.
     */
    @Override
    public void relate(Object fromEntity, String type, //
            String toLabel, String toKeyName, Object toKey, RelationshipProperty... properties) {
        Graph graph = graphProvider.getGraph();
        //find from vertex
        Class<?> fromType = fromEntity.getClass();
        Object fromKey = getKeyValue(fromEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);
        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField, fromKey, graph);
        if(fromVertex == null){
            return;
        }
        
        //find to vertex
        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if(toVertex == null){
            return;
        }

        Edge related = edgeFactory.edge(type, fromVertex, toVertex, //
                Arrays.stream(properties).map(property -> Property.eq(property.getKey(), property.getValue())).toArray(Property[]::new));
        graph.save(related);
        
    }
    
    /**
     * Matches the path from -[type]-> to using both endpoints' labels and key properties and
     * deletes the matched edge; only outgoing edges of the source are affected.
     */
    @Override
    public void unrelate(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<?> toType, Serializable toKey) {
        VertexRef fromVertex = createVertex(fromType, fromKey); 
        VertexRef toVertex = createVertex(toType, toKey);  
        List<Property> fromProperties = getVertexKeyProperties(fromType, fromKey); 
        List<Property> toProperties = getVertexKeyProperties(toType, toKey);

        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties(fromProperties.toArray(new Property[0])) //
                    .relatesTo(Direction.OUTGOING, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[0])).vertexProperties(toProperties.toArray(new Property[0])) //
                ) //
                .delete(false, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }

    /**
     * Both vertices are looked up first so the call can return quietly if either is absent, and so
     * the pattern can use the labels the stored vertices actually carry.
     */
    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Object toEntity) {
        Graph graph = graphProvider.getGraph();
        Class<?> toType = toEntity.getClass();
        Serializable toKey = getKeyValue(toEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(toType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String toLabel = GraphUtil.createLabel(persistentType);
        Vertex toVertex = getVertexByLabel(toLabel, keyPersistentField, toKey, graph);
        if(toVertex == null){
            return;
        }
        // The target is matched on all of its key properties, while the source is matched only on
        // the single key name given by the caller.
        List<Property> toProperties = getVertexKeyProperties(toEntity);
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if(fromVertex == null){
            return;
        }
        List<Property> fromProperties = new ArrayList<>();
        fromProperties.add(Property.eq(fromKeyName, fromKey));
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties(fromProperties.toArray(new Property[0])) //
                    .relatesTo(Direction.BOTH, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[0])).vertexProperties(toProperties.toArray(new Property[0])) //
                ) //
                .delete(true, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }
    
    /**
     * Removes edges of the given type in either direction between an entity and a vertex given by
     * label and key name.
     */
    @Override
    public void unrelate(Object fromEntity, String type, //
            String toLabel, String toKeyName, Object toKey) {
        Graph graph = graphProvider.getGraph();
        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);
        NodeEntityPersistentType persistentType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(persistentType);
        String fromLabel = GraphUtil.createLabel(persistentType);
        Vertex fromVertex = getVertexByLabel(fromLabel, keyPersistentField, fromKey, graph);
        if(fromVertex == null){
            return;
        }        
        // Built inline in the same way as getVertexKeyProperties: the i-th column name pairs with
        // the i-th key value.
        List<Property> fromProperties = new ArrayList<>();
        List<String> propertyNames = keyPersistentField.getColumnNames();
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        // propertyNames should be the same size as property values
        for(int i=0;i<keyPersistentField.getColumnNames().size();i++){
            fromProperties.add(Property.eq(propertyNames.get(i),propertyValues.get(i)));
        }        
        
        Vertex toVertex = getVertexByLabel(toLabel, toKeyName, toKey, graph);
        if(toVertex == null){
            return;
        }
        List<Property> toProperties = new ArrayList<>();
        toProperties.add(Property.eq(toKeyName, toKey));
        
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties(fromProperties.toArray(new Property[0])) //
                    .relatesTo(Direction.BOTH, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS, toVertex.getLabels().toArray(new String[0])).vertexProperties(toProperties.toArray(new Property[0])) //
                ) //
                .delete(true, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }
    
    
    /**
     * Validates both entities and delegates to the class-and-key overload, so only outgoing edges
     * from fromEntity are removed.
     */
    @Override
    public void unrelate(Object fromEntity, String type, //
            Object toEntity) {
        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }
        if (toEntity == null) {
            throw new IllegalArgumentException("toEntity cannot be null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Relating entities: from " + fromEntity + " to " + toEntity + " named " + type + " for schema " + schema);
        }
        
        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);
        
        Class<?> toType = toEntity.getClass();
        Serializable toKey = getKeyValue(toEntity);
        
        unrelate(fromType, fromKey, type, toType, toKey);
    }

    /**
     * Defaults to Direction.OUTGOING.
     */
    @Override
    public void unrelate(Object fromEntity, String type) {
        unrelate(fromEntity, type, Direction.OUTGOING);
    }

    /**
     * Defaults to Direction.OUTGOING.
     */
    @Override
    public void unrelate(Class<?> fromType, Serializable fromKey, //
    		String type) {
        unrelate(fromType, fromKey, type, Direction.OUTGOING);
    }
    
    /**
     * The source is matched on the properties that createVertex put on the VertexRef, which are
     * its key properties. The target vertex has no label or properties, so every edge of this type
     * in the given direction is deleted, whatever it leads to.
     */
    @Override
    public void unrelate(Class<?> fromType, Serializable fromKey, //
    		String type, Direction direction) {
        VertexRef fromVertex = createVertex(fromType, fromKey);        
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])) //
                    .vertexProperties(mapToProperties(fromVertex.getProperties())) //
                    .relatesTo(direction, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS) //
                ) //
                .delete(false, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
    }
    
    /**
     * Turns each map entry into an equality Property; the array order follows the map's key
     * iteration order.
     */
    private Property[] mapToProperties(Map<String, Object> propertyMap) {
		return propertyMap.keySet().stream().map(k -> Property.eq(k, propertyMap.get(k))).collect(Collectors.toList()).toArray(new Property[propertyMap.size()]);
	}

	/**
	 * Same deletion as the class-and-key overload with a direction, but the source criteria come
	 * straight from the entity's key properties and both arguments are null-checked first.
	 */
	@Override
    public void unrelate(Object entity, String type, Direction direction) {
        if (entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = entity.getClass();
        Serializable fromKey = getKeyValue(entity);        
        
        VertexRef fromVertex = createVertex(fromType, fromKey);        
        List<Property> properties = getVertexKeyProperties(entity);
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties(properties.toArray(new Property[0])) //
                    .relatesTo(direction, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS) //
                ) //
                .delete(false, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);

    }    
    
    /**
     * The lookup only confirms the source exists and supplies its labels; every edge of this type
     * touching the source in either direction is then deleted.
     */
    @Override
    public void unrelate(String fromLabel, String fromKeyName, Object fromKey, //
            String type) {
        Graph graph = graphProvider.getGraph();
        //find from vertex
        Vertex fromVertex = getVertexByLabel(fromLabel, fromKeyName, fromKey, graph);
        if(fromVertex == null){
            return;
        }
        
        List<Property> fromProperties = new ArrayList<>();
        
        fromProperties.add(Property.eq(fromKeyName, fromKey));
                   
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_ALIAS, fromVertex.getLabels().toArray(new String[0])).vertexProperties(fromProperties.toArray(new Property[0])) //
                    .relatesTo(Direction.BOTH, EDGE_ALIAS, type) //
                    .vertex(TO_ALIAS) //
                ) //
                .delete(true, Results.alias(EDGE_ALIAS));
                
        Command command = new GraphCommand(graphStatement);
        graphExecutor.execute(command);
        
    }
    
    /**
     * Null-checks, resolves the entity's class and key, and falls through to the
     * outgoing-direction overload.
     */
    @Override
    public <T> ResultSet<T> findRelated(Object fromEntity, String type, Class<T> toType) {
        if (fromEntity == null) {
            throw new IllegalArgumentException("fromEntity cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        Class<?> fromType = fromEntity.getClass();
        Serializable fromKey = getKeyValue(fromEntity);
        return findRelated(fromType, fromKey, type, toType);
    }
    
   
    
    @Override
    public <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<T> toType) {
        return findRelated(fromType, fromKey, type, toType, Direction.OUTGOING);
    }
    
    /**
     * Both classes must map to node entity types, or a PersistenceException is thrown. The
     * statement returns the target vertices under FROM_ALIAS, and the EntityPersister built for
     * the target type maps each one to a T inside GraphQuery.
     */
    @Override
    public <T> ResultSet<T> findRelated(Class<?> fromType, Serializable fromKey, //
            String type, //
            Class<T> toType, //
            Direction direction) {
        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(fromType);
        String fromLabel = GraphUtil.createLabel(fromEntityType);
        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        String toLabel = GraphUtil.createLabel(toEntityType);
        
        List<Property> properties = getVertexKeyProperties(fromType, fromKey);        
        GraphStatement graphStatement = graphStatementBuilder.match( //
            Criteria.match(FROM_RELATIONSHIP_ALIAS, fromLabel).vertexProperties(properties.toArray(new Property[0])) //
                .relatesTo(direction, RELATIONSHIP_ALIAS, type) //
                .vertex(FROM_ALIAS, toLabel)) //
            .returnValue(Results.alias(FROM_ALIAS));
        
        EntityPersister entityPersister = entityPersisterFactory.create(toEntityType);
         
        Query<T> graphQuery = new GraphQuery<T>(graphStatement, entityPersister, graphProvider);
           
        return graphQuery.execute();
    }
        
    /**
     * Like the class-keyed finder, but the source is matched by a raw label and a single key
     * property, with no metadata lookup for it.
     */
    @Override
    public <T> ResultSet<T> findRelated(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            Class<T> toType, Direction direction) {
        Property keyProperty = Property.eq(fromKeyName, fromKey);
        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        String toLabel = GraphUtil.createLabel(toEntityType);
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_RELATIONSHIP_ALIAS, fromLabel).vertexProperties(keyProperty) //
                    .relatesTo(direction, RELATIONSHIP_ALIAS, type) //
                    .vertex(FROM_ALIAS, toLabel)) //
                .returnValue(Results.alias(FROM_ALIAS));

        EntityPersister entityPersister = entityPersisterFactory.create(toEntityType);
        Query<T> graphQuery = new GraphQuery<T>(graphStatement, entityPersister, graphProvider);
        return graphQuery.execute();
    }

    /**
     * Runs the query directly on the graph and returns the toKeyName property of each target
     * vertex as a string, rather than mapping to entities.
     */
    @Override
    public List<String> findRelatedIds(String fromLabel, String fromKeyName, Object fromKey, //
            String type, //
            String toLabel, String toKeyName, Direction direction) {
        Property keyProperty = Property.eq(fromKeyName, fromKey);
        GraphStatement graphStatement = graphStatementBuilder.match( //
                Criteria.match(FROM_RELATIONSHIP_ALIAS, fromLabel).vertexProperties(keyProperty) //
                    .relatesTo(direction, RELATIONSHIP_ALIAS, type) //
                    .vertex(FROM_ALIAS, toLabel)) //
                .returnValue(Results.alias(FROM_ALIAS));

        Graph graph = graphProvider.getGraph();
        GraphResult results = graph.query(graphStatement);
     
        List<Vertex> toVertexes = results.get(FROM_ALIAS, Vertex.class);
        List<String> relatedIds = new ArrayList<>();
        for(Vertex toVertex : toVertexes){
            Map<String, Object> properties = toVertex.getProperties();
            // Vertices without the toKeyName property are skipped, so the list can be shorter than
            // the number of matches; with no matches it is empty.
            Object relatedId = properties.get(toKeyName);
            if(null != relatedId){
                relatedIds.add(String.valueOf(relatedId));
            }
        }

        return relatedIds;
    }
        
    /**
     * Counts target-type vertices linked to the source by edges of the type in either direction;
     * the count is returned under the alias "count" and read back as a Long.
     */
    @Override
    public long countRelated(Class<?> objType, String key, String type, Class<?> toType){
        NodeEntityPersistentType fromEntityType = getNodeEntityPersistentType(objType);
        String fromLabel = GraphUtil.createLabel(fromEntityType);
        NodeEntityPersistentType toEntityType = getNodeEntityPersistentType(toType);
        String toLabel = GraphUtil.createLabel(toEntityType);
        
        List<Property> properties = getVertexKeyProperties(objType, key);
        GraphStatement graphStatement = graphStatementBuilder.match(//
            Criteria.match(FROM_RELATIONSHIP_ALIAS, fromLabel).vertexProperties(properties.toArray(new Property[0])) //
                .relatesTo(Direction.BOTH, RELATIONSHIP_ALIAS, type) //
                .vertex(FROM_ALIAS, toLabel)) //
            .returnValue(Results.count().as("count"));

        Graph graph = graphProvider.getGraph();
        GraphResult graphResult = graph.query(graphStatement);
        return graphResult.getOne("count", Long.class);
    }
    
    /**
     * The target label is used exactly as given rather than derived from a class, so any labelled
     * vertex can be counted.
     */
    @Override
    public long countRelated(Object entity, String type, String label){
        NodeEntityPersistentType entityType = getNodeEntityPersistentType(entity.getClass());
        String entityLabel = GraphUtil.createLabel(entityType);
        List<Property> properties = getVertexKeyProperties(entity);
        
        GraphStatement graphStatement = graphStatementBuilder.match(//
            Criteria.match(FROM_RELATIONSHIP_ALIAS, entityLabel).vertexProperties(properties.toArray(new Property[0])) //
                .relatesTo(Direction.BOTH, RELATIONSHIP_ALIAS, type) //
                .vertex(FROM_ALIAS, label)) //
            .returnValue(Results.count().as("count"));

        Graph graph = graphProvider.getGraph();
        GraphResult graphResult = graph.query(graphStatement);
        return graphResult.getOne("count", Long.class);
    }
    
    /**
     * Builds a label-only vertex reference and adds each key property to it; for a key with
     * columns id and region and values 7 and "EU", the reference gets id=7 and region="EU".
     */
    private VertexRef createVertex(Class<?> type, Serializable key) {
        VertexRef fromVertex = vertexFactory.ref(getLabel(type));
        getVertexKeyProperties(type, key).forEach(vertexKeyProperty -> fromVertex.properties(vertexKeyProperty));
        return fromVertex;
    }
            
    private String getLabel(Class<?> forType) {
        NodeEntityPersistentType fromPersistentType = getNodeEntityPersistentType(forType);
        return  GraphUtil.createLabel(fromPersistentType);
    }
    
    /**
     * A type with no key field cannot be matched as a vertex, so every relationship path that
     * needs a key fails here.
     */
    private KeyPersistentField getKeyPersistentField(NodeEntityPersistentType fromPersistentType) {
        KeyPersistentField keyPersistentField = fromPersistentType.getKeyPersistentField();
        if (keyPersistentField == null) {
            throw new PersistenceException("Both entities must have @Id field when creating relationships: " + fromPersistentType.getClassName());
        }
        return keyPersistentField;
    }

    /**
     * Reads the key value from the instance through its key field; a null instance throws
     * NullPointerException at getClass.
     */
    private Serializable getKeyValue(Object instance) {
        NodeEntityPersistentType nodeEntityPersistentType = getNodeEntityPersistentType(instance.getClass());
        KeyPersistentField keyPersistentField = getKeyPersistentField(nodeEntityPersistentType);
        return keyPersistentField.get(instance);
    }

    /**
     * A null result also fails the instanceof check, so unknown classes and non-node types both
     * end in the same PersistenceException.
     */
    private NodeEntityPersistentType getNodeEntityPersistentType(Class<?> type) {
        PersistentType persistentType = persistentTypeFactory.create(schema, type);
        if (!(persistentType instanceof NodeEntityPersistentType)) {
            throw new PersistenceException("Unable to find persistent type: " + type);
        }
        return (NodeEntityPersistentType) persistentType;
    }
    
    private List<Property> getVertexKeyProperties(Object entity) {
        return getVertexKeyProperties(entity.getClass(), getKeyValue(entity));
    }

    /**
     * Pairs column names with key values by index; for columns [code, version] and values [A1, 3]
     * the result is eq(code, A1) and eq(version, 3), in column order.
     */
    private List<Property> getVertexKeyProperties(Class<?> fromType, Serializable fromKey) {
        NodeEntityPersistentType entityType = getNodeEntityPersistentType(fromType);
        KeyPersistentField keyPersistentField = getKeyPersistentField(entityType);
        //get list of column names of key field as defined in class
        List<String> propertyNames = keyPersistentField.getColumnNames();
        //get values of keyfield
        List<Serializable> propertyValues = keyPersistentField.getKeyValues(fromKey);
        //construct a list of properties defined as Property.eq(propertyNames.get(i),propertyValues.get(i))
        List<Property> keyProperties = new ArrayList<>();
        for(int i=0;i<keyPersistentField.getColumnNames().size();i++){
            keyProperties.add(Property.eq(propertyNames.get(i),propertyValues.get(i)));
        }
        return keyProperties;
    }
    
    /**
     * Builds the lookup condition: a simple key gives one equality on label.column, while a
     * composite key gives one equality per component field combined with AND.
     */
    private Vertex getVertexByLabel(String label, KeyPersistentField key, Object keyValue, Graph graph) {
        Operator operator;
        //construct eq(label.columnName,parameterValue)
        if (!key.isComposite()) {
             operator = Operators.eq( //
                    Operands.field(label, key.getColumnName()), //
                    Operands.value(keyValue));
        } else { //multiple properties in key field
            // For composite keys keyValue must be an object that holds the component fields, since
            // each field is read reflectively from it.
            List<PersistentField> fields = ((CompositeKeyPersistentField) key).getPersistentFields();
            List<Operator> operators = new ArrayList<>();
            //loop construct eq(label.columnName, value(keyValue.field))
            for (PersistentField field : fields) {
                try {
                    operators.add(Operators.eq( //
                               Operands.field(label, field.getColumnName()), //
                               Operands.value(field.getField().get(keyValue))));
                } catch (IllegalAccessException e) {
                    // An inaccessible component field is wrapped so callers only see
                    // PersistenceException.
                    throw new PersistenceException(e);
                }
            }
            operator = Operators.and(operators.toArray(new Operator[0]));
        }
        return getVertex(label, operator, graph);
    }
    
    /**
     * Single-property lookup used by the label-keyed variants, matching label.key to the given
     * value.
     */
    private Vertex getVertexByLabel(String label, String key, Object keyValue, Graph graph) {
        //construct eq(label.key,parameterValue)
        Operator operator = Operators.eq( //
                Operands.field(label, key), //
                Operands.value(keyValue));
        return getVertex(label, operator, graph);
    }
    
    /**
     * The label doubles as the match alias, so the returned vertices are read back under the label
     * itself.
     */
    private Vertex  getVertex(String label, Operator operator, Graph graph) {
        //construct condition
        Match selectFrom = graphStatementBuilder.match(
                // find the vertex matching label
                Criteria.match(label, label))
                    .where(operator);
        //return parameter labeled as alias
        selectFrom.returnValue(
                // return the vertex matching the find vertex
                Results.alias(label));
        GraphResult graphResult = graph.query(selectFrom);
        List<Vertex> arrayResultFrom = graphResult.get(label, Vertex.class);
        // No match gives null, which every caller treats as a reason to return without changes;
        // with several matches only the first is used.
        if(arrayResultFrom.size() == 0){
            return null;
        }else{
            //there should only by one match
            return arrayResultFrom.get(0);
        }
    }   
}
