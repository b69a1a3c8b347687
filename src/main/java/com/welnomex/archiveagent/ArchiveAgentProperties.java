/*
 * Loads the archive agent's configuration once, in the constructor. It copies the JVM system
 * properties into a new Properties and then loads the named resource over them, so the resource
 * value wins for any key that both define. From the merged set it derives the queue types, server
 * host and port, component ID and data-trimmer flag, which the getters return unchanged. A missing
 * or unreadable resource ends the process with status -1.
 */
package com.welnomex.archiveagent;

import com.welnomex.common.log.Log;
import com.welnomex.common.uuid.UUIDGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

/** ArchiveAgent Properties &amp;
 * normally not expected to be invoked by clients.
 *
 * The system properties are combined with a properties resource that is
 * loaded through ClassLoader.getSystemResource(). The resource name is
 * taken from the system property "archiveagent.propResource" and defaults
 * to "aa.properties".<br />
 *
 * @see #loadProperties()
 */
class ArchiveAgentProperties implements Serializable {

    private static final String copyright = "(c) 2002 Northwind Software Ltd.\nAll Rights Reserved\n";

    static final String AA_PROP_RESOURCE_PROP = "archiveagent.propResource";
    static final String AA_PROP_RESOURCE_DEFAULT = "aa.properties";

    /* Valid queue types are taken from property names of the form
       queues.<queueType>.<key>
    */
    private HashSet validQueueTypes;
    private Properties properties = null;
    private int serverPortNumber;
    private String serverHost;
    /**
     * The log is transient, so it is not serialized with the object; it is used only while loading
     * in the constructor.
     */
    private transient Log log =
        new Log(ArchiveAgentProperties.class);
    private boolean loaded = false;
    private String componentID;
    private String datatrimmer="true";

    HashSet getValidQueueTypes() {return validQueueTypes;}
    Properties getProperties() {return properties;}
    int getServerPortNumber() {return serverPortNumber;}
    String getServerHost() {return serverHost;}
    String getComponentID() {return componentID;}
    String getDataTrimmerEnabled() {return datatrimmer;}

    ArchiveAgentProperties() { 
        loadProperties(); 
    }

    private void loadProperties() {
		// The resource name can be chosen per JVM with -Darchiveagent.propResource; otherwise
		// "aa.properties" is looked up on the system class path.
		String propResource = System.getProperty(AA_PROP_RESOURCE_PROP, AA_PROP_RESOURCE_DEFAULT);
        URL propertiesURL = ClassLoader.getSystemResource(propResource);

        Properties systemProp = System.getProperties();
        try {
            properties = new Properties();
            // System properties go in first so that properties.load below overwrites any key that
            // the resource also defines.
            properties.putAll(systemProp);
            if (propertiesURL == null) throw new FileNotFoundException(propResource);
            try (InputStream in = propertiesURL.openStream()) { properties.load(in); }
        }
        catch (FileNotFoundException e1) {
            System.err.println("Properties File not found"+e1);
            System.exit(-1);
        }
        catch (IOException e2) {
            System.err.println("Unexpected IOexception while reading properties file"+e2);
            System.exit(-1);
        }
        validQueueTypes = new HashSet();
        for (Enumeration  e = properties.propertyNames(); e.hasMoreElements();) {
             String propertyName = (String)e.nextElement();
             if (propertyName.startsWith("queues.")) {
                 // This finds the dot after the prefix. "queues.audit.size" gives i = 12 and queue
                 // type "audit". "queues.audit" has no second dot, so indexOf returns -1 and
                 // nothing is added. Repeated types collapse in the set.
                 int i = propertyName.indexOf('.',"queues.".length());
                 if (i>0) {
                     String queueType = propertyName.substring("queues.".length(),i);
                     log.debug("ADDING_QUEUE_NAME",queueType);
                     validQueueTypes.add(queueType);
                 }
             }
        }
        // A missing or non-numeric serverPortNumber throws NumberFormatException out of the
        // constructor; it is not handled like the resource errors above.
        serverPortNumber = new Integer(properties.getProperty("serverPortNumber")).intValue();
        serverHost = properties.getProperty("serverHost");
	datatrimmer = properties.getProperty("ENABLE_DATATRIMMER", "true");
        if (serverHost==null) {
            try {
                // The host falls back to this machine's address. If that lookup fails, serverHost
                // stays null.
                serverHost = InetAddress.getLocalHost().getHostAddress();
            }
            catch (IOException ignore) {
            }
        }

        componentID = properties.getProperty("componentID");
        if (componentID==null) {
            // Without a configured componentID, each instance generates its own random ID. Two
            // instances therefore agree on the ID only when the property is set.
            componentID = UUIDGenerator.getInstance().generateHexRep(UUIDGenerator.getInstance().generateUUID());
        }
    }
}
