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
                5,
                null);
    }

    public void stop () throws RemoteException {
        this.sendMessage(
                6,
                null);
    }

    public Object dumpState () throws RemoteException {
        Message message = this.sendMessage(
                8,
                null);

        return message.getDataObject();
    }

    public void restart () throws RemoteException {
        this.sendMessage(
                7,
                null);
    }

    public String ping() throws RemoteException {
        Message message = this.sendMessage(
                9,
                null);


        return message.getDataObject().toString();
    }

    public void changeLogLevel(int level) throws RemoteException {
        this.sendMessage(
                10,
                new Integer(level));
    }

    public ArrayList getMonitoredResources() throws RemoteException {

        Message message = this.sendMessage(
                11,
                null);

        return (ArrayList)message.getDataObject();
    }

    public MarshalledObject getSmfDailyService()
    throws RemoteException
    {

        MarshalledObject mobj =
            (MarshalledObject)this.sendMessage(
                    12,
                    null).getDataObject();

        return mobj;

    }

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
            data.put("cid", this._cid);
            Message message = new Message(
                    2,
                    (Object)data);
            socketOut.writeObject((Object)message);

            //
            // send (type, payload)
            //
            message = new Message(type, (Object)payload);
            socketOut.writeObject((Object)message);

            // read reply, except for stop and change-log-level which get none
            //
            Message reply = null;
            if (type != 6 && 
                type != 10){
                reply = (Message)socketIn.readObject();
            }

            return reply;

        } catch (Exception allExceptions){
            throw new RemoteException("Send Error", allExceptions);
        } finally {
            try { socket.close(); } catch (Exception ignore){}
        }
    }

}
