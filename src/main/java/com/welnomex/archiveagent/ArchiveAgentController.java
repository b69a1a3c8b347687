/*
 * Command-line tool that either starts the archive agent server in this JVM or finds the running
 * agent through the kernel lookup service and calls one control operation on it. main chooses the
 * operation from the first argument. Every command except start goes through getService, which
 * builds the lookup key from the component ID in ArchiveAgentProperties and ends the process when
 * nothing is registered under it. The status commands fetch the agent's state map once and print
 * selected sections through printProperties.
 */
package com.welnomex.archiveagent;

import com.welnomex.kernel.common.LookupAgent;
import com.welnomex.kernel.common.LookupAgentFactory;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Provides static methods to invoke control services in the ArchiveAgent.
 *
 */
public class ArchiveAgentController {
    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    /**
     * Command line entry point: start, stop, ping, status, fullstatus,
     * debug, info or warn.
     * @param args command line arguments
     * @throws Exception if the service call fails
     */
    public static void main(String args[]) throws Exception {
        // With no arguments the command becomes "help", which matches no branch and so prints the
        // unrecognized-option message.
        String command = args.length<1 ? "help" : args[0];
        if (command.equals("start")) {
            Server.main(null);
        } else if (command.equals("stop")) {
            getService().stopService();
        } else if (command.equals("ping")) {
            System.out.println(getService().ping());
        } else if (command.equals("status")) {
            printStatus(false);
        } else if (command.equals("fullstatus")) {
            printStatus(true);
        } else if (command.equals("debug")) {
            // The three log-level commands send fixed levels: debug sends 10000, info 20000 and
            // warn 30000.
            getService().changeLogLevel(10000);
        } else if (command.equals("info")) {
            getService().changeLogLevel(20000);
        } else if (command.equals("warn")) {
            getService().changeLogLevel(30000);
        } else { 
            System.out.println("unrecognized ArchiveAgentController option");
        }
    }

    private static void printStatus(boolean full) throws Exception {
        // The map must hold Properties under "server", "DBAgents" and "DBConnectionPool", and a
        // list of Properties under "worker". A missing section that gets printed causes a
        // NullPointerException.
        HashMap state = (HashMap)getService().dumpState();

        System.out.println("SERVER INFO:");
        printProperties((Properties)state.get("server"),"  ");
    
        if (full) {
            ArrayList list = (ArrayList)state.get("worker");
            for (int i=0; i<list.size(); i++) {
                // Workers are numbered from 1 in list order, so list entry 0 prints as WORKER #1.
                System.out.println("WORKER #"+(i+1)+" INFO:");
                printProperties((Properties)list.get(i),"  ");
            }
        }

        if (full) {
            System.out.println("DBAgents INFO:");
            printProperties((Properties)state.get("DBAgents"),"  ");
        }
        if (full) {
            System.out.println("DB Connection Pool INFO:");
            printProperties((Properties)state.get("DBConnectionPool"),"  ");

            System.out.println("Data Trimmer Enabled INFO:"+
                state.get("ENABLE_DATATRIMMER"));
        }
    }

    private static void printProperties(Properties props, String indent) {
        ArrayList names = new ArrayList();
        for (Enumeration e=props.propertyNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            names.add(name);
        }
        // Sorting gives a stable, alphabetical output. propertyNames also returns names that exist
        // only in the Properties' defaults.
        Collections.sort(names);
        for (int i=0; i<names.size(); i++) {
            String name = (String)names.get(i);
            System.out.println(indent+name+"="+props.getProperty(name));
        }
    }

    private static ArchiveAgentService getService() throws Exception {
        LookupAgent lookupAgent = LookupAgentFactory.getInstance().getLookupAgent();
        // Each call loads a new ArchiveAgentProperties. If the componentID property is unset, each
        // call therefore looks up a freshly generated ID.
        String componentID = new ArchiveAgentProperties().getComponentID();
        ServiceAttribute serviceAttribute =
            new ServiceAttribute("ARCHIVEAGENT",componentID);

        ServiceProxy serviceProxy = lookupAgent.lookup(serviceAttribute);
        if (serviceProxy==null) {
            System.out.println("Archive Agent \""+componentID+"\" not found at kernel");
            // The method exits with status -1 instead of returning null, so callers never receive
            // a null service.
            System.exit(-1);
        }
        return (ArchiveAgentService)serviceProxy.getService();
    }
}
