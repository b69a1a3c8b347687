package com.welnomex.archiveagent;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The agent as the tests meet it: the schema recreated in database test, the Server started in-process
 * once per test JVM (Server.main), records sent through real Producers, rows read back over JDBC.
 */
public final class AgentFixture {
    /**
     * stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so the
     * server infers their type and rows() can bind Strings and Timestamps to any column.
     */
    public static final String DB_URL = "jdbc:postgresql://localhost:5432/test?stringtype=unspecified";
    /**
     * One Producer per queue name, kept open across send calls; access is guarded by the
     * synchronized send.
     */
    private static final Map<String, Producer> producers = new HashMap<>();
    private static boolean started;

    private AgentFixture() {}

    public static synchronized void start() throws Exception {
        // The server is started only once per test JVM, however many test classes call start.
        if (started) return;
        recreateSchema();
        Server.main(null);
        File registration = new File(System.getProperty("kernel.rfs.address"), "ARCHIVEAGENT-archiveagent-test.ser");
        // Waits at most 200 × 50 ms = 10 s for the agent's registration file, and carries on even
        // if it never appears.
        for (int i = 0; i < 200 && !registration.exists(); i++) Thread.sleep(50);
        started = true;
    }

    public static void recreateSchema() throws Exception {
        String schema;
        try (InputStream in = AgentFixture.class.getResourceAsStream("/schema.sql")) {
            // Whole-line "--" comments are removed first so a semicolon inside a comment cannot
            // split a statement; statements themselves must not contain ";" in literals.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) stmt.execute(sql);
            }
        }
    }

    /** Sends the records, in order, through the running agent's Producer for the queue (kept open). */
    public static synchronized void send(String queue, Object... records) throws Exception {
        start();
        Producer producer = producers.get(queue);
        if (producer == null) {
            producer = Server.getInstance().getArchiveAgentService().getProducer(queue);
            producers.put(queue, producer);
        }
        for (Object record : records) producer.enqueue(record);
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(DB_URL, "postgres", "");
    }

    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            List<List<Object>> rows = new ArrayList<>();
            // Updates, inserts and deletes give no result set, so they return an empty list; tests
            // run DML through this too.
            if (!stmt.execute()) return rows;
            try (ResultSet rs = stmt.getResultSet()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) row.add(rs.getObject(c));
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Polls (20 s at most) until the query returns n rows, and returns them. */
    public static List<List<Object>> awaitRows(int n, String sql, Object... params) throws Exception {
        List<List<Object>> rows = rows(sql, params);
        // 200 tries × 100 ms gives the 20 s limit.
        for (int i = 0; i < 200 && rows.size() != n; i++) {
            Thread.sleep(100);
            rows = rows(sql, params);
        }
        if (rows.size() != n) fail("expected " + n + " rows of " + sql + " but got " + rows);
        return rows;
    }

    /** Something a test runs, that may throw. */
    public interface Action {
        void run() throws Exception;
    }

    /** What standard output shows while the action runs and until done holds for it (10 s at most). */
    public static String printedUntil(Action action, Predicate<String> done) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush so each println reaches the buffer at once; System.out is global, so output
        // from every thread of this JVM is captured.
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
            // 200 × 50 ms = 10 s; on timeout nothing fails, and whatever was printed is returned.
            for (int i = 0; i < 200 && !done.test(out.toString()); i++) Thread.sleep(50);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    /** The id that TEXTSTRING or PROBES gave a name. */
    public static int textId(String text) throws Exception {
        // The cast requires the ID column to come back as an Integer.
        return (Integer) awaitRows(1, "select ID from TEXTSTRING where TEXTSTRING = ?", text).get(0).get(0);
    }

    public static int probeId(String genericId) throws Exception {
        return (Integer) awaitRows(1, "select ID from PROBES where PROBEID = ?", genericId).get(0).get(0);
    }
}
