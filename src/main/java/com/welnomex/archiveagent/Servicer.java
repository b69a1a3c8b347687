/*
 * Client side of the server's control channel: each public call opens a new socket to the
 * configured host and port and sends two messages. The first is a MT_NEW_SERVICER_CLIENT message
 * carrying the cid, then comes the command type with its payload. A reply is read for every
 * command except stop and change-log-level, and the caller receives the reply's data object.
 */
package com.welnomex.archiveagent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

public class Servicer {
    
    private static final String copyright =
        "(c) 2002 Example Software Ltd.\n" +
        "All Rights Reserved\n";

    ArchiveAgentProperties _properties;
    String _cid;

    Servicer (ArchiveAgentProperties properties, String cid){
        this._properties = properties;
        this._cid = cid;
    }

    public void start () throws RemoteException {
        this.sendMessage(
                Message.MT_START,
                null);
    }

    /**
     * MT_STOP gets no reply, so the null Message from sendMessage is discarded.
     */
    public void stop () throws RemoteException {
        this.sendMessage(
                Message.MT_STOP,
                null);
    }

    public Object dumpState () throws RemoteException {
        Message message = this.sendMessage(
                Message.MT_DUMP_STATE,
                null);

        return message.getDataObject();
    }

    public void restart () throws RemoteException {
        this.sendMessage(
                Message.MT_RESTART,
                null);
    }

    public String ping() throws RemoteException {
        Message message = this.sendMessage(
                Message.MT_PING,
                null);


        // The reply's data object is turned into a String, so ping relies on the server always
        // putting a payload in its reply.
        return message.getDataObject().toString();
    }

    public void changeLogLevel(int level) throws RemoteException {
        // The level is boxed as the payload; like stop, this command reads no reply.
        this.sendMessage(
                Message.MT_CHANGE_LOG_LEVEL,
                new Integer(level));
    }

    public ArrayList getMonitoredResources() throws RemoteException {

        Message message = this.sendMessage(
                Message.MT_GET_MONITORED_RESOURCES,
                null);

        return (ArrayList)message.getDataObject();
    }

    public MarshalledObject getSmfDailyService()
    throws RemoteException
    {

        return (MarshalledObject)this.sendMessage(
                    Message.MT_GET_SMF_SERVICE,
                    null).getDataObject();

    }

    /**
     * Opens a new connection per call. The output stream is created before the input stream
     * because the ObjectInputStream constructor blocks until it reads the peer's stream header.
     * Creating the output first sends ours, so two sides doing the same thing do not wait on each
     * other.
     */
    private Message sendMessage (int type, Object payload) throws RemoteException {
        Socket socket = null;
        ObjectOutputStream socketOut = null;
        ObjectInputStream socketIn = null;

        try {
            // get socket to manager..
            socket = new Socket(this._properties.getServerHost(),
                    this._properties.getServerPortNumber());
            socketOut = new ObjectOutputStream(socket.getOutputStream());
            socketIn = new ObjectInputStream(socket.getInputStream());


            //
            // send HEADER (w/cid)
            //

            HashMap data = new HashMap();
            // The cid travels in the header message as the "cid" entry of a HashMap.
            data.put("cid", this._cid);
            Message message = new Message(
                    Message.MT_NEW_SERVICER_CLIENT,
                    data);
            socketOut.writeObject(message);

            //
            // send (type, payload)
            //
            message = new Message(type, payload);
            socketOut.writeObject(message);

            // read reply, except for stop and change-log-level which get none
            //
            Message reply = null;
            // For MT_STOP and MT_CHANGE_LOG_LEVEL reply stays null and null is returned.
            if (type != Message.MT_STOP && 
                type != Message.MT_CHANGE_LOG_LEVEL){
                reply = (Message)socketIn.readObject();
            }

            return reply;

        } catch (Exception allExceptions){
            // Every failure, whether connecting, writing, reading or casting the reply, is wrapped
            // in a RemoteException.
            throw new RemoteException("Send Error", allExceptions);
        } finally {
            // The socket is closed after every call, and any exception from close is ignored.
            try { socket.close(); } catch (Exception ignore){}
        }
    }

}
