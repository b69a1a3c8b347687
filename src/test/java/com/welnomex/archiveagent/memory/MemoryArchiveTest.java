/*
 * Sends garbage collection records and serialized heap dumps to the "memory" queue, then polls
 * with awaitRows until the expected rows appear. Each heap comparison id gets one HEAP_COMP row
 * and a HEAP_DATA row per class of a snapshot. A start dump fills the first half of the HEAP_COMP
 * row and a later dump fills the second half.
 */
package com.welnomex.archiveagent.memory;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.model.GarbageCollectionRecord;
import com.welnomex.model.heap.ClassHeapInfo;
import com.welnomex.model.heap.HeapDumpData;
import com.welnomex.model.heap.HeapSnapShot;
import java.rmi.MarshalledObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The memory queue: garbage collections into GC_DATA, heap dumps into HEAP_COMP and HEAP_DATA. */
class MemoryArchiveTest {
    /**
     * Calendar months count from zero, so month index 2 is the third month and the expected
     * DOYVALUE is 31 + 28 + 1 = 60.
     */
    private static final long TIME = new GregorianCalendar(2026, 2, 1, 10, 15).getTimeInMillis();
    /**
     * The second parameter bounds HEAPCOMP2STATUS, so a row counts only once that status is at
     * most the value passed.
     */
    private static final String COMP = "select PROBEID, HEAP1_TIME, HEAP1_SIZE, HEAP1_OBJ, HEAP2_SIZE, HEAP2_OBJ,"
            + " HEAPCOMP1STATUS, HEAPCOMP2STATUS from HEAP_COMP where ID = ? and HEAPCOMP2STATUS <= ?";

    private static MarshalledObject<HeapDumpData> dump(String id, int type, HeapSnapShot snapshot) throws Exception {
        return new MarshalledObject<>(new HeapDumpData(id, "mem.probe", type, TIME, snapshot));
    }

    @Test
    void garbageCollectionsAndHeapDumpsBecomeTheirRows() throws Exception {
        // 4500 is expected back as 4 and 96 << 20 as 96, that is in whole thousands and whole
        // megabytes.
        send("memory", new GarbageCollectionRecord("mem1.probe", TIME, 4500, 96L << 20));
        assertEquals(List.of(List.of(new Timestamp(TIME), 2026, 60, 10, 15, 1, 4, 96)), awaitRows(1,
                "select \"current_time\", YEARVALUE, DOYVALUE, HOURVALUE, MINUTEVALUE, GC_COUNT, GC_TIME, HEAP_SIZE"
                + " from GC_DATA where PROBEID = 'mem1.probe'"));

        // The 70-character class name is expected back cut to its first 60 characters.
        ArrayList<ClassHeapInfo> classes = new ArrayList<>(List.of(new ClassHeapInfo("java.lang.String", 300, 9600),
                new ClassHeapInfo("x".repeat(70), 2, 64)));
        send("memory", dump("cmp1", HeapDumpData.START_DUMP, new HeapSnapShot(5000, 302, classes)));
        assertEquals(List.of(List.of("mem.probe", new Timestamp(TIME), 5000L, 302L, 0L, 0L, 0, 1)),
                awaitRows(1, COMP, "cmp1", 1));
        assertEquals(List.of(List.of(1, "java.lang.String", 300L, 9600L), List.of(1, "x".repeat(60), 2L, 64L)),
                awaitRows(2, "select TYPE, CLASSNAME, INSTANCE_COUNT, TOTAL_SIZE from HEAP_DATA where ID = 'cmp1'"
                + " order by TOTAL_SIZE desc"));
    }

    @Test
    void theSecondDumpFillsHeap2AndAFailedDumpMarksItsHalfFailed() throws Exception {
        // cmp3 has no start dump and a null snapshot, yet its row still appears, with zero sizes,
        // first-half status 1 and second-half status 2.
        send("memory", dump("cmp2", HeapDumpData.START_DUMP, new HeapSnapShot(100, 10, new ArrayList<>())),
                dump("cmp2", 2, new HeapSnapShot(700, 70, new ArrayList<>())),
                dump("cmp3", 2, null));
        assertEquals(List.of(List.of("mem.probe", new Timestamp(TIME), 100L, 10L, 700L, 70L, 0, 0)),
                awaitRows(1, COMP, "cmp2", 0));
        List<Object> failed = awaitRows(1, "select HEAP2_TIME, HEAP2_SIZE, HEAP2_OBJ, HEAPCOMP1STATUS, HEAPCOMP2STATUS"
                + " from HEAP_COMP where ID = 'cmp3' and HEAPCOMP2STATUS = 2").get(0);
        assertEquals(List.of(new Timestamp(TIME), 0L, 0L, 1, 2), failed);
    }
}
