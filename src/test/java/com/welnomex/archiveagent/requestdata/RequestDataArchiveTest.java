/*
 * Sends request records, holding request and method entries and exits and IMS events, to the
 * "method" queue, plus a trace record. Entries and exits are numbered in order from 0, and each
 * stored request and method row carries those ENTRY_SEQ and EXIT_SEQ numbers. Response and CPU
 * times are taken as exit minus entry. IMS events link to their request through the thread id tag,
 * and the trace record is checked in the printed output.
 */
package com.welnomex.archiveagent.requestdata;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.printedUntil;
import static com.welnomex.archiveagent.AgentFixture.probeId;
import static com.welnomex.archiveagent.AgentFixture.rows;
import static com.welnomex.archiveagent.AgentFixture.send;
import static com.welnomex.archiveagent.AgentFixture.textId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.model.AsyncMessageEvent;
import com.welnomex.model.MethodRecord;
import com.welnomex.model.RequestLevelRecord;
import com.welnomex.model.RequestRecord;
import com.welnomex.model.TraceRecord;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The method queue: requests and methods into REQUEST and METHOD, IMS records into IMSTHREADS and IMSEVENTS. */
class RequestDataArchiveTest {
    private static final long TIME = 1767261600000L;

    /**
     * The varargs become the record's ordered list of entries, exits and events.
     */
    private static RequestRecord request(String probe, int type, String threadID, Object... list) {
        return new RequestRecord(probe, type, "shop", "/buy", "/shop/buy", 2, 0.5, false, true, 0,
                new ArrayList<>(List.of(list)), threadID, 1);
    }

    /**
     * In these tests a second argument of 1 marks an entry and 2 an exit, and wallClock and cpu
     * are raw readings that the stored rows subtract.
     */
    private static RequestLevelRecord enter(int type, String url, long wallClock, long cpu) {
        return new RequestLevelRecord(type, 1, "shop", "/buy", url, "info", wallClock, cpu, TIME, 0, null);
    }

    private static RequestLevelRecord exit(int type, long wallClock, long cpu) {
        return new RequestLevelRecord(type, 2, null, null, null, null, wallClock, cpu, TIME, 0, null);
    }

    private static MethodRecord method(int methodType, long clock, long cpu) {
        return new MethodRecord(methodType, "com.shop.Cart", "add", 3, TIME, clock, cpu);
    }

    /**
     * The 300-byte message id is expected back cut to 256 bytes in IMSEVENTS.
     */
    private static AsyncMessageEvent event(String tag, int type) {
        return new AsyncMessageEvent(tag, "ims1.region", type, TIME, 1, new byte[300], 2, "DEST", "TERM", "LU1",
                "MS1", 3, "MS2", 4, "ERR", "OK", "TRAN", "PIPE", "MEMBER", "USER", new byte[] {1}, new byte[] {2},
                new byte[] {3}, 0);
    }

    @Test
    void aRequestRecordBecomesRequestAndMethodRowsUnderOneRequestId() throws Exception {
        send("method", request("req1.srv", 1, null, enter(1, "/shop/buy", 1_000_000, 100), method(1, 10, 5),
                method(2, 40, 20), exit(1, 1_500_000, 300)));
        int probe = probeId("req1");
        List<Object> request = awaitRows(1, "select REQUEST_ID, REQUEST_TYPE, DEPTH, ENTRY_SEQ, EXIT_SEQ, APP_NAME_ID,"
                + " REQUEST_NAME_ID, URL_ID, START_TIME, END_TIME, RESPONSE_TIME, CPU_TIME, SAMPLE_RATE, SQL_CALL_TYPE,"
                + " ADDITIONAL_INFO_ID, THREAD_TYPE from REQUEST where PROBE_ID = ?", probe).get(0);
        Object requestId = request.get(0);
        // START_TIME and END_TIME are the wall clocks divided by 1000, so 1_000_000 becomes 1000.
        // RESPONSE_TIME is 1_500_000 - 1_000_000 = 500_000 and CPU_TIME is 300 - 100 = 200.
        // SQL_CALL_TYPE -1 marks a non-SQL request, and the exit is sequence 3, after the method's
        // 1 and 2.
        assertEquals(List.of(requestId, 1, 0, 0, 3, textId("shop"), textId("/buy"), textId("/shop/buy"),
                new Timestamp(1000), new Timestamp(1500), 500_000L, 200L, 0.5, -1, textId("info"), 1), request);
        // The method row gets DEPTH 1, a response time of 40 - 10 = 30 and CPU of 20 - 5 = 15. Its
        // start time is the record's own TIME, and TOP_REQUEST_TYPE 1 comes from its enclosing
        // request.
        assertEquals(List.of(List.of(requestId, 1, 1, 2, textId("com.shop.Cart"), textId("add"), new Timestamp(TIME),
                30L, 15L, 3, 1)), awaitRows(1, "select REQUEST_ID, DEPTH, ENTRY_SEQ, EXIT_SEQ, CLASS_NAME_ID,"
                + " METHOD_NAME_ID, START_TIME, RESPONSE_TIME, CPU_TIME, CLASS_TYPE, TOP_REQUEST_TYPE from METHOD"
                + " where PROBE_ID = ?", probe));
    }

    @Test
    void sqlRequestsStoreTheirCallTypeAndTableName() throws Exception {
        send("method", request("req2.srv", 1, null, enter(1, "/shop", 0, 0),
                enter(5, "insert into orders values (?)", 1, 0), exit(5, 2, 0),
                enter(5, "SELECT id FROM items WHERE id = ?", 3, 0), exit(5, 4, 0),
                enter(21, "FETCH NEXT FROM c1 INTO :h", 5, 0), exit(21, 6, 0),
                enter(21, "update stock set n = 1", 7, 0), exit(21, 8, 0), exit(1, 9, 0)));
        // Each SQL statement's table name is stored upper-cased as its name. The insert gives call
        // type 0, SELECT 4 and update 2, and the FETCH gives 9 with its cursor name C1.
        assertEquals(List.of(List.of(0, textId("ORDERS")), List.of(4, textId("ITEMS")), List.of(9, textId("C1")),
                List.of(2, textId("STOCK"))), awaitRows(4, "select SQL_CALL_TYPE, REQUEST_NAME_ID from REQUEST"
                + " where PROBE_ID = ? and REQUEST_TYPE in (5, 21) order by ENTRY_SEQ", probeId("req2")));
    }

    @Test
    void aRequestExitWithoutEnterRefusesTheRecordAndStrayMethodExitsDropItsMethods() throws Exception {
        // req3 opens with an exit, and req4 has a method exit with no matching entry.
        send("method", request("req3.srv", 1, null, exit(1, 2, 0)),
                request("req4.srv", 1, null, enter(1, "/shop", 0, 0), method(1, 1, 0), method(2, 2, 0),
                        method(2, 3, 0), exit(1, 9, 0)));
        int probe = probeId("req4");
        // with its methods dropped, the request exit is numbered 1
        assertEquals(List.of(List.of(0, 1)), awaitRows(1, "select ENTRY_SEQ, EXIT_SEQ from REQUEST where PROBE_ID = ?",
                probe));
        assertEquals(List.of(), rows("select * from METHOD where PROBE_ID = ?", probe));
        // This is read once with no wait: req3 was sent ahead of req4 in the same call, and req4's
        // row has already appeared.
        assertEquals(List.of(), rows("select * from PROBES where PROBEID = 'req3'"));
    }

    @Test
    void imsRequestsTheirLaterEventsAndTraceRecords() throws Exception {
        // The type 40 request carries thread id ims-thread-1, and the event inside it has the same
        // tag.
        send("method", request("ims1.region", 40, "ims-thread-1", enter(40, "IMS", 2_000_000, 0),
                event("ims-thread-1", 1), exit(40, 2_600_000, 0)));
        int probe = probeId("ims1");
        List<Object> imsRequest = awaitRows(1, "select REQUEST_ID, DEPTH from REQUEST where PROBE_ID = ?"
                + " and REQUEST_TYPE = 40", probe).get(0);
        Object requestId = imsRequest.get(0);
        assertEquals(0, imsRequest.get(1));
        assertEquals(List.of(List.of(requestId, new Timestamp(TIME))),
                awaitRows(1, "select REQUESTID, CURRENTTIME from IMSTHREADS where THREADID = 'ims-thread-1'"));
        // PROBEID is the plain string before the first dot and STATUSCODE stays text, while
        // destination and user are text ids.
        assertEquals(List.of(List.of(requestId, "ims1", 1, 256, textId("DEST"), "OK", textId("USER"))), awaitRows(1,
                "select REQUESTID, PROBEID, EVENTTYPE, length(MESSAGEID), DESTINATIONID, STATUSCODE, USERID"
                + " from IMSEVENTS where EVENTTYPE = 1"));

        // a later type 41 record ties its events, through the event's tag id, to that request
        send("method", request("ims1.region", 41, null, event("ims-thread-1", 2)));
        assertEquals(List.of(List.of(requestId)), awaitRows(1, "select REQUESTID from IMSEVENTS where EVENTTYPE = 2"));

        // printedUntil runs the send and returns what was printed once the text holds the trace
        // description.
        String trace = printedUntil(() -> send("method", new TraceRecord(new ArrayList<>(List.of("collector", "agent")),
                TIME, TIME + 5, "traced")), out -> out.contains("Description:traced."));
        assertTrue(trace.contains("TRACE_REQUEST") && trace.contains("Traversed Path :collector:agent"), trace);
        assertTrue(trace.contains("Probe Time :" + new java.util.Date(TIME)), trace);
    }
}
