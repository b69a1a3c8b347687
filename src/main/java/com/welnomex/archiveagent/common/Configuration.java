/*
 * Loads the archive agent's settings once, in the constructor, from a properties resource laid
 * over the JVM system properties, and exposes them as public fields that callers read directly.
 * getDbAccess then builds a database access object from the connection fields. Most settings are
 * parsed as they are read, so a missing or non-numeric key makes the constructor throw and no
 * partly filled object is returned.
 */
package com.welnomex.archiveagent.common;

import com.welnomex.common.database.DbAccess;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The <code>Configuration</code> class contains the controllable parameters for the
 * archive agent including database connectivity, id allocation block sizes,
 * component sleep intervals and the data trimmer switch.  <code>Configuration</code> reads 
 * the archiveagent.properties resource (or the resource named by the
 * archiveagent.propResource system property) into public fields.
 *
 * @see com.welnomex.common.database.DbAccess
 *
 */

public class Configuration {
    private static final String copyright =
        "(c) 2002 Sample Vendor Ltd.\nAll Rights Reserved\n";

    // System property naming the properties resource, and its default
    static final String AA_PROP_RESOURCE_PROP = "archiveagent.propResource";
    static final String AA_PROP_RESOURCE_DEFAULT = "archiveagent.properties";

    public String JDBC_DRIVER_NAME;
    public String DB_URL;
    public String DB_USER;
    public String DB_PASSWORD;
    public int DB_MAX_USE_CONNECTION;
    public int DB_MAX_CONNECTIONS;
    public boolean DB_USE_CONNECTION_POOL;
    public String CLOB_BLOCK_SIZE;
    public int TEXTSTRING_SEQ_BLOCK;
    public int PROBES_SEQ_BLOCK;
    public int REQUEST_SEQ_BLOCK;
    public int TRAP_SEQ_BLOCK;
    public int IMSTHREADS_SEQ_BLOCK;
    public int REQUESTDATA_READER_SLEEPTIME;
    public int REQUESTDATA_WRITER_SLEEPTIME;
    public int REQUESTDATA_BUFFER_THRESHOLD;
    public int BATCH_THRESHOLD;
    public int AVAILABILITY_READER_SLEEPTIME;
    public int PMI_READER_SLEEPTIME;
    public int MEMORY_READER_SLEEPTIME;
    public int POLLING_READER_SLEEPTIME;

    /**
     * Stays true unless the ENABLE_DATATRIMMER key is present; it is the only setting with a
     * default.
     */
    public boolean ENABLE_DATATRIMMER = true;   

    public Configuration() throws Exception {
        // The resource name can be switched with -Darchiveagent.propResource=...; without it the
        // default name is used.
        String propResource = System.getProperty(AA_PROP_RESOURCE_PROP,
        	AA_PROP_RESOURCE_DEFAULT);
        Properties systemProp=System.getProperties();
        // Looked up through the system class loader; if no such resource exists the URL is null
        // and openStream below throws a NullPointerException.
        final URL propertiesURL=ClassLoader.getSystemResource(propResource);
        Properties properties=new Properties();
        // System properties are copied in first and the resource is loaded on top, so a key set in
        // both places takes the resource's value, while a key set only with -D still counts.
        properties.putAll(systemProp);
        InputStream inputStream=propertiesURL.openStream();
        properties.load(inputStream);
        inputStream.close();

        JDBC_DRIVER_NAME =
            (properties.getProperty("JDBC_DRIVER_NAME"));
        DB_URL = (properties.getProperty("DB_URL"));
        DB_USER = (properties.getProperty("DB_USER"));
        DB_PASSWORD = (properties.getProperty("DB_PASSWORD"));

        // Integer.parseInt receives null for an absent key and throws NumberFormatException, so
        // every integer key below is required.
        DB_MAX_USE_CONNECTION =
            Integer.parseInt(
                properties.getProperty(
                    "DB_MAX_USE_CONNECTION"));
        DB_MAX_CONNECTIONS =
            Integer.parseInt(
                properties.getProperty(
                    "DB_MAX_CONNECTIONS"));

        // Now we decide whether to use connection pools or not.
        String temp =
            properties.getProperty("DB_USE_CONNECTION_POOL");

        // Exact, case-sensitive match: "true" enables pooling, while "TRUE" or "yes" disable it,
        // and an absent key throws a NullPointerException here.
        if (temp.equals("true")) {
            DB_USE_CONNECTION_POOL = true;
        } else {
            DB_USE_CONNECTION_POOL = false;
        }

        // Kept as the raw string; it is not parsed or checked.
        CLOB_BLOCK_SIZE =
            (properties.getProperty("CLOB_BLOCK_SIZE"));
        TEXTSTRING_SEQ_BLOCK =
            Integer.parseInt(
                properties.getProperty(
                    "TEXTSTRING_SEQ_BLOCK"));
        PROBES_SEQ_BLOCK =
            Integer.parseInt(
                properties.getProperty(
                    "PROBES_SEQ_BLOCK"));
        REQUEST_SEQ_BLOCK =
            Integer.parseInt(
                properties.getProperty(
                    "REQUEST_SEQ_BLOCK"));
        TRAP_SEQ_BLOCK =
            Integer.parseInt(
                properties.getProperty(
                    "TRAP_SEQ_BLOCK"));
        IMSTHREADS_SEQ_BLOCK =
            Integer.parseInt(
                properties.getProperty(
                    "IMSTHREADS_SEQ_BLOCK"));
        REQUESTDATA_READER_SLEEPTIME =
            Integer.parseInt(
                properties.getProperty(
                    "REQUESTDATA_READER_SLEEPTIME"));
        REQUESTDATA_WRITER_SLEEPTIME =
            Integer.parseInt(
                properties.getProperty(
                    "REQUESTDATA_WRITER_SLEEPTIME"));
        REQUESTDATA_BUFFER_THRESHOLD =
            Integer.parseInt(
                properties.getProperty(
                    "REQUESTDATA_BUFFER_THRESHOLD"));
        BATCH_THRESHOLD =
            Integer.parseInt(
                properties.getProperty(
                    "BATCH_THRESHOLD"));

        AVAILABILITY_READER_SLEEPTIME = 
            Integer.parseInt(
                properties.getProperty(
                    "AVAILABILITY_READER_SLEEPTIME"));

        PMI_READER_SLEEPTIME = 
            Integer.parseInt(
                properties.getProperty(
                    "PMI_READER_SLEEPTIME"));

        MEMORY_READER_SLEEPTIME = 
            Integer.parseInt(
            properties.getProperty(
                    "MEMORY_READER_SLEEPTIME"));

        POLLING_READER_SLEEPTIME = 
            Integer.parseInt(
                    properties.getProperty(
                            "POLLING_READER_SLEEPTIME"));

        // Boolean.valueOf ignores case, so "TRUE" enables the trimmer, unlike the pool switch
        // above; any other present value, such as "yes", disables it.
        if (properties.getProperty("ENABLE_DATATRIMMER") != null) {
        	ENABLE_DATATRIMMER = Boolean.valueOf(properties.getProperty("ENABLE_DATATRIMMER")).booleanValue();
        }
    
    }
    
    /**
     * Builds a new DbAccess on every call rather than caching one, so each caller gets its own
     * instance.
     */
    public DbAccess getDbAccess(){
        if(!DB_USE_CONNECTION_POOL){
     	   return new DbAccess(JDBC_DRIVER_NAME,
    			  DB_URL,DB_USER,
				  DB_PASSWORD);
	    }else{
			// The pooled form also passes DB_MAX_USE_CONNECTION and DB_MAX_CONNECTIONS, which the
			// plain form ignores.
			return new DbAccess(JDBC_DRIVER_NAME,DB_URL,
							  DB_USER,DB_PASSWORD,
							  DB_MAX_USE_CONNECTION,DB_MAX_CONNECTIONS);
		}
    }

    }
