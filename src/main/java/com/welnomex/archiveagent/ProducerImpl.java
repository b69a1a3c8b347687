/*
 * Socket client that adds objects to one archive agent queue type. The constructor checks the type
 * against the configured queue types and connects at once, announcing itself with a
 * MT_NEW_PRODUCER_CLIENT message that holds the queue type and, when set, the component ID.
 * enqueue then writes each object as a data Message. The producer only writes, so it opens no
 * input stream and waits for no acknowledgement.
 */
package com.welnomex.archiveagent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ProducerImpl implements the adding of objects to an ArchiveAgent Queues
 *
 */
public class ProducerImpl implements Producer {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    private String queueType;

    private Socket socket = null;
    private ObjectOutputStream socketOut = null;
    private ArchiveAgentProperties _properties;
    private String _cid;

    public ProducerImpl(String queueType, 
        ArchiveAgentProperties properties, 
        String cid) throws ArchiveAgentExceptionInvalidQueueType, ArchiveAgentExceptionCommunication {
        boolean valid=false;
        _cid = cid;
        _properties = properties;
        for (Iterator i=_properties.getValidQueueTypes().iterator(); i.hasNext();) {
            if (queueType.equals((String)i.next())) { valid = true; break;}
        }
        if (valid) {
            this.queueType = queueType;
            connectToServer();
        }
        else throw new ArchiveAgentExceptionInvalidQueueType(queueType);
    }

    public void enqueue(Object object) throws ArchiveAgentExceptionCommunication {
        Message message = new Message(object);
        try {
            socketOut.writeObject(message);
            // reset makes each write send the object's current state in full. Without it,
            // enqueuing the same object again after changing it would send only a back-reference
            // to the first copy.
            socketOut.reset();
        }
        catch (IOException e1) {
            System.out.println("Received IOException while writing to socket - connection is probably broken.");
            throw new ArchiveAgentExceptionCommunication(e1);
        }        
        catch (Exception t) {
            System.out.println("Received Exception while writing to socket - connection is probably broken.");
            throw new ArchiveAgentExceptionCommunication(t);
        }        
    }

    private void connectToServer() throws ArchiveAgentExceptionCommunication {
        try {
            socket = new Socket(_properties.getServerHost(),_properties.getServerPortNumber());
            socket.setTcpNoDelay(true);
            socketOut = new ObjectOutputStream(socket.getOutputStream());
            HashMap data = new HashMap();
            data.put("queueType",queueType);
            if (_cid!=null) data.put("cid",_cid);
            Message message = new Message(Message.MT_NEW_PRODUCER_CLIENT, data);
            socketOut.writeObject(message);
        }
        catch (UnknownHostException e) {
            throw new ArchiveAgentExceptionCommunication(e);
        }
        catch (ConnectException e2) {
            throw new ArchiveAgentExceptionCommunication(e2);
        }
        catch (IOException e3) {
            // Only this branch closes, because the two exceptions above are thrown before the
            // socket exists.
            close();
            throw new ArchiveAgentExceptionCommunication(e3);
        }
    }

    public void dump() {
        Message messageOut = null;

        messageOut = new Message(Message.MT_DUMP,null);

        try {
            socketOut.writeObject(messageOut);
        }
        catch (IOException e1) {
            // Do nothing
        }
    }

    public void close() {
        try {
            socket.close();
        } catch(Exception ignore) { }
    }

    /**
     * Closes the socket if the producer is garbage-collected without close having been called.
     */
    protected void finalize() throws Throwable { close();}
}
