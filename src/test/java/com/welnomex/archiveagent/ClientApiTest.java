/*
 * Exercises the agent's client API against the in-process server that AgentFixture starts once per
 * JVM. The @BeforeAll step finds the service the way a collector would, through the kernel lookup
 * agent under type ARCHIVEAGENT and id archiveagent-test, and every test shares that one service.
 * Producers and consumers from the service move objects through the server, so reads poll until
 * the data arrives. The last test reads the server's worker list through a Servicer.
 */
package com.welnomex.archiveagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.common.log.Log;
import com.welnomex.kernel.common.LookupAgentFactory;
import com.welnomex.kernel.common.ServiceAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client API as a collector meets it through the kernel lookup, and the controller's option check. */
class ClientApiTest {
    /**
     * Set once in lookUpTheAgent and shared by all tests.
     */
    private static ArchiveAgentService service;

    @BeforeAll
    static void lookUpTheAgent() throws Exception {
        // start runs first so that the server is up and its registration file exists before the
        // kernel lookup.
        AgentFixture.start();
        service = (ArchiveAgentService) LookupAgentFactory.getInstance().getLookupAgent()
                .lookup(new ServiceAttribute("ARCHIVEAGENT", "archiveagent-test")).getService();
    }

    /** The next object the consumer gets, waiting (5 s at most) for the producer's data to arrive. */
    private static Object next(Consumer consumer) throws Exception {
        // dequeue gives null while nothing is waiting, so it is tried once at once and then up to
        // 100 more times 50 ms apart; null comes back if nothing arrived.
        Object next = consumer.dequeue();
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = consumer.dequeue();
        }
        return next;
    }

    @Test
    void aWrongOrMissingOptionIsRefused() throws Exception {
        // The done predicate holds at once, so printedUntil captures what the two calls print and
        // nothing later.
        String printed = AgentFixture.printedUntil(() -> {
            ArchiveAgentController.main(new String[] {"restart"});
            ArchiveAgentController.main(new String[0]);
        }, out -> true);
        // An unknown option and an empty argument list are each expected to print the same line,
        // hence two copies.
        assertEquals("unrecognized ArchiveAgentController option\n".repeat(2), printed);
    }

    @Test
    void aProducersObjectsReachAConsumerInOrderAndDumpLogsTheQueues() throws Exception {
        Producer producer = service.getProducer("collector");
        Consumer consumer = service.getConsumer("collector");
        producer.enqueue("first");
        producer.enqueue(List.of(2, 3));
        assertEquals("first", next(consumer));
        assertEquals(List.of(2, 3), next(consumer));
        // Both objects were taken, so a further dequeue is expected to give null rather than wait.
        assertNull(consumer.dequeue());

        // The dumps are read from standard output with the QueueManager level set to 10000; the
        // finally block sets it to 20000 again even when an assertion fails.
        Log.setLogLevelForPattern("com.welnomex.archiveagent.QueueManager", 10000);
        try {
            String state = "QueueType: collector\nTotal Enqueued: 2\nTotal Dequeued: 2";
            String dumped = AgentFixture.printedUntil(() -> {
                producer.dump();
                consumer.dump();
            }, out -> out.split(state, -1).length > 2);
            assertEquals(2, dumped.split(state, -1).length - 1, dumped);
        } finally {
            Log.setLogLevelForPattern("com.welnomex.archiveagent.QueueManager", 20000);
            producer.close();
            consumer.close();
        }
    }

    @Test
    void queueTypesOutsideTheSettingsAreRefused() {
        // nosuch is not a served queue type, and producers, consumers and in-process consumers are
        // all expected to refuse it.
        assertThrows(ArchiveAgentExceptionInvalidQueueType.class, () -> service.getProducer("nosuch"));
        assertThrows(ArchiveAgentExceptionInvalidQueueType.class, () -> service.getConsumer("nosuch"));
        assertThrows(ArchiveAgentExceptionInvalidQueueType.class, () -> service.getInProcessConsumer("nosuch"));
    }

    @Test
    void theHandshakesCarryTheClientsComponentIdAndAProducersProbe() throws Exception {
        ArchiveAgentProperties properties = new ArchiveAgentProperties();
        // The third argument joins a component id and a probe id with ###, and the worker list is
        // expected to show them apart, as componentid collector-7 and probeid probe-9.
        Producer producer = new ProducerImpl("polling", properties, "collector-7###probe-9");
        try {
            List<String> workers = new ArrayList<>();
            for (int i = 0; i < 50 && !workers.contains("producer collector-7 probe-9 polling"); i++) {
                // The first pass reads the state at once and later passes wait 100 ms, up to 50
                // passes, since the producer's worker may not be listed yet.
                Thread.sleep(i == 0 ? 0 : 100);
                workers.clear();
                // dumpState is expected to give a HashMap whose worker entry is a list of
                // Properties, one per worker; the list is rebuilt on each pass.
                HashMap state = (HashMap) new Servicer(properties, "console-3").dumpState();
                for (Object worker : (ArrayList) state.get("worker")) {
                    Properties p = (Properties) worker;
                    workers.add(p.getProperty("worker.type") + " " + p.getProperty("worker.componentid") + " "
                            + p.getProperty("worker.probeid") + " " + p.getProperty("worker.queue.name"));
                }
            }
            assertTrue(workers.contains("producer collector-7 probe-9 polling"), workers.toString());
            // The Servicer making the query is itself a worker, with its component id but no probe
            // or queue name, so both absent properties print as null.
            assertTrue(workers.contains("servicer console-3 null null"), workers.toString());
        } finally {
            producer.close();
        }
    }
}
