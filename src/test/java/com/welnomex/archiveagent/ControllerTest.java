/*
 * Runs ArchiveAgentController commands as separate JVMs against one agent that @BeforeAll starts
 * in a child JVM with the start command. Every JVM gets the same class path and system properties
 * from java(), with a temporary kernel directory and a properties file that sets port 9472 and
 * component id archiveagent-controller. The child's output goes to a log file that the tests poll
 * through await and logContains. The tests run in @Order sequence because they share that agent,
 * and the last one stops it.
 */
package com.welnomex.archiveagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.kernel.common.LookupAgentFactory;
import com.welnomex.kernel.common.ServiceAttribute;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * ArchiveAgentController's commands, each in a JVM of its own, against an agent started in a child JVM with
 * the system properties bin/archiveagent sets, on its own port and kernel directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerTest {
    /**
     * The component id written into controller.properties, and so part of the registration file
     * name ARCHIVEAGENT-archiveagent-controller.ser.
     */
    private static final String ID = "archiveagent-controller";

    @TempDir
    static Path dir;
    private static Process server;
    private static File log;

    /**
     * Builds, but does not start, a java command for ArchiveAgentController; stderr is merged into
     * stdout so one stream carries all output.
     */
    private static ProcessBuilder java(String... args) {
        String javaHome = System.getProperty("java.home");
        // The temporary directory leads the class path so the controller.properties written there
        // is the resource that archiveagent.propResource names; the security policy is the JDK's
        // own java.policy.
        String[] command = {javaHome + "/bin/java", "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                "-Dkernel.rfs.address=" + dir.resolve("kernel"), "-Dkernel.codebase=file:target/classes/",
                "-Djava.security.policy=" + javaHome + "/conf/security/java.policy",
                "-Darchiveagent.propResource=controller.properties", ArchiveAgentController.class.getName()};
        // The two copies put the command's arguments after the fixed part, so java("start") ends
        // with the class name followed by start.
        String[] all = new String[command.length + args.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        return new ProcessBuilder(all).redirectErrorStream(true);
    }

    /** Runs a command; returns what it printed, and its exit code as the last line. */
    private static String command(String... args) throws Exception {
        // The output is read to its end before waitFor, so a child that prints a lot cannot block
        // on a full pipe; the exit code is appended with no separator, so a silent success returns
        // just "0".
        Process process = java(args).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output + process.exitValue();
    }

    /**
     * Reads the whole file again on each call, since the child keeps appending to it.
     */
    private static String log() throws Exception {
        return Files.readString(log.toPath());
    }

    private static void await(Supplier<Boolean> condition) throws Exception {
        // Tries the condition up to 200 times, 100 ms apart, then asserts it once more with the
        // log as the failure message.
        for (int i = 0; i < 200 && !condition.get(); i++) Thread.sleep(100);
        assertTrue(condition.get(), log());
    }

    private static boolean logContains(String text) {
        // A failed read counts as not containing the text, so await keeps polling instead of
        // failing.
        try {
            return log().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @BeforeAll
    static void startAgent() throws Exception {
        // test.properties is copied with serverPortNumber and componentID replaced, so this agent
        // runs with its own port and id.
        Properties properties = new Properties();
        try (InputStream in = ControllerTest.class.getResourceAsStream("/test.properties")) {
            properties.load(in);
        }
        properties.setProperty("serverPortNumber", "9472");
        properties.setProperty("componentID", ID);
        try (FileOutputStream out = new FileOutputStream(dir.resolve("controller.properties").toFile())) {
            properties.store(out, null);
        }
        log = dir.resolve("agent.log").toFile();
        // The child's merged output goes to agent.log; startup counts as done once the log shows
        // START_LISTENING and the registration file exists.
        server = java("start").redirectOutput(log).start();
        await(() -> logContains("START_LISTENING") && dir.resolve("kernel/ARCHIVEAGENT-" + ID + ".ser").toFile().exists());
    }

    @AfterAll
    static void killAgent() {
        // Kills the child even if the stop test failed or never ran; after a successful stop it
        // has already exited.
        server.destroyForcibly();
    }

    @Test
    @Order(1)
    void startLogsItsStartupStartsTheDbAgentsListensAndRegisters() throws Exception {
        // The log already holds the startup lines written before the @BeforeAll wait ended.
        String started = log();
        assertTrue(started.indexOf("STARTUP_BEGIN") < started.indexOf("STARTUP_END"), started);
        assertTrue(started.contains("PollingAgent START") && started.contains("localport=9472"), started);
        assertTrue(new File(dir.toFile(), "kernel/ARCHIVEAGENT-" + ID + ".ser").exists());
    }

    @Test
    @Order(2)
    void pingPrintsTheAgentAndItsStartDate() throws Exception {
        // The pattern expects "up since" then two three-letter words, then a newline and the exit
        // code 0 that command() appends.
        assertTrue(command("ping").matches("Archiveagent " + ID + " up since \\w{3} \\w{3} .*\n0"));
    }

    @Test
    @Order(3)
    void statusPrintsTheServersSortedProperties() throws Exception {
        String status = command("status");
        // The properties print sorted, and in String order uppercase sorts before lowercase, so
        // ENABLE_DATATRIMMER comes before the java.* keys.
        assertTrue(status.startsWith("SERVER INFO:\n  ENABLE_DATATRIMMER=true\n  java.runtime.freememory="), status);
        for (String line : new String[] {"kernel.rfs.address=" + dir.resolve("kernel"), "server.componentid=" + ID,
                "server.host=localhost", "server.kernel.serviceid=", "server.port=9472", "server.queues.count=",
                "server.queues.valid=[", "server.startup.time=", "server.workers.count=1", "java.security.policy="}) {
            assertTrue(status.contains("\n  " + line), line + " in " + status);
        }
        // Plain status is expected to print no WORKER # sections, which fullstatus adds, and no
        // exception entry.
        assertFalse(status.contains("exception="), status);
        assertFalse(status.contains("WORKER #"), status);
    }

    @Test
    @Order(4)
    void fullstatusAddsWorkersDbAgentsAndThePool() throws Exception {
        // The lookup reads kernel.rfs.address, so it is pointed at the child's kernel directory
        // and gets its previous value back in the finally block.
        String kernel = System.setProperty("kernel.rfs.address", dir.resolve("kernel").toString());
        ArchiveAgentService service;
        try {
            service = (ArchiveAgentService) LookupAgentFactory.getInstance().getLookupAgent()
                    .lookup(new ServiceAttribute("ARCHIVEAGENT", ID)).getService();
        } finally {
            System.setProperty("kernel.rfs.address", kernel);
        }
        // The expected worker section shows both objects still queued, elements 2, enqueued 2 and
        // dequeued 0, so nothing is expected to take them from the collector queue meanwhile.
        Producer producer = service.getProducer("collector");
        producer.enqueue("one");
        producer.enqueue("two");
        try {
            String status = command("fullstatus");
            // The enqueues may not be counted on the first call, so fullstatus runs up to ten more
            // times until enqueued=2 shows.
            for (int i = 0; i < 10 && !status.contains("worker.queue.enqueued=2"); i++) status = command("fullstatus");
            assertTrue(status.contains("WORKER #1 INFO:\n  worker.componentid=\n  worker.queue.dequeued=0\n"
                    + "  worker.queue.elements=2\n  worker.queue.enqueued=2\n  worker.queue.name=collector\n"), status);
            assertTrue(status.contains("  worker.type=producer\n") && status.contains("  worker.type=servicer\n"), status);
            // Each DB agent reader or writer is expected as a line name=running.
            for (String agent : new String[] {"AvailabilityAgent.Reader", "MethodDataAgent.Writer", "PmiAgent.Reader",
                    "MemoryAgent.Reader", "PollingAgent.Reader", "SmfDailyAgent.Writer", "TrapAgent.Reader"}) {
                assertTrue(status.contains("\n  " + agent + "=running\n"), agent + " in " + status);
            }
            assertTrue(status.contains("DB Connection Pool INFO:\n  pool1.active="), status);
            // The last section is the data trimmer flag, followed by the exit code 0 that
            // command() appends.
            assertTrue(status.endsWith("Data Trimmer Enabled INFO:true\n0"), status);
        } finally {
            producer.close();
        }
    }

    @Test
    @Order(5)
    void debugInfoAndWarnChangeTheRunningAgentsLogLevel() throws Exception {
        // The debug level shows as a DEBUG NO_MORE_MESSAGE line from PollingReaderThread.
        command("debug");
        await(() -> logContains("DEBUG com.welnomex.archiveagent.polling.PollingReaderThread NO_MORE_MESSAGE"));

        // after warn the log falls silent: a ping's INFO line no longer shows
        command("warn");
        // First wait until the log stays still for half a second with no command, so lines still
        // being written do not pass for the ping's output.
        await(() -> logGrows(null) == false);
        assertFalse(logGrows("ping"), log());

        // after info a ping's INFO line shows again, and no DEBUG line follows
        command("info");
        await(() -> logGrows("ping"));
        // from marks the end of the log, so only what is written in the next 500 ms is checked for
        // DEBUG.
        int from = log().length();
        Thread.sleep(500);
        assertFalse(log().substring(from).contains(" DEBUG "), log().substring(from));
    }

    /** Whether the agent logs anything within half a second, after running the command if one is given. */
    private static boolean logGrows(String command) {
        // Supplier cannot throw checked exceptions, so failures are rethrown unchecked; the length
        // is taken before the command so the command's own log lines count as growth.
        try {
            int before = log().length();
            if (command != null) command(command);
            Thread.sleep(500);
            return log().length() > before;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Order(6)
    void stopEndsTheAgentAndLaterCommandsDoNotFindIt() throws Exception {
        // stop is expected to print nothing and exit 0, so command() returns just "0".
        assertEquals("0", command("stop"));
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
        assertTrue(log().contains("SHUTDOWN_END"), log());
        // Stopping removes the registration file, which is why the later ping is expected not to
        // find the agent.
        assertFalse(new File(dir.toFile(), "kernel/ARCHIVEAGENT-" + ID + ".ser").exists());

        String ping = command("ping");
        assertTrue(ping.startsWith("Archive Agent \"" + ID + "\" not found at kernel\n"), ping);
        // The exit code is the text after the last newline, where command() appends it.
        assertNotEquals("0", ping.substring(ping.lastIndexOf('\n') + 1));
    }
}
