// Stand-in for the audit server's API, which can't be had here: appends messages to an error log file.
package audit.common;

import java.io.FileWriter;
import java.io.IOException;

public class ErrorHandler
{
    private final String fileName;

    private ErrorHandler(String fileName)
    {
        this.fileName = fileName;
    }

    public static ErrorHandler getInstance(String fileName)
    {
        return new ErrorHandler(fileName);
    }

    public void logError(String message)
    {
        try (FileWriter out = new FileWriter(fileName, true))
        {
            out.write(message);
        }
        catch (IOException e)
        {
            System.err.println(fileName + ": " + e.getMessage() + ": " + message);
        }
    }
}
