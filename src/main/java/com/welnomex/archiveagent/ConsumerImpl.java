/*
 * Socket client that pulls objects from one archive agent queue type. The constructor checks the
 * type against the configured queue types and connects at once, sending a MT_NEW_CONSUMER_CLIENT
 * message with the queue type and, when set, the component ID. Each dequeue sends a
 * MT_READY_TO_CONSUME request, blocks for one reply Message and returns its data object. close
 * shuts the socket and is also run from finalize.
 */
package com.welnomex.archiveagent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ConsumerImpl implements the consuming of objects form and ArchiveAgent
 * Queue.
 *
 */
public class ConsumerImpl implements Consumer {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    private String queueType;

    private Socket socket = null;
    private ObjectInputStream socketIn = null;
    private ObjectOutputStream socketOut = null;
    private ArchiveAgentProperties _properties;
    private String _cid;

    ConsumerImpl(String queueType, 
            ArchiveAgentProperties properties, String cid) 
            throws ArchiveAgentExceptionInvalidQueueType,ArchiveAgentExceptionCommunication {
        boolean valid=false;
        _properties = properties;
        _cid = cid;
        for (Iterator i=_properties.getValidQueueTypes().iterator(); i.hasNext();) {
            // A null queueType throws NullPointerException here; an unknown type reaches the
            // InvalidQueueType exception below.
            if (queueType.equals((String)i.next())) { valid = true; break;}
        }
        if (valid) {
            this.queueType = queueType;
            connectToServer();
        }
        else throw new ArchiveAgentExceptionInvalidQueueType(queueType);
    }


    public Object dequeue() throws ArchiveAgentExceptionCommunication,ArchiveAgentExceptionEOF {
        Message messageOut = null;
        Message messageIn = null;

        messageOut = new Message(Message.MT_READY_TO_CONSUME,null);

        try {
            socketOut.writeObject(messageOut);
            // reset clears the stream's table of already-written objects, so each request is
            // written in full and the table does not grow over a long session.
            socketOut.reset();
            messageIn = (Message)socketIn.readObject();
            // A null reply is treated as the end of the data.
            if (messageIn==null) throw new ArchiveAgentExceptionEOF();
        }
        catch (IOException e1) {
            throw new ArchiveAgentExceptionCommunication(e1);
        }
        catch (ClassNotFoundException e2) {
            throw new ArchiveAgentExceptionCommunication(e2);
        }
        return messageIn.getDataObject();
    }


    private void connectToServer() throws ArchiveAgentExceptionCommunication {
        try {
            socket = new Socket(_properties.getServerHost(),_properties.getServerPortNumber());
            socket.setTcpNoDelay(true);
            socketOut = new ObjectOutputStream(socket.getOutputStream());
            // The output stream is created first because ObjectInputStream's constructor blocks
            // until it reads the peer's stream header. If both sides opened input first, each
            // would wait on the other.
            socketIn = new ObjectInputStream(socket.getInputStream());
            HashMap data = new HashMap();
            data.put("queueType",queueType);
            if (_cid!=null) data.put("cid",_cid);
            Message message = new Message(Message.MT_NEW_CONSUMER_CLIENT, data);
            socketOut.writeObject(message);
        }
        catch (UnknownHostException e) {
            throw new ArchiveAgentExceptionCommunication(e);
        }
        catch (ConnectException e2) {
            throw new ArchiveAgentExceptionCommunication(e2);
        }
        catch (IOException e3) {
            // Only this branch closes, because the two exceptions above come from the Socket
            // constructor before any socket exists.
            close();
            throw new ArchiveAgentExceptionCommunication(e3);
        }
    }

    public void dump() {
        Message messageOut = null;

        messageOut = new Message(Message.MT_DUMP,null);

        try {
            // The dump request is best effort: a write failure is ignored, and no reply is read.
            socketOut.writeObject(messageOut);
        }
        catch (IOException e1) {
            // Do nothing
        }
    }

    public void close() { 
        try { 
            socket.close(); 
        } catch (Exception ignore) {}
    }

    protected void finalize() throws Throwable { 
        close();
    }
}
