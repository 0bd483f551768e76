// Stand-in for the audit server, which can't be had here: loads the mail channel and raises one alert.
// Arguments: version, service version, service ID, event ID, event name, source IP, target IP,
// target object name, user name, success code, action, event data.
package audit.server;

import audit.common.BasicAuditRecord;

import java.io.IOException;
import java.util.Date;

public class AuditServer
{
    public static void main(String[] a) throws IOException
    {
        RealTimeServerInterface channel = new ralsario.MailClient();
        channel.raiseAlert(new BasicAuditRecord(Integer.parseInt(a[0]), a[1], a[2], Integer.parseInt(a[3]), a[4],
                a[5], a[6], new Date(), a[7], a[8], Integer.parseInt(a[9]), Integer.parseInt(a[10]), a[11].getBytes()));
    }
}
