/*
 * Stand-in for the maker's database library (com.welnomex.common.database.DbConnectionDriver), which
 * can't be had. Keeps the commons-dbcp2 pools of DbAccess, one per url and user, and reports their figures.
 */
package com.welnomex.common.database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import org.apache.commons.dbcp2.BasicDataSource;

public class DbConnectionDriver {
    private static final Map<String, BasicDataSource> pools = new LinkedHashMap<>();

    static synchronized BasicDataSource getPool(String driver, String url, String user, String password, int max) {
        return pools.computeIfAbsent(url + " " + user, key -> {
            BasicDataSource pool = new BasicDataSource();
            pool.setDriverClassName(driver);
            pool.setUrl(url);
            pool.setUsername(user);
            pool.setPassword(password);
            pool.setMaxTotal(max);
            pool.setMaxIdle(max);
            return pool;
        });
    }

    /** Each pool's url, active, idle and max connections; empty when no pool exists. */
    public static synchronized Properties getState() {
        Properties state = new Properties();
        int n = 0;
        for (BasicDataSource pool : pools.values()) {
            String prefix = "pool" + (++n) + ".";
            state.setProperty(prefix + "url", pool.getUrl());
            state.setProperty(prefix + "active", String.valueOf(pool.getNumActive()));
            state.setProperty(prefix + "idle", String.valueOf(pool.getNumIdle()));
            state.setProperty(prefix + "max", String.valueOf(pool.getMaxTotal()));
        }
        return state;
    }
}
