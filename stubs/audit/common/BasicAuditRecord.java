// Stand-in for the audit server's API, which can't be had here: a record holding the values it returns.
package audit.common;

import java.util.Date;

public class BasicAuditRecord implements AuditRecord
{
    private final int version, eventID, successCode, actionTaken;
    private final String serviceVersion, serviceID, eventName, sourceIP, targetIP, toName, userName;
    private final Date timestamp;
    private final byte[] data;

    public BasicAuditRecord(int version, String serviceVersion, String serviceID, int eventID, String eventName,
            String sourceIP, String targetIP, Date timestamp, String toName, String userName,
            int successCode, int actionTaken, byte[] data)
    {
        this.version = version;
        this.serviceVersion = serviceVersion;
        this.serviceID = serviceID;
        this.eventID = eventID;
        this.eventName = eventName;
        this.sourceIP = sourceIP;
        this.targetIP = targetIP;
        this.timestamp = timestamp;
        this.toName = toName;
        this.userName = userName;
        this.successCode = successCode;
        this.actionTaken = actionTaken;
        this.data = data;
    }

    public int getVersion() { return version; }
    public String getServiceVersion() { return serviceVersion; }
    public String getServiceID() { return serviceID; }
    public int getEventID() { return eventID; }
    public String getEventName() { return eventName; }
    public String getSourceIP() { return sourceIP; }
    public String getTargetIP() { return targetIP; }
    public Date getTimestamp() { return timestamp; }
    public String getTOName() { return toName; }
    public String getUserName() { return userName; }
    public int getSuccessCode() { return successCode; }
    public int getActionTaken() { return actionTaken; }
    public byte[] getData() { return data; }
}
