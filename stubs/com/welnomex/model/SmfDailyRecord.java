/*
 * Stand-in for the maker's data model (com.welnomex.model.SmfDailyRecord), which can't be had:
 * a Serializable record holding the values its getters return.
 */
package com.welnomex.model;

import java.io.Serializable;
import java.util.Date;

public class SmfDailyRecord implements Serializable {
    private final String probeID;
    private final Date probeStartTime;
    private final Date date;
    private final long ejbVolume;
    private final long servletVolume;
    private final long transactionVolume;
    private final String xmlString;
    private final boolean midNightPolling;

    public SmfDailyRecord(String probeID, Date probeStartTime, Date date, long ejbVolume, long servletVolume, long transactionVolume, String xmlString, boolean midNightPolling) {
        this.probeID = probeID;
        this.probeStartTime = probeStartTime;
        this.date = date;
        this.ejbVolume = ejbVolume;
        this.servletVolume = servletVolume;
        this.transactionVolume = transactionVolume;
        this.xmlString = xmlString;
        this.midNightPolling = midNightPolling;
    }

    public String getProbeID() { return probeID; }

    public Date getProbeStartTime() { return probeStartTime; }

    public Date getDate() { return date; }

    public long getEjbVolume() { return ejbVolume; }

    public long getServletVolume() { return servletVolume; }

    public long getTransactionVolume() { return transactionVolume; }

    public String getXmlString() { return xmlString; }

    public boolean isMidNightPolling() { return midNightPolling; }
}
