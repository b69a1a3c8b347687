/*
 * Starts DbAgents.main in a child JVM with test.properties, types status and quit on its input,
 * and checks the prompt, the exit code and that the polling agent stopped.
 */
package com.welnomex.archiveagent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.archiveagent.AgentFixture;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** DbAgents.main in a child JVM: starts the agents, prompts from the message bundle, stops them on quit. */
class DbAgentsMainTest {

    @Test
    void runsTheAgentsUntilQuit() throws Exception {
        // Runs first so the test schema exists before the child's agents connect.
        AgentFixture.start();
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), "-Darchiveagent.propResource=test.properties",
                DbAgents.class.getName()).redirectErrorStream(true).start();
        // Both lines are written and stdin closed before reading, so the child sees end of input
        // after quit.
        process.getOutputStream().write("status\nquit\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        // split with limit -1 counts occurrences as parts minus one; the prompt is expected
        // exactly twice.
        assertEquals(2, output.split("Type quit to stop the Archive Agent's DB agents.", -1).length - 1, output);
        assertTrue(output.contains("PollingAgent STOP"), output);
    }
}
