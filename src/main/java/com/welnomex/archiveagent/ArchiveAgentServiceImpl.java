/*
 * Implements ArchiveAgentService on the client side by handing out socket-based or in-process
 * queue clients and forwarding every control operation to a Servicer. The configuration object and
 * the component ID from setComponentID are passed to each client and Servicer when it is created.
 * A new Servicer is built for each control call, so this object keeps no connection state between
 * calls.
 */
package com.welnomex.archiveagent;

import com.welnomex.archiveagent.pmi.smf.SmfDailyService;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * The ArchiveAgentServiceImpl is the concrete class that provides many of the
 * services defined in the ArchiveAgent.
 */
public class ArchiveAgentServiceImpl implements ArchiveAgentService, Serializable {

    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    private ArchiveAgentProperties _properties;
    /**
     * The ID stays null until setComponentID is called; clients and Servicers created before then
     * receive null.
     */
    private String _cid;

    ArchiveAgentServiceImpl(ArchiveAgentProperties properties) {
        _properties = properties;
    }

    public Consumer getConsumer(String queue) 
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication {
        // The client constructors check the queue type and, for socket clients, connect at once.
        // An invalid type or an unreachable server therefore fails here rather than on first use.
        return new ConsumerImpl(queue,_properties,_cid);
    }

    public Consumer getInProcessConsumer(String queue) 
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication {
        return new InProcessConsumerImpl(queue,_properties,_cid);
    }

    public Producer getProducer(String queue) 
        throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication {
        return new ProducerImpl(queue,_properties,_cid);
    }

    public SmfDailyService getSmfDailyService() 
        throws ArchiveAgentExceptionCommunication {
        try {
            MarshalledObject mObject = getServicer().getSmfDailyService();
            // The Servicer returns the service wrapped in a MarshalledObject, and get()
            // deserializes it here. Any failure, including a failed cast, is rethrown as
            // ArchiveAgentExceptionCommunication.
            return (SmfDailyService)mObject.get();
        }
        catch (Exception e) {
            throw new ArchiveAgentExceptionCommunication(e);
        }
    }

    public void setComponentID(String cid) {
        _cid = cid;
    }

    public void startService() throws RemoteException {
        getServicer().start();
    }

    public void stopService() throws RemoteException {
        getServicer().stop();
    }

    public void restartService() throws RemoteException {
        getServicer().restart();
    }

    public Object dumpState() throws RemoteException {
        return getServicer().dumpState();
    }

    public String ping() throws RemoteException {
        return getServicer().ping();
    }

    public void changeLogLevel(int level) throws RemoteException {
        getServicer().changeLogLevel(level);
    }

    public ArrayList getMonitoredResources() throws RemoteException {
        return getServicer().getMonitoredResources();
    }

    private Servicer getServicer() {
        return new Servicer(_properties,_cid);
    }
}
