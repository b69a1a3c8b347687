/*
 * Stand-in for the maker's logging library (com.welnomex.common.log.Log), which can't be had.
 * Writes one line per call to standard output: time, level, the logger's class, the message key
 * and its arguments (a Throwable with its stack trace).
 */
package com.welnomex.common.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Log {
    public static final int DEBUG = 10000;
    public static final int INFO = 20000;
    public static final int WARN = 30000;
    public static final int ERROR = 40000;

    private static final List<Log> loggers = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> patterns = new LinkedHashMap<>();

    private final String name;
    private volatile int level = INFO;

    public Log(Class<?> cls) {
        name = cls.getName();
        synchronized (patterns) {
            for (Map.Entry<String, Integer> e : patterns.entrySet()) {
                if (name.startsWith(e.getKey())) level = e.getValue();
            }
        }
        loggers.add(this);
    }

    /** Sets the level of every logger, present and future, whose class name starts with the pattern. */
    public static void setLogLevelForPattern(String pattern, int level) {
        synchronized (patterns) {
            patterns.remove(pattern);
            patterns.put(pattern, level);
        }
        for (Log log : loggers) {
            if (log.name.startsWith(pattern)) log.level = level;
        }
    }

    public void debug(String key) { write(DEBUG, key, null, null); }
    public void debug(String key, String arg) { write(DEBUG, key, arg, null); }
    public void debug(String key, Object[] args) { write(DEBUG, key, Arrays.toString(args), null); }
    public void debug(String key, Throwable t) { write(DEBUG, key, null, t); }
    public void debugMessage(String text) { write(DEBUG, text, null, null); }

    public void info(String key) { write(INFO, key, null, null); }
    public void info(String key, String arg) { write(INFO, key, arg, null); }
    public void info(String key, Object[] args) { write(INFO, key, Arrays.toString(args), null); }
    public void info(String key, Throwable t) { write(INFO, key, null, t); }

    public void warn(String key) { write(WARN, key, null, null); }
    public void warn(String key, String arg) { write(WARN, key, arg, null); }
    public void warn(String key, Object[] args) { write(WARN, key, Arrays.toString(args), null); }
    public void warn(String key, Throwable t) { write(WARN, key, null, t); }

    public void error(String key) { write(ERROR, key, null, null); }
    public void error(String key, String arg) { write(ERROR, key, arg, null); }
    public void error(String key, Object[] args) { write(ERROR, key, Arrays.toString(args), null); }
    public void error(String key, Throwable t) { write(ERROR, key, null, t); }
    public void error(String key, String arg, Throwable t) { write(ERROR, key, arg, t); }

    private void write(int at, String key, String arg, Throwable t) {
        if (at < level) return;
        String label = at >= ERROR ? "ERROR" : at >= WARN ? "WARN" : at >= INFO ? "INFO" : "DEBUG";
        PrintStream out = System.out;
        synchronized (out) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + label + " "
                    + name + " " + key + (arg == null ? "" : " " + arg));
            if (t != null) t.printStackTrace(out);
        }
    }
}
