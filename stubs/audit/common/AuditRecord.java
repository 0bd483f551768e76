// Stand-in for the audit server's API, which can't be had here: the record the server hands to a channel.
package audit.common;

import java.util.Date;

public interface AuditRecord
{
    String getServiceVersion();
    String getServiceID();
    String getEventName();
    String getSourceIP();
    String getTargetIP();
    Date getTimestamp();
    String getTOName();
    String getUserName();
    byte[] getData();
}
