/*
 * Keeps one shared field-type table per lower-cased table name and uses it to turn raw values into
 * the Java type recorded for each field. getInstance hands out the shared instance for a name and
 * creates it on first request. Callers record types with setMetadata, and getValue later looks up
 * a field's type through getMetadata and converts the value. A field with no recorded type, or one
 * recorded as TYPE_NONE, has its value returned unchanged.
 */
package com.mongodb.jdbc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoMetadataPrepared {

    private static final Logger Log = LoggerFactory.getLogger(MongoMetadataPrepared.class);

    /**
     * Registry of shared instances keyed by lower-cased table name and guarded by rwlock; entries
     * are never removed.
     */
    private static Map<String, MongoMetadataPrepared> preparedMap = new HashMap<String, MongoMetadataPrepared>();

    private static ReadWriteLock rwlock = new ReentrantReadWriteLock();

    private final String tableName;

    /**
     * Maps field name to its recorded type; a later setMetadata call for the same name replaces
     * the earlier type.
     */
    private final Map<String, Type> fieldMap = new HashMap<String, Type>();

    public enum Type {
        TYPE_NONE,
        TYPE_BOOL,
        TYPE_INT,
        TYPE_LONG,
        TYPE_DOUBLE,
        TYPE_STRING,
    }

    /**
     * Looks up under the read lock first, so readers of an existing entry don't block each other,
     * and takes the write lock only on a miss. Because the name is lower-cased, "Orders" and
     * "ORDERS" share one instance.
     */
    public static MongoMetadataPrepared getInstance(String tableName) {
        tableName = tableName.toLowerCase();
        MongoMetadataPrepared prepared = null;
        rwlock.readLock().lock();
        try {
            prepared = preparedMap.get(tableName);
        } catch (Exception e) {
            prepared = null;
        } finally {
            rwlock.readLock().unlock();
        }
        if (prepared != null) {
            return prepared;
        }
        rwlock.writeLock().lock();
        try {
            // Another thread may have created the entry between releasing the read lock and taking
            // the write lock. Looking up again keeps a second instance from being created and
            // returned without being stored in the map.
            prepared = preparedMap.get(tableName);
            if (prepared == null) {
                prepared = new MongoMetadataPrepared(tableName);
                preparedMap.put(tableName, prepared);
            }
        } catch (Exception e) {
            prepared = null;
        } finally {
            rwlock.writeLock().unlock();
        }
        return prepared;
    }

    public MongoMetadataPrepared(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Checks run in order and the first match wins; because the wrapper classes are final, each
     * check matches only that exact class. A null class gives TYPE_NONE silently, while any other
     * class, such as Float, gives TYPE_NONE and logs an error.
     */
    public void setMetadata(String fieldName, Class<?> clazz) {
        Type type;
        if (clazz == null) {
            type = Type.TYPE_NONE;
        } else if (Boolean.class.isAssignableFrom(clazz)) {
            type = Type.TYPE_BOOL;
        } else if (Integer.class.isAssignableFrom(clazz)) {
            type = Type.TYPE_INT;
        } else if (Long.class.isAssignableFrom(clazz)) {
            type = Type.TYPE_LONG;
        } else if (Double.class.isAssignableFrom(clazz)) {
            type = Type.TYPE_DOUBLE;
        } else if (String.class.isAssignableFrom(clazz)) {
            type = Type.TYPE_STRING;
        } else {
            type = Type.TYPE_NONE;
            Log.error("unsupport datetype for " + clazz.getName());
        }
        this.fieldMap.put(fieldName, type);
    }

    public Type getMetadata(String fieldName) {
        Type type = this.fieldMap.get(fieldName);
        if (type != null) {
            return type;
        } else {
            return Type.TYPE_NONE;
        }
    }

    /**
     * A null value yields null whatever the type. Parse failures never throw and fall back to a
     * default instead.
     */
    public Object getValue(String fieldName, Object value) {
        Type type = getMetadata(fieldName);
        if (value == null) {
            return null;
        }
        Object result = null;
        switch (type) {
            case TYPE_NONE:
                result = value;
                break;
            // Numbers give TRUE when nonzero, so 2 and -0.5 give TRUE and 0 gives FALSE; a Double
            // NaN also gives TRUE because NaN != 0.
            case TYPE_BOOL:
                if (value instanceof Integer) {
                    if (((Integer)value).intValue() != 0) {
                        result = Boolean.TRUE;
                    } else {
                        result = Boolean.FALSE;
                    }
                } else if (value instanceof Long) {
                    if (((Long)value).longValue() != 0) {
                        result = Boolean.TRUE;
                    } else {
                        result = Boolean.FALSE;
                    }
                } else if (value instanceof Double) {
                    if (((Double)value).doubleValue() != 0) {
                        result = Boolean.TRUE;
                    } else {
                        result = Boolean.FALSE;
                    }
                } else if (value instanceof String) {
                    // Strings are read as integers first, so "5" gives TRUE and "0" gives FALSE.
                    // "true" fails that parse and goes to Boolean.valueOf, which accepts only
                    // "true" in any case, so "yes" gives FALSE.
                    String s = (String)value;
                    try {
                        Long t = Long.parseLong(s);
                        if (t.longValue() != 0) {
                            result = Boolean.TRUE;
                        } else {
                            result = Boolean.FALSE;
                        }
                    } catch (Exception e) {
                        try {
                            result = Boolean.valueOf(value.toString());
                        } catch (Exception e1) {
                            result = Boolean.FALSE;
                        }
                    }
                } else {
                    // Other types, Boolean included, go through toString, so Boolean.TRUE stays
                    // TRUE.
                    try {
                        result = Boolean.valueOf(value.toString());
                    } catch (Exception e) {
                        result = Boolean.FALSE;
                    }
                }
                break;
            case TYPE_INT:
                if (value instanceof Integer) {
                    result = value;
                } else if (value instanceof Long) {
                    // intValue keeps only the low 32 bits, so 4294967297L becomes 1.
                    result = new Integer(((Long)value).intValue());
                } else if (value instanceof Double) {
                    // Truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
                    result = new Integer(((Double)value).intValue());
                } else {
                    try {
                        // A string such as "1.5" or "abc" fails parseInt and yields 0.
                        result = Integer.parseInt(value.toString());
                    } catch (Exception e) {
                        result =  new Integer(0);
                    }
                }
                break;
            case TYPE_LONG:
                if (value instanceof Integer) {
                    result = new Long(((Integer)value).intValue());
                } else if (value instanceof Long) {
                    result = value;
                } else if (value instanceof Double) {
                    // Truncates toward zero, so 3.7 becomes 3.
                    result = new Long(((Double)value).longValue());
                } else {
                    try {
                        result = Long.parseLong(value.toString());
                    } catch (Exception e) {
                        result = new Long(0);
                    }
                }
                break;
            case TYPE_DOUBLE:
                if (value instanceof Integer) {
                    result = new Double(((Integer)value).intValue());
                } else if (value instanceof Long) {
                    result = new Double(((Long)value).longValue());
                } else if (value instanceof Double) {
                    result = value;
                } else {
                    try {
                        // Accepts forms such as "1e3", giving 1000.0; text that can't be parsed
                        // yields 0.0.
                        result = Double.parseDouble(value.toString());
                    } catch (Exception e) {
                        result = new Double(0);
                    }
                }
                break;
            case TYPE_STRING:
                result = value.toString();
                break;
        }
        return result;
    }
}
