/*
 * Parses a JSON object of aggregation definitions into an array of Aggregate entries, each pairing
 * an output field name with an operator code and a path string. The constructor parses the text
 * once and keeps the resulting object together with the database, store and index it was given.
 * getAggregates rebuilds the array from that object on every call, and toJson serializes the same
 * object back to text. Each member value must be an object with exactly one key, one of $count,
 * $sum, $avg, $min or $max, holding a string; any other shape throws JsonException.
 */
package com.pelmerio.jsonstore.sql.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.meta._Index;
import com.pelmerio.jsonstore.meta._Store;

import java.util.Map;

/**
 * SQL Aggregator management.
 * <p>
 * This class is parsing a JSON definition of aggregators.
 * </p> 
 */
public class SqlAggregator {

    /**
     * Operator codes stored in Aggregate.op; each one matches one of the $-keys that
     * createAggregate accepts.
     */
    public final static int OP_COUNT = 0;
    public final static int OP_SUM   = 1;
    public final static int OP_AVG   = 2;
    public final static int OP_MIN   = 3;
    public final static int OP_MAX   = 4;

    /**
     * Result of parsing one definition entry; its constructor is private, so instances are only
     * made by createAggregate and cannot be changed afterwards.
     */
    public static class Aggregate {
        private String fieldName;
        private int op;
        private String path;
        private Aggregate(String fieldName, int op, String path) {
            this.fieldName = fieldName;
            this.op = op;
            this.path = path;
        }
        public String getFieldName() {
            return fieldName;
        }
        public int getOp() {
            return op;
        }
        public String getPath() {
            return path;
        }
    }
    
    private JsonObject aggregator;
    private Database database;
    private _Store store;
    private _Index index;
    
    public SqlAggregator(String agg, Database database, _Store store, _Index index) throws JsonException {
        // The text must parse to a JSON object; any other JSON value makes this cast throw
        // ClassCastException rather than JsonException.
        this.aggregator = (JsonObject)JsonJavaFactory.instance.fromJson(agg);
        this.database = database;
        this.store = store;
        this.index = index;
    }

    public JsonObject getAggregator() {
        return aggregator;
    }
    
    /**
     * Nothing is cached: each call walks the parsed object again and returns a new array.
     */
    public Aggregate[] getAggregates() throws JsonException {
        return generateAggregates();
    }
    
    public Database getDatabase() {
        return database;
    }
    
    public _Store getStore() {
        return store;
    }

    public _Index getIndex() {
        return index;
    }

    protected Aggregate[] generateAggregates() throws JsonException {
        // The array is sized to the member count and every member either fills one slot or makes
        // the method throw, so no slot is left null; the order follows the object's entry-set
        // iteration.
        Aggregate[] aggregates = new Aggregate[aggregator.size()];
        int cpt=0;
        for(Map.Entry<String,Object> e : aggregator.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            // For example {"total":5} fails here because 5 is not an object.
            if(!(value instanceof JsonObject)) {
                throw new JsonException(null, "Unable to parse aggregation operator {0}, {1}",name,value);
            }
            Aggregate aggregate = createAggregate(name, (JsonObject)value);
            aggregates[cpt++] = aggregate;
        }
        return aggregates;
    }
    protected Aggregate createAggregate(String name, JsonObject op) throws JsonException {
        
        // Exactly one key is required, so {"$sum":"a","$avg":"b"} has size 2 and reaches the
        // exception. Keys are tried in the order count, sum, avg, min, max, and a non-string value
        // such as {"$sum":3} matches none of them and also throws. {"n":{"$count":"id"}} yields an
        // Aggregate with name "n", OP_COUNT and path "id".
        if(op.size()==1){
            
            Object count = op.get("$count");
            if(count instanceof String) {
                Aggregate aggregate = new Aggregate(name, OP_COUNT, (String)count);
                return aggregate;
            }
            
            Object sum = op.get("$sum");
            if(sum instanceof String) {
                Aggregate aggregate = new Aggregate(name, OP_SUM, (String)sum);
                return aggregate;
            }

            Object avg = op.get("$avg");
            if(avg instanceof String) {
                Aggregate aggregate = new Aggregate(name, OP_AVG, (String)avg);
                return aggregate;
            }

            Object min = op.get("$min");
            if(min instanceof String) {
                Aggregate aggregate = new Aggregate(name, OP_MIN, (String)min);
                return aggregate;
            }
            
            Object max = op.get("$max");
            if(max instanceof String) {
                Aggregate aggregate = new Aggregate(name, OP_MAX, (String)max);
                return aggregate;
            }
        }
        throw new JsonException(null, "Invalid aggregator operation {0}",op);
    }
    


    public String toJson() throws JsonException {
        return JsonJavaFactory.instance.toJson(aggregator);
    }
}
