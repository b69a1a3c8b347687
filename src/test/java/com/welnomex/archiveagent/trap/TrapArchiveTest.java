/*
 * Sends trap action histories to the "trap_actionHistory" queue, and each becomes a TRAP_HISTORY
 * row. Its detail object, a method trace, thread dump or stack trace, becomes rows linked by
 * TRAP_HISTORY_ID. The tests fetch that id with historyId before reading the detail rows.
 */
package com.welnomex.archiveagent.trap;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.send;
import static com.welnomex.archiveagent.AgentFixture.textId;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.model.MethodRecord;
import com.welnomex.model.RequestLevelRecord;
import com.welnomex.model.SerializableInputStream;
import com.welnomex.model.TrapActionHistory;
import com.welnomex.model.TrapMethodTrace;
import com.welnomex.model.TrapStackTrace;
import com.welnomex.model.TrapThreadDump;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The trap_actionHistory queue: TRAP_HISTORY and the method trace, thread dump or stack trace of each action. */
class TrapArchiveTest {
    private static final Date TRIGGER = new Date(1767261600000L);

    private static TrapActionHistory action(String instance, int type, Object detail) {
        // Every action shares definition 7 and probe trap1.cell.node, whose part before the first
        // dot is expected as PROBE_PACKAGE.
        return new TrapActionHistory(7, instance, TRIGGER, "trap1.cell.node", 99.5, 3, 1200, 300, type, 2, false, detail);
    }

    private static int historyId(String instance) throws Exception {
        // Waits for the single history row of the instance and returns its ID.
        return (Integer) awaitRows(1, "select ID from TRAP_HISTORY where TRAP_INSTANCE_ID = ?", instance).get(0).get(0);
    }

    @Test
    void anActionBecomesAHistoryRowAndItsMethodTraceDetailRows() throws Exception {
        // A request with one completed add call, then a pay call entered after the request exit
        // and never exited.
        ArrayList<Object> trace = new ArrayList<>(List.of(
                new RequestLevelRecord(1, 1, "shop", "/buy", "/shop/buy", null, 1000, 10, 0, 0, null),
                new MethodRecord(1, "com.shop.Cart", "add", 3, 0, 100, 20),
                new MethodRecord(2, "com.shop.Cart", "add", 3, 0, 160, 50),
                new RequestLevelRecord(1, 2, null, null, null, null, 1900, 70, 0, 0, null),
                new MethodRecord(1, "com.shop.Cart", "pay", 3, 0, 2000, 80)));
        send("trap_actionHistory", action("inst-1", 2, new TrapMethodTrace(trace)));
        int id = historyId("inst-1");
        assertEquals(List.of(List.of(7, new Timestamp(TRIGGER.getTime()), "trap1", "trap1.cell.node", 99.5, 3, 1200L,
                300L, 2, 2, false)), awaitRows(1, "select TRAP_DEFN_ID, TRIGGER_TIME, PROBE_PACKAGE, PROBE_ID,"
                + " OFFENDING_VALUE, NUM_HITS, RESIDENT_TIME, CPU_TIME, ACTION_TYPE, SEVERITY, SUPPRESSED"
                + " from TRAP_HISTORY where ID = ?", id));
        // Unlike the REQUEST table, entry and exit CPU and clock are kept as raw readings, not
        // differences. The request row is RECORD_TYPE 0 with sequences 0 and 3, and method rows
        // are RECORD_TYPE 1 with no third name. The unclosed pay call gets sequence 4, EXIT_SEQ -1
        // and zero exit values.
        assertEquals(List.of(
                List.of(0, 0, 1, 0, 3, 10L, 70L, 1000L, 1900L, textId("shop"), textId("/buy"), textId("/shop/buy")),
                List.of(1, 1, 0, 1, 2, 20L, 50L, 100L, 160L, textId("com.shop.Cart"), textId("add"), 0),
                List.of(1, 1, 0, 4, -1, 80L, 0L, 2000L, 0L, textId("com.shop.Cart"), textId("pay"), 0)), awaitRows(3,
                "select RECORD_TYPE, DEPTH, REQUEST_TYPE, ENTRY_SEQ, EXIT_SEQ, ENTRY_CPU, EXIT_CPU, ENTRY_CLOCK,"
                + " EXIT_CLOCK, NAME1_ID, NAME2_ID, NAME3_ID from TRAP_METHOD_DETAIL where TRAP_HISTORY_ID = ?"
                + " order by ENTRY_SEQ", id));
    }

    @Test
    void threadDumpsAreStoredInBlocksAndStackFramesSplitIntoClassAndMethod() throws Exception {
        // The 23 ASCII bytes are stored in blocks of 10, 10 and 3, with SEQ 0 to 2.
        byte[] dump = "0123456789abcdefghijXYZ".getBytes(StandardCharsets.US_ASCII);
        send("trap_actionHistory", action("inst-2", 3, new TrapThreadDump(new SerializableInputStream(dump))),
                action("inst-3", 4, new TrapStackTrace(new String[] {"a.b.C.m(C.java:10)", "x.Y.run"})),
                action("inst-4", 4, null));
        assertEquals(List.of(List.of(0, "0123456789"), List.of(1, "abcdefghij"), List.of(2, "XYZ")), awaitRows(3,
                "select SEQ, DUMP from TRAP_THREAD_DUMP where TRAP_HISTORY_ID = ? order by SEQ", historyId("inst-2")));
        assertEquals(List.of(List.of(0, textId("a.b.C"), textId("m")), List.of(1, textId("x.Y"), textId("run"))),
                awaitRows(2, "select SEQ, CLASS_NAME_ID, METHOD_NAME_ID from TRAP_STACK_TRACE where TRAP_HISTORY_ID = ?"
                + " order by SEQ", historyId("inst-3")));
        // an action without its child still writes its history row
        historyId("inst-4");
    }
}
