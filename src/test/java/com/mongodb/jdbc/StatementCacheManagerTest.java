/*
 * Tests StatementCacheManager.getStatement, which parses SQL text into a JSqlParser Statement. It
 * returns the cached object for repeated text and throws BadSQL when parsing fails. The expiry
 * test reaches private members through reflection. It lowers the static CACHE_TIMEOUT_MSEC while
 * storing one entry and restores it afterwards. It then runs the cleanupTask Runnable directly and
 * checks which entries survive.
 */
package com.mongodb.jdbc;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import net.sf.jsqlparser.statement.Statement;

import org.junit.Test;

public class StatementCacheManagerTest {
    private final StatementCacheManager manager = StatementCacheManager.getInstance();

    @Test
    public void sameTextGivesTheCachedStatement() throws Exception {
        String sql = "SELECT name FROM people WHERE age > 30";
        Statement first = manager.getStatement(sql);
        assertTrue(first.toString(), first.toString().startsWith("SELECT name FROM people"));
        // assertSame checks identity, so a second parse that produced an equal object would fail.
        assertSame(first, manager.getStatement(sql));
    }

    @Test
    public void unparsableSqlThrowsBadSql() {
        String sql = "SELEC name FROM";
        MongoSQLException e = assertThrows(MongoSQLException.class, () -> manager.getStatement(sql));
        assertTrue(e instanceof MongoSQLException.BadSQL);
        // The exception message must carry the offending SQL text.
        assertTrue(e.getMessage(), e.getMessage().contains(sql));
    }

    @Test
    public void cleanupDropsExpiredEntriesOnly() throws Exception {
        String kept = "SELECT a FROM kept";
        String expired = "SELECT a FROM expired";
        // The kept entry is stored before the timeout is changed, so it gets the normal lifetime.
        Statement keptStatement = manager.getStatement(kept);
        Field timeout = StatementCacheManager.class.getDeclaredField("CACHE_TIMEOUT_MSEC");
        timeout.setAccessible(true);
        int saved = timeout.getInt(null);
        Statement expiredStatement;
        try {
            // The negative timeout applies only while the second entry is stored. The finally
            // block restores the value even if parsing throws, so later tests see the normal
            // timeout.
            timeout.setInt(null, -1000);
            expiredStatement = manager.getStatement(expired);
        } finally {
            timeout.setInt(null, saved);
        }
        Field task = StatementCacheManager.class.getDeclaredField("cleanupTask");
        task.setAccessible(true);
        ((Runnable) task.get(manager)).run();
        assertSame(keptStatement, manager.getStatement(kept));
        // A different object means cleanup removed the expired entry and the text was parsed
        // again. The kept entry must still be the original object.
        assertNotSame(expiredStatement, manager.getStatement(expired));
    }
}
