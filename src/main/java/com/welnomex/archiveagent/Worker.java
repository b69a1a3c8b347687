package com.welnomex.archiveagent;

import com.welnomex.archiveagent.pmi.smf.SmfDailyAgent;
import com.welnomex.common.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.MarshalledObject;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A worker thread for the client.
 */
class Worker implements Runnable {
    /* a constant for the copyright string */
    private static final String copyright = "(c) 2002-2003 Example Vendor Ltd.\n" + "All Rights Reserved\n";

    private Socket client;

    private int workerType = 0;

    /* a producer worker type */
    private static final int WT_PRODUCER = 1;

    /* a consumer worker type */
    private static final int WT_CONSUMER = 2;

    /* a servicer worker type */
    private static final int WT_SERVICER = 3;

    /* this is the default size of a queue */
    private static final int defaultQueueSize = 1024;

    /* the classes that the clients' messages may be made of: the JDK's and the product's */
    private static final ObjectInputFilter messageFilter = ObjectInputFilter.Config.createFilter("java.**;com.welnomex.**;!*");

    private static Log log;

    /* the queue controlled by the client */
    private String queueType;

    private int queueSize;

    private Queue queue = null;

    /*
     * the object streams over the client socket
     */
    private ObjectInputStream socketIn = null;

    private ObjectOutputStream socketOut = null;

    private String _cid;

    private Date _startup;

    private String probeDetails = null;

    /**
     * WorkerThread.
     * 
     * @param client the client socket
     * @exception ArchiveAgentExceptionBadControlMessage the archive agent exception bad control message
     */
    Worker(Socket client) throws ArchiveAgentExceptionBadControlMessage {
        this.client = client;
        log = new Log(this.getClass());
        _startup = new Date();
        Message message = null;

        try {
            client.setTcpNoDelay(true);
            // The ObjectInputStream constructor reads the client's stream header, so it blocks
            // until the client has opened its output stream; the ObjectOutputStream constructor
            // below writes this side's header.
            socketIn = new ObjectInputStream(client.getInputStream());
            // The filter has to be in place before the first readObject. It admits only classes
            // under java and com.welnomex and rejects every other class in a client's message.
            socketIn.setObjectInputFilter(messageFilter);
            socketOut = new ObjectOutputStream(client.getOutputStream());
        } catch (IOException e) {
            log.error("UNEXPECTED_EXCEPTION", e);
        }

        try {
            message = (Message) (socketIn.readObject());
        } catch (java.io.EOFException e1) {
            log.error("UNEXPECTED_EXCEPTION", e1);
            // On end of stream the constructor returns normally with workerType still 0, so run()
            // logs BAD_WORKER_TYPE and only registers and unregisters.
            this.closeConnection();
            return;
        } catch (java.lang.ClassNotFoundException e2) {
            log.error("UNEXPECTED_EXCEPTION", e2);
        } catch (OptionalDataException e3) {
            log.error("UNEXPECTED_EXCEPTION", e3);
        } catch (java.io.IOException e4) {
            log.error("UNEXPECTED_EXCEPTION", e4);
        } catch (Throwable t) {
            log.error("UNEXPECTED_EXCEPTION", t);
        }

        // Every read failure except end of stream leaves message null and ends up here, again
        // leaving workerType at 0.
        if (message == null) {
            this.closeConnection();
            log.error("UNEXPECTED_EXCEPTION", "null message");
            return;
        }

        /* what kind of client does this init info request? (0 producer, 1 consumer, 2 servicer) */
        if (message.getMessageType() == Message.MT_NEW_PRODUCER_CLIENT) {
            workerType = WT_PRODUCER;
            this.initializeProducerClient(message);
            log.info("CONNECTION_ESTABLISHED_PRODUCER", new Object[] { this.client.toString(), _cid });
        } else if (message.getMessageType() == Message.MT_NEW_CONSUMER_CLIENT) {
            workerType = WT_CONSUMER;
            this.initializeConsumerClient(message);
            log.info("CONNECTION_ESTABLISHED_CONSUMER", new Object[] { this.client.toString(), _cid });
        } else if (message.getMessageType() == Message.MT_NEW_SERVICER_CLIENT) {
            workerType = WT_SERVICER;
            this.initializeServicerClient(message);
            log.info("CONNECTION_ESTABLISHED_SERVICER", new Object[] { this.client.toString(), _cid });
        } else {
            // unrecognized or bad message type
            throw new ArchiveAgentExceptionBadControlMessage(message.getMessageType());
        }
    }

    /**
     * This method starts the thread.
     */
    public void run() {
        try {
            // register ourselves with the server
            this.registerWorker();

            // execute producer code, consumer code or servicer code,
            // depending on the worker type
            if (workerType == WT_PRODUCER) {
                this.runProducer();
            } else if (workerType == WT_CONSUMER) {
                this.runConsumer();
            } else if (workerType == WT_SERVICER) {
                this.runServicer();
            } else {
                log.error("BAD_WORKER_TYPE");
            }
        } catch (Exception e) {
            log.warn("UNEXPECTED_EXCEPTION", e);
        } finally {
            // unregister ourselves from the server
            this.unregisterWorker();
        }
    }

    /**
     * This method closes all socket streams.
     */
    private void closeConnection() {
        // Each close has its own try so that one failing close does not skip the others. The
        // socket itself is closed last.
        try {
            if (socketIn != null)
                socketIn.close();
        } catch (Exception e) {
        }

        try {
            if (socketOut != null)
                socketOut.close();
        } catch (Exception e) {
        }

        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
        }
    }

    /**
     * This method manages a producer client thread: It waits for a message from the client (producer) and then adds on to the
     * producer's own queue.
     * <p>
     * The producer thread lives as long as the client is connected. If the client disconnects, the producer informs the queue
     * that production is over.
     */
    private void runProducer() {
        while (true) {
            Message message = null;

            // read the data message
            try {
                message = (Message) (socketIn.readObject());
            } catch (EOFException e1) {
                log.debug("BROKEN_CONNECTION_PRODUCER", _cid);
                if (queue != null) {
                    try {
                        // This can throw ArchiveAgentExceptionNoQueues, which is logged so that
                        // the connection is still closed.
                        queue.doneProducing();
                    } catch (ArchiveAgentExceptionNoQueues e_noQueues) {
                        log.warn("NO_QUEUES", e_noQueues);
                    }
                }
                this.closeConnection();
                return;
            } catch (java.lang.ClassNotFoundException e2) {
                log.error("UNEXPECTED_EXCEPTION", e2);
            } catch (OptionalDataException e3) {
                log.error("UNEXPECTED_EXCEPTION", e3);
            } catch (SocketException e4) {
                log.debug("UNEXPECTED_EXCEPTION", e4);
            } catch (IOException e5) {
                log.error("UNEXPECTED_EXCEPTION", e5);
            } catch (Throwable t) {
                log.error("UNEXPECTED_EXCEPTION", t);
            }

            if (message == null) {
                // broken connection
                // inform the queue that no more entries will be added to it
                log.info("BROKEN_CONNECTION_PRODUCER", _cid);
                if (queue != null) {
                    try {
                        queue.doneProducing();
                    } catch (ArchiveAgentExceptionNoQueues e_noQueues) {
                        log.warn("NO_QUEUES", e_noQueues);
                    }
                }
                this.closeConnection();
                break;
            }

            if (message.getMessageType() == Message.MT_DUMP) {
                // status dump request
                QueueManager.getInstance().dump();
            } else if (message.getMessageType() == Message.MT_DATA) {
                // enqueue the data
                queue.enqueue(message.getDataObject());
            } else {
                // bad message type
                log.warn("BAD_DATA_MESSAGE_TYPE");
            }
        }
    }

    /**
     * This method manages a consumer client thread: It services the consumer client requests by returning data taken from the
     * next available queue for the consumer's queue type.
     */
    private void runConsumer() {
        Queue consumeFromQueue = null;

        while (true) {
            Message message = null;

            // read the data message
            try {
                message = (Message) (socketIn.readObject());
            } catch (EOFException e1) {
                log.info("BROKEN_CONNECTION_CONSUMER", _cid);
                if (queue != null) {
                    queue.doneConsuming();
                }
                this.closeConnection();
                return;
            } catch (java.lang.ClassNotFoundException e2) {
                log.error("UNEXPECTED_EXCEPTION", e2);
            } catch (OptionalDataException e3) {
                log.error("UNEXPECTED_EXCEPTION", e3);
            } catch (SocketException e4) {
                log.debug("UNEXPECTED_EXCEPTION", e4);
            } catch (IOException e5) {
                log.error("UNEXPECTED_EXCEPTION", e5);
            } catch (Throwable t) {
                log.error("UNEXPECTED_EXCEPTION", t);
            }

            if (message == null) {
                // broken connection

                /*
                 * Inform the queue that no more entries will be taken from it; no exception escapes this code.
                 */
                log.info("BROKEN_CONNECTION_CONSUMER", _cid);
                // Everything is caught so that closeConnection below always runs.
                try {
                    if (queue != null) {
                        queue.doneConsuming();
                    }
                } catch (Throwable t) {
                    // this should not happen but let's be safe
                    log.warn("UNEXPECTED_EXCEPTION", t);
                }

                this.closeConnection();

                break;
            }

            if (message.getMessageType() == Message.MT_DUMP) {
                // status dump request
                QueueManager.getInstance().dump();
            } else if (message.getMessageType() == Message.MT_READY_TO_CONSUME) {
                // return the data from the next available queue
                Object data = null; // could be a null

                // get queue with data
                try {
                    consumeFromQueue = QueueManager.getInstance().getNextAvailableQueue(queueType);
                } catch (ArchiveAgentExceptionNoQueues e) {
                    consumeFromQueue = null;
                }

                if (consumeFromQueue != null) {
                    data = consumeFromQueue.dequeue();
                    // The queue is looked up again on every request, so the next request may be
                    // served from a different queue.
                    consumeFromQueue = null;
                }

                // send consumed data
                try {
                    socketOut.writeObject(new Message(data));
                    // Resetting clears the stream's table of already-written objects. Without it,
                    // a later object written again would go out as a back-reference, and the table
                    // would keep growing for the whole connection.
                    socketOut.reset();
                } catch (java.io.IOException e) {
                    log.error("UNEXPECTED_EXCEPTION", e);
                }
            } else {
                // bad message type
                log.warn("BAD_DATA_MESSAGE_TYPE");
            }
        }
    }

    /**
     * This method manages a servicer client thread: It services different kinds of requests by returning the relevant data to
     * the client.
     */
    @SuppressWarnings("unchecked")
    private void runServicer() {
        while (true) {
            Message message = null;

            // read the data message
            try {
                message = (Message) (socketIn.readObject());
            } catch (EOFException e1) {
                log.info("BROKEN_CONNECTION_SERVICER", _cid);
                if (queue != null) {
                    queue.doneConsuming();
                }
                this.closeConnection();
                return;
            } catch (java.lang.ClassNotFoundException e2) {
                log.error("UNEXPECTED_EXCEPTION", e2);
            } catch (OptionalDataException e3) {
                log.error("UNEXPECTED_EXCEPTION", e3);
            } catch (SocketException e4) {
                log.debug("UNEXPECTED_EXCEPTION", e4);
            } catch (IOException e5) {
                log.error("UNEXPECTED_EXCEPTION", e5);
            } catch (Throwable t) {
                log.error("UNEXPECTED_EXCEPTION", t);
            }

            if (message == null) {
                // broken connection
                log.info("BROKEN_CONNECTION_SERVICER", _cid);
                this.closeConnection();
                return;
            }

            Message reply = null;
            switch (message.getMessageType()) {
            // These types are accepted, but no reply is written.
            case Message.MT_START:
            case Message.MT_RESTART:
            case Message.MT_GET_MONITORED_RESOURCES:
                break;
            case Message.MT_STOP:
                // shutdown request, taken only from this machine
                if (client.getInetAddress().isLoopbackAddress() || client.getInetAddress().equals(client.getLocalAddress())) {
                    Server.getInstance().shutdown();
                } else {
                    log.warn("SHUTDOWN_REFUSED", client.toString());
                }
                break;
            case Message.MT_DUMP_STATE:
                // state request
                HashMap state = new HashMap();
                state.put("server", Server.getInstance().getState());
                state.put("worker", Server.getInstance().getWorkerState());
                state.put("DBAgents", Server.getInstance().getDBAgentsState());
                state.put("DBConnectionPool", Server.getInstance().getDBConnectionPoolState());
                state.put("ENABLE_DATATRIMMER", Server.getInstance().getState().getProperty("ENABLE_DATATRIMMER"));
                reply = new Message(state);
                break;
            case Message.MT_PING:
                // info request
                reply = new Message("Archiveagent " + Server.getInstance().getComponentId() + " up since "
                        + Server.getInstance().getStartDate());
                break;
            case Message.MT_CHANGE_LOG_LEVEL:
                // set log level request
                Log.setLogLevelForPattern("", (Integer) message.getDataObject());
                break;
            case Message.MT_GET_SMF_SERVICE:
                // SMF service request
                MarshalledObject obj = null;
                try {
                    // The service is serialized when the MarshalledObject is built. If that fails,
                    // obj stays null and the reply still goes out carrying null.
                    obj = new MarshalledObject(SmfDailyAgent.getInstance().getService());
                } catch (Exception e) {
                    log.error("UNEXPECTED_EXCEPTION", e);
                }
                reply = new Message(obj);
                break;
            // Unlike producers and consumers, which log an unknown type and keep reading, a
            // servicer drops the connection.
            default:
                log.warn("BAD_DATA_MESSAGE_TYPE");
                this.closeConnection();
                return;
            }

            if (reply != null) {
                // Servicer replies are written without a reset, unlike consumer replies.
                try {
                    socketOut.writeObject(reply);

                } catch (java.io.IOException e) {
                    log.error("UNEXPECTED_EXCEPTION", e);
                }
            }
        }
    }

    /**
     * This method initializes a producer client:
     * <ul>
     * <li> It copies the queue type and finds its priority from the config file.
     * <li> It sets the priority of the worker thread.
     * <li> It creates the queue.
     * </ul>
     */
    private void initializeProducerClient(Message message) {
        // The thread name and priority set here belong to the thread running the constructor. They
        // reach run() only if the same thread runs both.
        Thread.currentThread().setName("ProducerClientWorkerThread");
        HashMap data = (HashMap) message.getDataObject();
        String qType = (String) data.get("queueType");
        _cid = (String) data.get("cid");
        if (_cid != null) {
            // StringTokenizer treats each '#' as a delimiter on its own and skips runs of them.
            // For example, "abc###p1" gives component "abc" and probe "p1", but "a#b" also splits
            // into "a" and "b". A cid with no tokens is left as it came.
            StringTokenizer st = new StringTokenizer(_cid, "###");
            if (st.hasMoreElements()) {
                _cid = st.nextToken();
                if (st.hasMoreElements()) {
                    this.probeDetails = st.nextToken();
                }
            }
        }
        log.debug("INITIALIZE_PRODUCER", new Object[] { qType, _cid });

        // is the queue type passed in by the client valid?
        boolean valid = false;
        Iterator iterator = Server.getInstance().getArchiveAgentProperties().getValidQueueTypes().iterator();
        while (iterator.hasNext()) {
            // qType comes from the client map and must not be null, or equals throws out of the
            // constructor. An unknown type is only logged, and setup continues with it.
            if (qType.equals((String) iterator.next())) {
                valid = true;
                break;
            }
        }
        if (valid == false) {
            log.warn("INVALID_QUEUE_TYPE", qType);
        }

        // establish the queue type for this producer
        this.queueType = qType;
        String priorityString = Server.getInstance().getArchiveAgentProperties().getProperties().getProperty(
                "queues." + qType + ".priority");
        if (priorityString == null) {
            log.warn("MISSING_PRIORITY", new Object[] { qType, String.valueOf(Thread.currentThread().getPriority()) });
        } else {
            // A non-numeric value throws NumberFormatException. setPriority throws
            // IllegalArgumentException outside Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10).
            int priority = new Integer(priorityString).intValue();
            Thread.currentThread().setPriority(priority);
        }

        // establish the queue size for this producer
        this.queueSize = defaultQueueSize;
        String queueSizeString = Server.getInstance().getArchiveAgentProperties().getProperties().getProperty(
                "queues." + qType + ".size");
        if (queueSizeString == null) {
            log.warn("MISSING_SIZE", new Object[] { qType, String.valueOf(queueSize) });
        } else {
            // For example, a "queues.X.size" of 4096 replaces the default of 1024. A non-numeric
            // value throws NumberFormatException.
            this.queueSize = new Integer(queueSizeString).intValue();
        }

        // instantiate a queue
        this.queue = new Queue(qType, queueSize);
    }

    /**
     * This method initializes a consumer client: It copies the queue type and finds its priority from the config file. It sets
     * the priority of the worker thread.
     */
    private void initializeConsumerClient(Message message) {
        Thread.currentThread().setName("ConsumerClientWorkerThread");
        // Unlike a producer, a consumer creates no queue of its own and takes from any queue of
        // its type.
        HashMap data = (HashMap) message.getDataObject();
        String qType = (String) data.get("queueType");
        _cid = (String) data.get("cid");
        log.debug("INITIALIZE_CONSUMER", new Object[] { qType, _cid });

        // is the queue type valid?
        boolean valid = false;
        Iterator iterator = Server.getInstance().getArchiveAgentProperties().getValidQueueTypes().iterator();
        while (iterator.hasNext()) {
            if (qType.equals((String) iterator.next())) {
                valid = true;
                break;
            }
        }
        if (valid == false) {
            log.warn("INVALID_QUEUE_TYPE", qType);
        }

        // establish the queue type for this consumer
        this.queueType = qType;
        String priorityString = Server.getInstance().getArchiveAgentProperties().getProperties().getProperty(
                "queues." + qType + ".priority");
        if (priorityString == null) {
            log.warn("MISSING_PRIORITY", new Object[] { qType, String.valueOf(Thread.currentThread().getPriority()) });
        } else {
            int priority = new Integer(priorityString).intValue();
            Thread.currentThread().setPriority(priority);
        }
    }

    private void initializeServicerClient(Message message) {
        Thread.currentThread().setName("ServicerClientWorkerThread");
        // A servicer only reads "cid". It has no queue type, priority or queue.
        HashMap data = (HashMap) message.getDataObject();
        _cid = (String) data.get("cid");
        log.debug("INITIALIZE_SERVICER", _cid);
    }

    /**
     * Maps the numeric worker type to its name; 0 or any other value gives "unknown".
     */
    public String getWorkerType() {
        /* what kind of worker are we? */
        switch (workerType) {
        case WT_PRODUCER:
            return "producer";
        case WT_CONSUMER:
            return "consumer";
        case WT_SERVICER:
            return "servicer";
        default:
            return "unknown";
        }
    }

    private void registerWorker() {
        Server.getInstance().registerWorker(this);
    }

    private void unregisterWorker() {
        Server.getInstance().unregisterWorker(this);
    }

    Properties getState() {
        Properties props = new Properties();
        try {
            // An absent cid is reported as an empty string, because Properties rejects null
            // values.
            props.setProperty("worker.componentid", _cid == null ? "" : _cid);
            if (this.probeDetails != null)
                props.setProperty("worker.probeid", this.probeDetails);
            props.setProperty("worker.type", this.getWorkerType());
            props.setProperty("worker.socket.localport", String.valueOf(client.getLocalPort()));
            props.setProperty("worker.socket.localaddress", client.getLocalAddress().toString());
            props.setProperty("worker.socket.port", String.valueOf(client.getPort()));
            props.setProperty("worker.socket.address", client.getInetAddress().toString());
            props.setProperty("worker.startup.time", this._startup.toString());
            if (this.queueType != null) {
                props.setProperty("worker.queue.name", this.queueType);
            }
            if (this.queue != null) {
                props.setProperty("worker.queue.enqueued", String.valueOf(this.queue.getTotalEnqueued()));
                props.setProperty("worker.queue.dequeued", String.valueOf(this.queue.getTotalDequeued()));
                props.setProperty("worker.queue.elements", String.valueOf(this.queue.getElementsAvailable()));
            }
        } catch (Exception e) {
            props.setProperty("exception", e.toString());
        }

        return props;
    }
}
