/*
 * Sends records to the availability queue of the in-process agent through AgentFixture.send, then
 * polls the database until the expected rows appear. Probes are looked up in PROBES by the part of
 * their id before the first dot, so records from avail2.a and avail2.b share one probe.
 */
package com.welnomex.archiveagent.availability;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.probeId;
import static com.welnomex.archiveagent.AgentFixture.rows;
import static com.welnomex.archiveagent.AgentFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.model.ProbeStats;
import com.welnomex.model.ProbeStatsRecord;
import com.welnomex.model.ServerStatRecord;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The availability queue: ServerStatRecord into SERVERSTATS, ProbeStatsRecord into VOLUMESTAT and MEMORY_DATA. */
class AvailabilityArchiveTest {
    /**
     * The second parameter is the lowest STATUS returned: 0 lists every row of the probe, 1 only
     * those with status 1 or more, in minute order.
     */
    private static final String STATS = "select YEARVALUE, DOYVALUE, HOURVALUE, MINUTEVALUE, STATUS from SERVERSTATS"
            + " where PROBE_ID = ? and STATUS >= ? order by MINUTEVALUE";

    private static Date at(int minute) {
        // GregorianCalendar months count from 0, so month 2, day 1, in a non-leap year is day of
        // year 31 + 28 + 1 = 60, the DOYVALUE expected.
        return new GregorianCalendar(2026, 2, 1, 10, minute).getTime();
    }

    @Test
    void recordsOfAProbeBecomeServerStatsVolumeAndMemoryRows() throws Exception {
        send("availability", new ServerStatRecord("avail1.cell.node", at(15), 1));
        int probe = probeId("avail1");
        assertEquals(List.of(List.of(2026, 60, 10, 15, 1)), awaitRows(1, STATS, probe, 0));

        long time = at(20).getTime();
        ProbeStats stats = new ProbeStats(42, 2500.0, 3, 17.0, 300L << 20, 100L << 20, 4.0, 8L << 20, 5L << 20);
        send("availability", new ProbeStatsRecord(time, Map.of("avail1.cell.node", stats)));
        // VOLUMESTAT is keyed by the numeric probe id, while the MEMORY_DATA row below keeps the
        // full id string, hence the like 'avail1.%' match.
        assertEquals(List.of(List.of(2026, 60, 10, 20, 42L, 2)), awaitRows(1,
                "select YEARVALUE, DOYVALUE, HOURVALUE, MINUTEVALUE, REQ_COUNT, AVG_RES_TIME from VOLUMESTAT"
                + " where PROBEID = ?", probe));
        assertEquals(List.of(List.of("avail1.cell.node", 20, 17, 200, 42L, 2, 3, 4, 3)), awaitRows(1,
                "select PROBEID, MINUTEVALUE, CPU_UTIL, MEMORY_USED, REQ_COUNT, AVG_RES_TIME, ACTIVE_SESSIONS,"
                + " PAGING_RATE, EDSA_MEMORY_USED from MEMORY_DATA where PROBEID like 'avail1.%'"));
    }

    @Test
    void serverStatsKeepOneRowAMinuteWithSkippedCountingAsUp() throws Exception {
        send("availability", new ServerStatRecord("avail2.a", at(30), 0));
        int probe = probeId("avail2");
        assertEquals(List.of(List.of(2026, 60, 10, 30, 0)), awaitRows(1, STATS, probe, 0));

        // another status in the same minute updates that row
        send("availability", new ServerStatRecord("avail2.a", at(30), 1));
        // Status 1 in the same minute replaces 0 in place, so one row with status of at least 1 is
        // expected.
        awaitRows(1, STATS, probe, 1);

        // the same status again in that minute writes nothing; a later minute adds a row, skipped (-1) as up
        rows("update SERVERSTATS set STATUS = 7 where PROBE_ID = ?", probe);
        send("availability", new ServerStatRecord("avail2.a", at(30), 1),
                new ServerStatRecord("avail2.b", at(31), -1),
                new ServerStatRecord("avail2.b", at(32), 4));
        // The expected rows: minute 30 untouched at 7, minute 31 with -1 stored as 1, and minute
        // 32 with status 4 stored as 0.
        assertEquals(List.of(List.of(2026, 60, 10, 30, 7), List.of(2026, 60, 10, 31, 1), List.of(2026, 60, 10, 32, 0)),
                awaitRows(3, STATS, probe, 0));
    }
}
