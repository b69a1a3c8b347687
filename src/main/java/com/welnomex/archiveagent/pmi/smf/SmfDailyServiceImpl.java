/*
 * Remote object that forwards records received over RMI to the SmfDailyAgent it was built with.
 * Export happens in the UnicastRemoteObject constructor, which is why construction can throw
 * RemoteException. ping lets clients check that the service can be reached and always returns
 * true.
 */
package com.welnomex.archiveagent.pmi.smf;

import com.welnomex.model.SmfDailyRecord;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class SmfDailyServiceImpl extends UnicastRemoteObject implements SmfDailyService, Serializable
{
        private static final String copyright = "(c) 2002 Acme Widgets Inc.\nAll Rights Reserved\n";
        private SmfDailyAgent _agent = null;

    /**
     *
     * @exception java.rmi.RemoteException if the object handle cannot be created.
     */
    public SmfDailyServiceImpl(SmfDailyAgent agent)
        throws RemoteException
    {
        _agent = agent;
    }

        public void putData(SmfDailyRecord cr) throws RemoteException
    {
                _agent.putData(cr);
        }

    public boolean ping() throws RemoteException
    {
        return true;
    }
}
