/*
 * Starts the archive agent server and runs its connection loop. main builds the Server, whose
 * constructor calls startup() to create the properties, the service implementation and the worker
 * list. It then tries to start the DbAgents, runs the listening loop on its own thread and
 * registers with the kernel. The loop wraps each accepted socket in a Worker on a new thread, and
 * workers add and remove themselves through registerWorker and unregisterWorker. getState and the
 * other state getters report on the server, and shutdown() leaves the kernel, stops the agents,
 * closes the socket and exits.
 */
package com.welnomex.archiveagent;

import com.welnomex.archiveagent.common.DbAgents;
import com.welnomex.common.database.DbConnectionDriver;
import com.welnomex.common.log.Log;
import com.welnomex.kernel.common.WelnomexService;
import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.ServiceAttribute;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Server is the main service of the archiveagent server component.  It's responsibilities include listening
 * for incoming worker connections from a Consumer and farming them out as Workers.
 */
public class Server extends WelnomexService implements Runnable {
    
    public static final String COPYRIGHT=
        "Licensed Materials - Property of Example Vendor\n" +
        "5724-L62\n" +
        "\n" +
        "(C) Copyright Example Vendor 2004 All Rights Reserved.\n" +
        "\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" +
        "\n" +
        "@(#)26  1.1.1.1  archiveagent/src/java/com/welnomex/archiveagent/Server.java, am_archiveagent, claret, 20050609070012 5/12/05 15:21:32\n";
    
    private static final String copyright =
        "(c) 2002 Example Software Ltd.\n" +
        "All Rights Reserved\n";

    ServerSocket server = null;
    private static Log log = null;
    /**
     * Set at the end of startup(), so getInstance() returns null until a Server has finished
     * starting.
     */
    private static Server _runningInstance;


    /**
     * Assigned only by registerWithKernel(), which main calls after the listening thread has
     * started. It stays null until then, and both getState() and shutdown() use it.
     */
    private String _serviceID;
    private ArchiveAgentProperties _properties;

    private ArchiveAgentService _service;
    private DbAgents _dbAgent;
    /**
     * Synchronized list, because workers on their own threads add and remove themselves while
     * getState and getWorkerState read it.
     */
    private List _workers;
    private Date _startup = new Date();
    
    public Date getStartDate() {
    	return _startup;
    }

    public String getComponentId(){
        return _properties.getComponentID();
    }

    private Server() throws Exception {
        startup();
    }

    /**
     * Order matters here: the properties must exist before ArchiveAgentServiceImpl is built from
     * getArchiveAgentProperties(), and _runningInstance is published only after both are in place.
     */
    void startup() throws Exception {
        // The logger is static, so only the first Server created makes it; later calls reuse it.
        if (this.log == null) {
            this.log = new Log(this.getClass());
        }

        log.info("STARTUP_BEGIN");

        this._startup = new Date();
        this._workers = Collections.synchronizedList(new ArrayList());
        this._properties = new ArchiveAgentProperties();
        this._service = new ArchiveAgentServiceImpl(this.getArchiveAgentProperties());

        _runningInstance = this;

        log.info("STARTUP_END");
    }

    public static Server getInstance(){
        return _runningInstance;
    }

    public void registerWorker (Worker worker){
        this._workers.add(worker);
    }

    public void unregisterWorker (Worker worker){
        this._workers.remove(worker);
    }

    public ArchiveAgentProperties getArchiveAgentProperties(){
        return this._properties;
    }

    public ArchiveAgentService getArchiveAgentService(){
        return this._service;
    }

    public void setDBAgent(DbAgents o){
        this._dbAgent = o;
    }

    /**
     * Everything is filled inside one try. Any exception ends the filling early and adds an
     * "exception" entry, while entries already set are kept. Properties.setProperty throws on a
     * null value, so this happens when a system property is unset or when _serviceID is still null
     * before kernel registration.
     */
    public Properties getState(){
        Properties props = new Properties();

        try {
            // Store Properties
            props.setProperty("java.security.policy", java.lang.System.getProperty("java.security.policy"));
            props.setProperty("java.runtime.freememory", String.valueOf(java.lang.Runtime.getRuntime().freeMemory ()));
            props.setProperty("java.runtime.totalmemory", String.valueOf(java.lang.Runtime.getRuntime().totalMemory ()));
            props.setProperty("kernel.codebase", java.lang.System.getProperty ("kernel.codebase"));
            props.setProperty("kernel.rfs.address", java.lang.System.getProperty ("kernel.rfs.address"));

            props.setProperty("server.startup.time", this._startup.toString());
            props.setProperty("server.kernel.serviceid", this._serviceID);

            props.setProperty("server.workers.count", String.valueOf(this._workers.size()));
            props.setProperty("server.host", this._properties.getServerHost());
            props.setProperty("server.port", String.valueOf(this._properties.getServerPortNumber()));
            props.setProperty("server.componentid", this._properties.getComponentID());
            props.setProperty("server.platform", System.getProperty("os.name") + " " + System.getProperty("os.version"));

            props.setProperty("server.queues.valid", this._properties.getValidQueueTypes().toString());
            // Reports the number of distinct queue types held by QueueManager, not the number of
            // queues.
            props.setProperty("server.queues.count", String.valueOf(QueueManager.getInstance().numQueueTypes()));

            // store DataTrimmer State
            props.setProperty("ENABLE_DATATRIMMER", this._properties.getDataTrimmerEnabled());



        } catch (Exception e){
            props.setProperty("exception", e.toString());
        }

        return props;
    }


    public ArrayList getWorkerState (){
        ArrayList list = new ArrayList();
        // The list's monitor is held for the whole loop. Otherwise a worker unregistering between
        // size() and get(i) could shift the indexes under the loop.
        synchronized (this._workers) {
            for (int i=0; i < this._workers.size(); i++){
                Worker w = (Worker)_workers.get(i);
                list.add(w.getState());
            }
        }

        return list;
    }

    /**
     * Before setDBAgent is called, or if the DbAgents failed to start in main, this returns an
     * empty Properties.
     */
    public Properties getDBAgentsState(){
        if (this._dbAgent != null){
            return this._dbAgent.getState();
        } else {
            return new Properties();
        }
    }

    public Properties getDBConnectionPoolState(){
        return DbConnectionDriver.getState();
    }

    /**
     * Joins the kernel under the type ARCHIVEAGENT with the component ID and the listening port. A
     * KernelException ends the process with status -1, and any other exception propagates to main.
     */
    private void registerWithKernel() throws Exception {

        ServiceAttribute sa = new ServiceAttribute("ARCHIVEAGENT",
                this._properties.getComponentID(),
                this._properties.getServerPortNumber());

        try {
            _serviceID = join(this._service, sa);
        } catch (KernelException e) {
            log.error("KERNEL_UNAVAILABLE", e);
            System.exit(-1);
        }
    }

    public void run () {
        
    	Thread.currentThread().setName("ServerSocket");
        
        try {
            // Create the listening socket
        	// Check for bindto address
            InetAddress inet = null;
        	// With no welnomex.socket.bindIp set, inet stays null and the socket binds to all
        	// local addresses. The backlog is 4 pending connections.
        	String ip = this._properties.getProperties().getProperty("welnomex.socket.bindIp");
            if (ip != null ) {
                inet = InetAddress.getByName(ip);
            }
        	server = new ServerSocket(getArchiveAgentProperties().getServerPortNumber(), 4, inet);
        	// A timeout of 0 makes accept() block indefinitely rather than wake up periodically.
        	server.setSoTimeout(0);
        } catch (Exception e){
            this.log.error("UNEXPECTED_EXCEPTION", "new ServerSocket()", e);
            this.log.info("UNEXPECTED_EXCEPTION", "Terminating AA...");
            // The process exits here because the accept loop below cannot run without a bound
            // socket.
            System.exit(-1);
        }

        this.log.info("START_LISTENING", server.toString());
        while (true) {
            Worker worker = null;

            try {
                // Any failure, whether from accept() or from the Worker constructor rejecting the
                // opening message, is logged and the loop moves on to the next connection. The
                // inner try prints the stack trace if logging itself fails.
                worker = new Worker(server.accept());
            } catch (IOException e) {
                try {
                    this.log.error("UNEXPECTED_EXCEPTION", "server.accept()", e);
                    this.log.info("UNEXPECTED_EXCEPTION", "Ignoring Exception and continuing");
                } catch (Exception excep){
                    excep.printStackTrace();
                }
                continue;
            } catch (ArchiveAgentExceptionBadControlMessage e){
                try {
                    this.log.error("UNEXPECTED_EXCEPTION", "server.accept()", e);
                    this.log.info("UNEXPECTED_EXCEPTION", "Ignoring Exception and continuing");
                } catch (Exception excep){
                    excep.printStackTrace();
                }
                continue;
            } catch (Exception t){
                try {
                    this.log.error("UNEXPECTED_EXCEPTION", "server.accept()", t);
                    this.log.info("UNEXPECTED_EXCEPTION", "Ignoring Exception and continuing");
                } catch (Exception excep){
                    excep.printStackTrace();
                }
                continue;
            }

            log.debug("NEW_CONNECTION");
            // Each connection gets its own thread. The loop has no exit, so this thread runs until
            // the process ends.
            Thread t = new Thread(worker);
            t.start();
        }

    }

    /**
     * Each step has its own try, so a failure in one still lets the later steps run. The finally
     * block exits with status 0 even if logging throws.
     */
    void shutdown() {
    	try {
            log.info("SHUTDOWN_BEGIN");
            try {
            	leave(_serviceID);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
    
            try {
            	if ( this._dbAgent != null ) {
            		this._dbAgent.stop();
            	}
            } catch ( Exception e ) {
                e.printStackTrace();
            }
    
            try {
            	if ( server != null ) {
            		server.close();
            	}
            } catch ( Exception e ) {
                e.printStackTrace();
            }
    
            log.info("SHUTDOWN_END");
    	} finally {
            System.exit(0);
    	}
    }

    public static void main(String[] argv) throws InterruptedException,
    Exception
    {
        
        // The constructor runs startup(), so the properties and the service exist before anything
        // below uses them.
        Server server = new Server();

        // Start up the DBAgent
        try {
            // A failure to start the DbAgents is only logged, and the server keeps running without
            // them.
            DbAgents dbagent = new DbAgents();
            dbagent.start();
            server.setDBAgent(dbagent);
        } catch ( Exception e ) {
            log.error("DBAGENT_START_ERROR", e);
        }

        // The listener starts before kernel registration, so connections can be served while
        // _serviceID is still null.
        new Thread(server).start();

        server.registerWithKernel();
    }
}
