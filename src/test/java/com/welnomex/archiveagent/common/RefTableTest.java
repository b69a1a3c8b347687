/*
 * Checks TextStringRefTable and CommonRefTable against the TEXTSTRING and PROBES tables through
 * one shared helper: each name gets one id, repeat calls give the same id, and a second instance
 * on the same table returns the ids the first one stored.
 */
package com.welnomex.archiveagent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welnomex.archiveagent.AgentFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reference tables: one id per distinct name, kept in the database across instances. */
class RefTableTest {

    @BeforeAll
    static void start() throws Exception {
        AgentFixture.start();
    }

    /**
     * first assigns the ids; second is a separate instance expected to return them, so they must
     * come from the database rather than from first's memory.
     */
    private static void givesOneIdPerNameAndTheStoredIdsToANewInstance(RefTable first, RefTable second) {
        int alpha = first.getId("ref.alpha");
        int beta = first.getId("ref.beta");
        assertNotEquals(alpha, beta);
        assertEquals(alpha, first.getId("ref.alpha"));
        // Empty string and null share an id, and the last check ties a single space on first to
        // null on second, so blank names map to one stored id.
        assertEquals(first.getId(""), first.getId(null));

        assertEquals(beta, second.getId("ref.beta"));
        assertEquals(alpha, second.getId("ref.alpha"));
        assertEquals(first.getId(" "), second.getId(null));
    }

    @Test
    void textStringRefTable() throws Exception {
        Configuration config = new Configuration();
        givesOneIdPerNameAndTheStoredIdsToANewInstance(
                new TextStringRefTable(config, "TEXTSTRING", "ID", "TEXTSTRING", 10),
                new TextStringRefTable(config, "TEXTSTRING", "ID", "TEXTSTRING", 10));
    }

    @Test
    void aNewTextStringRefTableLoadsTheStoredStrings() throws Exception {
        // The row is deleted after the table is built, so finding 990001 shows the stored strings
        // were read while constructing, not at lookup.
        AgentFixture.rows("insert into TEXTSTRING (ID, TEXTSTRING) values (990001, 'ref.stored')");
        TextStringRefTable table = new TextStringRefTable(new Configuration(), "TEXTSTRING", "ID", "TEXTSTRING", 10);
        AgentFixture.rows("delete from TEXTSTRING where ID = 990001");
        assertEquals(990001, table.getId("ref.stored"));
    }

    @Test
    void commonRefTable() throws Exception {
        Configuration config = new Configuration();
        givesOneIdPerNameAndTheStoredIdsToANewInstance(new CommonRefTable(config, "PROBES", "ID", "PROBEID", 10),
                new CommonRefTable(config, "PROBES", "ID", "PROBEID", 10));
    }
}
