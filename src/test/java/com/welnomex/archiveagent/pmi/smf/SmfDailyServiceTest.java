/*
 * Finds the archive agent service through the lookup agent and takes its SMF daily service, which
 * is an RMI stub. It calls putData on it directly, then checks the working and archive tables. The
 * two tests use different servers and share the stub, which is set once before all tests.
 */
package com.welnomex.archiveagent.pmi.smf;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.archiveagent.AgentFixture;
import com.welnomex.archiveagent.ArchiveAgentService;
import com.welnomex.kernel.common.LookupAgentFactory;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.model.SmfDailyRecord;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SMF daily records sent over RMI to the service that ArchiveAgentService.getSmfDailyService() hands out. */
class SmfDailyServiceTest {
    /**
     * Selecting by EJB_VOLUME as well lets each wait match only the version of the working record
     * that its step wrote.
     */
    private static final String WORKING = "select PROBE_START_TIME, STATS_DATE, EJB_VOLUME, SERVLET_VOLUME,"
            + " TRANSACTION_VOLUME from SMFDAILYWORKINGSTATS where APP_SERVER_ID = ? and EJB_VOLUME = ?";
    private static final String WORKING_XML = "select SEQ, XML from SMFDAILYWORKINGXML where APP_SERVER_ID = ? order by SEQ";
    /**
     * Rebuilds each archived record's XML by joining its fragments in SEQ order with string_agg.
     * The fragment count and highest SEQ show how the XML was split.
     */
    private static final String ARCHIVED = "select S.STATS_DATE, S.EJB_VOLUME, S.SERVLET_VOLUME, S.TRANSACTION_VOLUME,"
            + " string_agg(X.XML, '' order by X.SEQ), count(X.SEQ), max(X.SEQ) from SMFDAILYSTATS S"
            + " join SMFDAILYXML X on X.ID = S.ID where S.APP_SERVER_ID = ? group by S.ID, S.STATS_DATE, S.EJB_VOLUME, S.SERVLET_VOLUME, S.TRANSACTION_VOLUME"
            + " order by S.STATS_DATE";
    private static SmfDailyService smf;

    @BeforeAll
    static void getTheService() throws Exception {
        // The agent is started before the lookup, which finds it under ARCHIVEAGENT and
        // archiveagent-test.
        AgentFixture.start();
        ArchiveAgentService service = (ArchiveAgentService) LookupAgentFactory.getInstance().getLookupAgent()
                .lookup(new ServiceAttribute("ARCHIVEAGENT", "archiveagent-test")).getService();
        smf = service.getSmfDailyService();
    }

    /**
     * A fixed base instant plus whole days of 86,400,000 ms; the long factor keeps the product
     * from overflowing int.
     */
    private static Timestamp day(int day) {
        return new Timestamp(1767225600000L + day * 86400000L);
    }

    /**
     * The tags take 5 + 6 = 11 characters, so the result is exactly length characters long; a
     * length under 11 makes repeat throw.
     */
    private static String xml(char c, int length) {
        return "<smf>" + String.valueOf(c).repeat(length - 11) + "</smf>";
    }

    @Test
    void theFirstRecordOfAServerGoesToTheWorkingTablesInFragments() throws Exception {
        assertTrue(smf instanceof SmfDailyServiceImpl_Stub, smf.getClass().getName());
        assertTrue(smf.ping());
        String xml = xml('a', 7000);
        // The 7000 characters are expected in fragments of 3000, 3000 and 1000, with SEQ 0, 1 and
        // 2.
        smf.putData(new SmfDailyRecord("smf1.srv", day(0), day(1), 10, 20, 30, xml, false));
        assertEquals(List.of(List.of(day(0), day(1), 10L, 20L, 30L)), awaitRows(1, WORKING, "smf1.srv", 10));
        assertEquals(List.of(List.of(0, xml.substring(0, 3000)), List.of(1, xml.substring(3000, 6000)),
                List.of(2, xml.substring(6000))), awaitRows(3, WORKING_XML, "smf1.srv"));
    }

    @Test
    void laterRecordsReplaceArchiveOrBypassTheWorkingRecord() throws Exception {
        smf.putData(new SmfDailyRecord("smf2.srv", day(0), day(1), 1, 1, 1, xml('a', 100), false));
        smf.putData(new SmfDailyRecord("smf2.srv", day(0), day(2), 2, 2, 2, xml('b', 6500), false));
        // the same probe start time replaces the working record
        assertEquals(List.of(List.of(day(0), day(2), 2L, 2L, 2L)), awaitRows(1, WORKING, "smf2.srv", 2));
        assertEquals(3, awaitRows(3, WORKING_XML, "smf2.srv").size());

        // another probe start time moves the working record to the archive, its XML rebuilt in fragment order
        smf.putData(new SmfDailyRecord("smf2.srv", day(5), day(6), 3, 3, 3, xml('c', 50), false));
        // The archived row takes STATS_DATE day(2) from the working record. Its 6500-character XML
        // comes back whole from three fragments, with highest SEQ 2.
        assertEquals(List.of(List.of(day(2), 2L, 2L, 2L, xml('b', 6500), 3L, 2)), awaitRows(1, ARCHIVED, "smf2.srv"));
        assertEquals(List.of(List.of(day(5), day(6), 3L, 3L, 3L)), awaitRows(1, WORKING, "smf2.srv", 3));

        // a midnight poll goes straight to the archive and removes the server's working rows
        smf.putData(new SmfDailyRecord("smf2.srv", day(5), day(7), 4, 4, 4, xml('d', 3001), true));
        assertEquals(List.of(List.of(day(2), 2L, 2L, 2L, xml('b', 6500), 3L, 2),
                List.of(day(7), 4L, 4L, 4L, xml('d', 3001), 2L, 1)), awaitRows(2, ARCHIVED, "smf2.srv"));
        // Waiting for zero rows shows the working record of day(5) is gone as well.
        awaitRows(0, "select * from SMFDAILYWORKINGSTATS where APP_SERVER_ID = 'smf2.srv'");
        awaitRows(0, WORKING_XML, "smf2.srv");
    }
}
