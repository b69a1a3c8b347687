/*
 * Sends PMI, CTG, WBI, portal and MQI records to the "pmi" queue and checks the rows each becomes,
 * each test under its own probe name and reading only that probe's rows. Names are compared as the
 * ids textId gives for them, not as strings. Probes are looked up by the part of the server name
 * before the first dot.
 */
package com.welnomex.archiveagent.pmi;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.probeId;
import static com.welnomex.archiveagent.AgentFixture.send;
import static com.welnomex.archiveagent.AgentFixture.textId;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.model.CTGSRStat;
import com.welnomex.model.MQISRStat;
import com.welnomex.model.PmiStatRecord;
import com.welnomex.model.PortalAuthAcRecord;
import com.welnomex.model.PortalContentAccessRecord;
import com.welnomex.model.PortalCredentialVaultRecord;
import com.welnomex.model.PortalRequestSummary;
import com.welnomex.model.ResourceStat;
import com.welnomex.model.WbiRequestStat;
import com.welnomex.model.WbiRequestSummary;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The pmi queue: PMI, MQI, CTG, portal and WBI records into their tables. */
class PmiArchiveTest {
    private static final long TIME = new Date().getTime();

    @Test
    void pmiRecordsBecomeTheirStatisticsRows() throws Exception {
        // In the expected row -5 becomes 0, and 64 << 20 and 128 << 20 become 64 and 128
        // megabytes. The values 12.7 and 40.2 lose their fractions, while the five later doubles
        // are kept as they are.
        send("pmi", new PmiStatRecord("pmi1.srv", new Date(TIME), 10, 2, 30, 1, -5, 8, 9, 64L << 20, 128L << 20,
                        12.7, 40.2, 77, 1.5, 2.5, 3.5, 4.5, 5.5, 50, 20),
                new CTGSRStat("pmi1.srv", "gateway", "cics1", "PROG1", TIME, 300, 6),
                new WbiRequestSummary("pmi1.srv", new ArrayList<>(List.of(new WbiRequestStat(3, "Create", "Order", 250),
                        new WbiRequestStat(4, "Update", "Order", 120)))),
                new PortalRequestSummary("pmi1.srv", TIME, new ArrayList<>(List.of(new ResourceStat("home", 45.9, 3))),
                        new ArrayList<>(List.of(new ResourceStat("weather", 12.0, 5)))));
        int probe = probeId("pmi1");
        assertEquals(List.of(List.of(probe, new Timestamp(TIME), 10, 2, 30, 1, 0, 8, 9, 64, 128, 12, 40, 77,
                1.5, 2.5, 3.5, 4.5, 5.5, 50, 20)), awaitRows(1, "select * from PMISTATS where PROBE_ID = ?", probe));
        assertEquals(List.of(List.of(probe, textId("gateway"), textId("cics1"), textId("PROG1"), new Timestamp(TIME),
                300L, 6)), awaitRows(1, "select * from CTG_SR_OVERVIEW where PROBE_ID = ?", probe));
        assertEquals(List.of(List.of(3, textId("Create"), textId("Order"), 250L), List.of(4, textId("Update"),
                textId("Order"), 120L)), awaitRows(2, "select RECORD_TYPE, VERB_ID, BUSINESS_OBJECT_ID, RESPONSE_TIME"
                + " from WBI_REQUEST_OVERVIEW where PROBE_ID = ? order by RECORD_TYPE", probe));
        // Resources of the summary's first list come back with TYPE 1 and those of its second list
        // with TYPE 2, and the average 45.9 as 45.
        assertEquals(List.of(List.of(textId("home"), new Timestamp(TIME), 45L, 3, 1),
                List.of(textId("weather"), new Timestamp(TIME), 12L, 5, 2)), awaitRows(2,
                "select NAMEID, CURRENTTIME, AVERAGETIME, COUNT, TYPE from PORTALOVERVIEW where PROBEID = ?"
                + " order by TYPE", probe));
    }

    @Test
    void mqiStatsGoToTheQueueManagerTableWithoutAQueueNameElseToTheQueueTable() throws Exception {
        // Averages run from 100 to 112 and counts from 0 to 12, so each index i shows in the rows
        // as the pair 100 + i and i.
        long[] avg = new long[13];
        int[] count = new int[13];
        for (int i = 0; i < 13; i++) {
            avg[i] = 100 + i;
            count[i] = i;
        }
        // A queue name of a single space counts as none and goes to the queue manager table.
        send("pmi", new MQISRStat("pmi2.srv", "QM1", " ", TIME, avg, count),
                new MQISRStat("pmi2.srv", "QM1", "ORDERS", TIME, avg, count));
        int probe = probeId("pmi2");
        // The manager row is the probe, the queue manager text id and the time, then all 13
        // average and count pairs in index order.
        List<Object> manager = new ArrayList<>(List.of(probe, textId("QM1"), new Timestamp(TIME)));
        for (int i = 0; i < 13; i++) {
            manager.add(100L + i);
            manager.add(i);
        }
        assertEquals(List.of(manager), awaitRows(1, "select * from MQI_QUEUEMGR_SR_OVERVIEW where PROBE_ID = ?", probe));
        // The queue table keeps only the pairs at indexes 8, 10 and 11.
        assertEquals(List.of(List.of(probe, textId("QM1"), textId("ORDERS"), new Timestamp(TIME), 108L, 8, 110L, 10,
                111L, 11)), awaitRows(1, "select * from MQI_QUEUE_SR_OVERVIEW where PROBE_ID = ?", probe));
    }

    @Test
    void portalRecordsWriteARowPerNonZeroCountWithTheirTypeNumbers() throws Exception {
        // Content access and credential vault records hold count and time pairs, and each pair
        // with a non-zero count becomes one row with its own TYPE, so (0, 12) and (0, 23) write
        // nothing. Traced through the expected rows, the content pairs give types 9, 8 and 11 and
        // the vault pairs 7, 3, 5 and 6. With the auth record's type 2 row, that makes eight rows.
        send("pmi", new PortalAuthAcRecord("pmi3.srv", 2, 70, 4),
                new PortalContentAccessRecord("pmi3.srv", 1, 11, 0, 12, 3, 13, 4, 14),
                new PortalCredentialVaultRecord("pmi3.srv", 5, 21, 6, 22, 0, 23, 8, 24, 9, 25));
        assertEquals(List.of(List.of(2, 70L, 4), List.of(3, 22L, 6), List.of(5, 24L, 8), List.of(6, 25L, 9),
                List.of(7, 21L, 5), List.of(8, 13L, 3), List.of(9, 11L, 1), List.of(11, 14L, 4)), awaitRows(8,
                "select TYPE, AVERAGETIME, COUNT from PORTALSTATS where PROBEID = ? order by TYPE", probeId("pmi3")));
    }
}
