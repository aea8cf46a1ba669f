/*
 * Caches parsed SQL statements keyed by their exact text, so repeated queries skip the parser. One
 * instance is built in a static initializer and reached through getInstance, and its constructor
 * starts a daemon timer whose task evicts entries that haven't been read recently. getStatement
 * and the cleanup task share cacheMap under rwlock, and each read of an entry pushes its expiry
 * forward.
 */
package com.mongodb.jdbc;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;

public class StatementCacheManager {
    private static int CLEANUP_INTERVAL_MSEC = 5 * 60 * 1000;

    private static int CACHE_TIMEOUT_MSEC = 5 * 60 * 1000; 

    /**
     * Keys are exact SQL strings, so "select 1" and "SELECT 1" are cached separately; every caller
     * asking for the same text gets the same Statement object.
     */
    private final HashMap<String, StatementCache> cacheMap;

    private final ReadWriteLock rwlock = new ReentrantReadWriteLock();

    private Timer cleanupTimer;
    private TimerTask cleanupTask;

    private static StatementCacheManager instance;

    public static StatementCacheManager getInstance() {
        return instance;
    }

    static {
        instance = new StatementCacheManager();
    }

    StatementCacheManager() {
        cacheMap = new HashMap<String, StatementCacheManager.StatementCache>();
        cleanupTask = new SqlCleanupTask();
        cleanupTimer = new Timer("SQL Cache Cleanup Task", true);
        // The daemon timer doesn't keep the JVM alive. It first runs after five minutes and then
        // every five minutes.
        cleanupTimer.schedule(cleanupTask, CLEANUP_INTERVAL_MSEC, CLEANUP_INTERVAL_MSEC);
    }

    public Statement getStatement(String sql) throws MongoSQLException {
        StatementCache cache = null;
        rwlock.readLock().lock();
        try {
            cache = cacheMap.get(sql);
        } finally {
            rwlock.readLock().unlock();
        }
        if (cache != null) {
            return cache.getStatement();
        }
		// Parsing runs outside any lock so a slow parse doesn't hold up other lookups. On failure
		// BadSQL is thrown and nothing is cached, so the same bad SQL is parsed again on each
		// call.
		Statement statement = null;
        StatementCache newCache;
        try {
			CCJSqlParserManager parser = new CCJSqlParserManager();
			statement = parser.parse(new StringReader(sql));
            newCache = new StatementCache(statement);
        } catch (Exception e) {
            e.printStackTrace();
			throw new MongoSQLException.BadSQL(sql);
        }
        rwlock.writeLock().lock();
        try {
            // putIfAbsent keeps and returns any entry stored first by another thread, and that
            // entry's statement is returned.
            cache = cacheMap.putIfAbsent(sql, newCache);
            if (cache == null) {
                cache = newCache;
            }
        } finally {
            rwlock.writeLock().unlock();
        }
        return cache.getStatement();
    }

    private class StatementCache {
        private Statement statement;
        private long expiredTime;

        public StatementCache(Statement statement) {
            this.statement = statement;
            expiredTime = System.currentTimeMillis() + CACHE_TIMEOUT_MSEC;
        }

        public Statement getStatement() {
            expiredTime = System.currentTimeMillis() + CACHE_TIMEOUT_MSEC;
            return statement;
        }

        /**
         * The test is strictly greater, so an entry is still live at exactly its expiry time.
         */
        public boolean isTimeout(long now) {
            if (now > expiredTime) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class SqlCleanupTask extends TimerTask {
        private volatile boolean running = false;

        @Override
        public void run() {
            // Example: an entry created at t=1 expires at 300001, so the run at 300000 keeps it
            // and the run at 600000 removes it; an unread entry can live almost two intervals.
            long now = System.currentTimeMillis();
            ArrayList<String> list = new ArrayList<String>(128);
            if (running) {
                return;
            }
            running = true;
            // Expired keys are gathered under the read lock so lookups continue during the scan;
            // only removal takes the write lock.
            rwlock.readLock().lock();
            try {
                for (Map.Entry<String, StatementCache> entry : cacheMap.entrySet()) {
                    StatementCache cache = entry.getValue();
                    if (cache != null && cache.isTimeout(now)) {
                        list.add(entry.getKey());
                    }
                }
            } finally {
                rwlock.readLock().unlock();
            }
            rwlock.writeLock().lock();
            try {
                for (String key : list) {
                    StatementCache cache = cacheMap.get(key);
                    // A getStatement call between the two phases may have pushed the expiry
                    // forward, so the timeout is checked again before removing.
                    if (cache != null && cache.isTimeout(now)) {
                        cacheMap.remove(key);
                    }
                }
            } finally {
                rwlock.writeLock().unlock();
            }
            running = false;
        }
    }
}
