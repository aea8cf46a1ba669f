package com.mongodb.jdbc;

import java.sql.SQLException;

/**
 * Checked exception thrown by the driver's SQL handling.
 */
public class MongoSQLException extends SQLException {

    public MongoSQLException(String message) {
        super(message);
    }

    /**
     * SQL text that could not be parsed.
     */
    public static class BadSQL extends MongoSQLException {

        public BadSQL(String sql) {
            super("bad sql: " + sql);
        }
    }
}
