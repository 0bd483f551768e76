// Stand-in for the audit server's API, which can't be had here: the channel type the server loads.
package audit.server;

import audit.common.AuditRecord;

public interface RealTimeServerInterface
{
    void raiseAlert(AuditRecord r);
}
