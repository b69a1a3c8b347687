/*
 * Tests Queue, QueueList and QueueManager directly, with no server. Each Queue built here
 * registers under its name with the QueueManager singleton, so each test uses a name of its own,
 * and the manager test counts queue types against a baseline taken at its start.
 */
package com.welnomex.archiveagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The queue core that every job rests on: Queue, QueueList and QueueManager. */
class QueueTest {

    @Test
    void queueGivesElementsInOrderWrapsAroundAndCountsAfterTheWrap() {
        // Capacity 3 gives slots 0 to 2; a goes to 0, b to 1, c to 2, d wraps to 0, so the
        // producer index ends at 1.
        Queue queue = new Queue("queueTest.order", 3);
        // An empty queue gives null rather than throwing.
        assertNull(queue.dequeue());
        queue.enqueue("a");
        queue.enqueue("b");
        assertEquals(2, queue.getElementsAvailable());
        assertEquals("a", queue.dequeue());
        assertEquals("b", queue.dequeue());
        assertNull(queue.dequeue());

        queue.enqueue("c");
        queue.enqueue("d");
        assertEquals(1, queue.getIndexProducer());
        assertEquals(2, queue.getElementsAvailable());
        assertEquals("c", queue.dequeue());
        assertEquals("d", queue.dequeue());
        assertNull(queue.dequeue());
        // The totals count every enqueue and dequeue, across the wrap.
        assertEquals(4, queue.getTotalEnqueued());
        assertEquals(4, queue.getTotalDequeued());
    }

    @Test
    void aFullQueueKeepsItsUnreadElementsAndDropsTheNewOne() {
        // With capacity 3 the queue holds only two elements: the third enqueue is dropped rather
        // than overwriting a, and the count stays 2.
        Queue queue = new Queue("queueTest.full", 3);
        queue.enqueue("a");
        queue.enqueue("b");
        queue.enqueue("c");
        assertEquals(2, queue.getElementsAvailable());
        assertEquals("a", queue.dequeue());
        assertEquals("b", queue.dequeue());
        assertNull(queue.dequeue());
    }

    @Test
    void queueListServesRoundRobinSkippingEmptyQueues() {
        QueueList list = new QueueList();
        assertNull(list.getNextAvailableQueue());
        Queue first = new Queue("queueTest.list", 8);
        Queue second = new Queue("queueTest.list", 8);
        Queue empty = new Queue("queueTest.list", 8);
        list.addQueue(first);
        list.addQueue(second);
        list.addQueue(empty);
        // Adding first again leaves the size at 3, so the list holds each queue once.
        list.addQueue(first);
        assertEquals(3, list.size());
        first.enqueue("1");
        first.enqueue("2");
        second.enqueue("3");

        assertSame(first, list.getNextAvailableQueue());
        assertSame(second, list.getNextAvailableQueue());
        // The third call passes over the empty queue and comes round to first, which still has
        // elements; getNextAvailableQueue picks a queue without dequeuing from it.
        assertSame(first, list.getNextAvailableQueue());
        first.dequeue();
        first.dequeue();
        second.dequeue();
        // Once every queue is drained the list gives null.
        assertNull(list.getNextAvailableQueue());
    }

    @Test
    void queueManagerRegistersNewQueuesAndDropsATypeWithItsLastQueue() throws Exception {
        QueueManager manager = QueueManager.getInstance();
        // Queues of other tests may already be registered under other names, so the type count is
        // checked against this baseline.
        int types = manager.numQueueTypes();
        Queue one = new Queue("queueTest.manager", 4);
        Queue two = new Queue("queueTest.manager", 4);
        assertEquals(2, manager.numQueues("queueTest.manager"));
        assertEquals(types + 1, manager.numQueueTypes());
        two.enqueue("x");
        assertSame(two, manager.getNextAvailableQueue("queueTest.manager"));

        // doneProducing takes a queue out of the manager; when the last one goes the type goes
        // too, and both a lookup and a repeated doneProducing throw ArchiveAgentExceptionNoQueues.
        one.doneProducing();
        assertEquals(1, manager.numQueues("queueTest.manager"));
        two.doneProducing();
        assertEquals(0, manager.numQueues("queueTest.manager"));
        assertEquals(types, manager.numQueueTypes());
        assertThrows(ArchiveAgentExceptionNoQueues.class, () -> manager.getNextAvailableQueue("queueTest.manager"));
        assertThrows(ArchiveAgentExceptionNoQueues.class, two::doneProducing);
    }
}
