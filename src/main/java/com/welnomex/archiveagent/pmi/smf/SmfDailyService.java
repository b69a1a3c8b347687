/*
 * RMI remote interface that sends daily SMF records one per call, plus a boolean ping.
 */
package com.welnomex.archiveagent.pmi.smf;

import com.welnomex.model.SmfDailyRecord;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SmfDailyService extends Remote
{
    boolean ping() throws RemoteException;

    void putData(SmfDailyRecord cr) throws RemoteException;
}
