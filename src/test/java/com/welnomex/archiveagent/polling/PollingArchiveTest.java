/*
 * Sends web server polling records to the "polling" queue and checks the WEBSERVERCHARTDATA rows
 * of servers 71, 72 and id 0.
 */
package com.welnomex.archiveagent.polling;

import static com.welnomex.archiveagent.AgentFixture.awaitRows;
import static com.welnomex.archiveagent.AgentFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnomex.model.PollingStatRecord;
import java.sql.Timestamp;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The polling queue: web server figures into WEBSERVERCHARTDATA. */
class PollingArchiveTest {

    @Test
    void pollingStatsAreStoredAndAPendingDeleteRemovesThatServersRows() throws Exception {
        long now = System.currentTimeMillis();
        // The query includes server id 0, so a row written for it would be counted.
        String rows = "select * from WEBSERVERCHARTDATA where SERVERID in (0, 71, 72) order by SERVERID";
        // The time is sent as a string of epoch milliseconds and is expected back as the Timestamp
        // of that value.
        send("polling", new PollingStatRecord(71, false, "10.1.1.1", 80, String.valueOf(now), 500, 5, 100),
                new PollingStatRecord(72, false, "10.1.1.2", 8080, String.valueOf(now), 900, 3, 300));
        assertEquals(List.of(List.of(71, "10.1.1.1", 80, new Timestamp(now), 500, 5, 100),
                List.of(72, "10.1.1.2", 8080, new Timestamp(now), 900, 3, 300)), awaitRows(2, rows));

        // a record without a server id writes nothing; a pending delete removes that server's rows
        send("polling", new PollingStatRecord(0, false, "10.1.1.3", 80, String.valueOf(now), 1, 1, 1),
                new PollingStatRecord(71, true, null, 0, null, 0, 0, 0));
        // Only one row may remain, server 72: no row for id 0 and none left for 71.
        assertEquals(72, awaitRows(1, rows).get(0).get(0));
    }
}
