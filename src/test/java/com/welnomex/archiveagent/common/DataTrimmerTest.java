/*
 * Inserts rows of various ages and checks which ones the trimming code deletes, using the schema
 * and agent that AgentFixture sets up. NOW is read once, so each timestamp a test inserts and the
 * one it expects back are equal values, and ages are millisecond offsets from it.
 */
package com.welnomex.archiveagent.common;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.archiveagent.AgentFixture;
import com.welnomex.archiveagent.polling.PollingReaderThread;
import java.sql.Timestamp;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data trimmer: DeleteData tasks scheduled by the readers through DBDataCleanUp, and DeleteData.main. */
class DataTrimmerTest {
    /**
     * Fixed at class load, so ago(0) in an insert and in an assertion is the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final long MINUTE = 60 * 1000L;

    @BeforeAll
    static void start() throws Exception {
        AgentFixture.start();
    }

    private static Timestamp ago(long millis) {
        return new Timestamp(NOW - millis);
    }

    @Test
    void thePollingReaderSchedulesItsTrimmerWhichDeletesRowsPastRetention() throws Exception {
        // Rows 0, 60 and 71 minutes old for server 81; only the 71-minute row is expected to go.
        for (Timestamp time : List.of(ago(0), ago(60 * MINUTE), ago(71 * MINUTE))) {
            rows("insert into WEBSERVERCHARTDATA values (81, '10.0.0.81', 80, ?, 1, 1, 1)", time);
        }
        // Creating the reader is expected to schedule the trimmer for WEBSERVERCHARTDATA, so the
        // test waits for the count to drop to two; shutdown runs in finally so the reader stops
        // even if the wait fails.
        PollingReaderThread reader = new PollingReaderThread(new Configuration());
        try {
            assertEquals(List.of(List.of(ago(0)), List.of(ago(60 * MINUTE))), awaitRows(2,
                    "select CURRENTTIME from WEBSERVERCHARTDATA where SERVERID = 81 order by CURRENTTIME desc"));
        } finally {
            reader.shutdown();
        }
    }

    @Test
    void aTaskKeepsEachProbesRowsWithinRetentionOfItsNewestRowAndLeavesImsThreadsWhole() throws Exception {
        // Retention is in minutes: with 2, rows of probe 900001 up to 2 minutes behind its newest
        // row stay and the one 2 minutes and 1 second behind goes, while 900002's only row is its
        // own newest and stays though a day old.
        for (Object[] row : new Object[][] {{900001, ago(0)}, {900001, ago(2 * MINUTE)},
                {900001, ago(2 * MINUTE + 1000)}, {900002, ago(24 * 60 * MINUTE)}}) {
            // current_time is quoted because unquoted it names the PostgreSQL current_time
            // function.
            rows("insert into MQI_QUEUEMGR_SR_OVERVIEW (PROBE_ID, \"current_time\") values (?, ?)", row);
        }
        // A day-old IMSTHREADS row is expected to survive a 60-minute task.
        rows("insert into IMSTHREADS values (900003, 'trim.thread', ?)", ago(24 * 60 * MINUTE));
        for (long days : new long[] {0, 30, 40}) {
            rows("insert into CTG_SR_OVERVIEW (PROBE_ID, \"current_time\") values (900004, ?)", ago(days * 24 * 60 * MINUTE));
        }
        Configuration config = new Configuration();

        new DeleteData(config, "MQI_QUEUEMGR_SR_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", 2).run();
        new DeleteData(config, "IMSTHREADS", "REQUESTID", false, "CURRENTTIME", 60).run();
        // 50000 minutes is about 34.7 days, so the 30-day row stays and the 40-day row is deleted.
        new DeleteData(config, "CTG_SR_OVERVIEW", "PROBE_ID", false, "CURRENT_TIME", 50000).run(); // about 35 days

        assertEquals(List.of(List.of(900001, ago(0)), List.of(900001, ago(2 * MINUTE)),
                List.of(900002, ago(24 * 60 * MINUTE))), rows("select PROBE_ID, \"current_time\""
                + " from MQI_QUEUEMGR_SR_OVERVIEW where PROBE_ID > 900000 order by PROBE_ID, \"current_time\" desc"));
        assertEquals(1, rows("select * from IMSTHREADS where THREADID = 'trim.thread'").size());
        assertEquals(List.of(List.of(ago(0)), List.of(ago(30 * 24 * 60 * MINUTE))), rows(
                "select \"current_time\" from CTG_SR_OVERVIEW where PROBE_ID = 900004 order by 1 desc"));
    }

    @Test
    void deleteDataMainTrimsTheMqiQueueOverview() throws Exception {
        for (Timestamp time : List.of(ago(0), ago(MINUTE), ago(5 * MINUTE))) {
            rows("insert into MQI_QUEUE_SR_OVERVIEW (PROBE_ID, \"current_time\") values (900011, ?)", time);
        }
        // main is run with no arguments and is expected to keep rows up to a minute behind the
        // newest and delete the one five minutes behind.
        DeleteData.main(new String[0]);
        assertEquals(List.of(List.of(ago(0)), List.of(ago(MINUTE))), rows(
                "select \"current_time\" from MQI_QUEUE_SR_OVERVIEW where PROBE_ID = 900011 order by 1 desc"));
    }
}
