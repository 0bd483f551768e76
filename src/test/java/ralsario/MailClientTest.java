/*
 * These tests check the mail alert channel from start to finish. Each test writes a config file at
 * a fixed path, then runs AuditServer.main with ARGS, which builds a MailClient and raises one
 * alert. It then checks what an SMTP server on loopback received and what the error log holds. A
 * new server starts before each test on a port the OS picks. Its port reaches the client through a
 * system property. The server turns away any recipient whose address starts with "refused", which
 * lets tests force a partial failure.
 */
package ralsario;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audit.server.AuditServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** Runs the channel as the audit server's start joins it, against an SMTP server on loopback. */
class MailClientTest
{
    /**
     * Both paths are absolute and under /etc, so the tests need write access there. stopServer
     * deletes both files after each test.
     */
    static final Path CONFIG = Paths.get("/etc/mailalert.cfg"), LOG = Paths.get("/etc/Naaserr.log");
    static final ResourceBundle WORDS = ResourceBundle.getBundle("ralsario.MailClientResources");
    /**
     * The order matches what AuditServer.main parses: version, service version, service ID, event
     * ID, event name, source IP, target IP, target object name, user name, success code, action
     * and event data. Indexes 0, 3, 9 and 10 must parse as ints.
     */
    static final String[] ARGS = {"1", "2.0", "svc", "42", "login", "127.0.0.2", "127.0.0.3", "vol1", "ann", "0", "3", "bad password"};

    /**
     * These lists are copy-on-write because the SMTP server fills them from its own threads while
     * the test thread reads them.
     */
    final List<String> recipients = new CopyOnWriteArrayList<>();
    final List<MimeMessage> mails = new CopyOnWriteArrayList<>();
    SMTPServer server;

    @BeforeEach
    void startServer()
    {
        // Port 0 lets the OS choose a free port, and getPortAllocated reports it only after start.
        server = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener()
        {
            public boolean accept(String from, String recipient)
            {
                // Returning false rejects the recipient during the SMTP exchange.
                return !recipient.startsWith("refused");
            }

            public void deliver(String from, String recipient, InputStream data) throws IOException
            {
                try
                {
                    recipients.add(recipient);
                    // Each accepted recipient gets its own deliver call, so two recipients give
                    // two entries in mails.
                    mails.add(new MimeMessage(Session.getInstance(System.getProperties()), data));
                }
                catch (javax.mail.MessagingException e)
                {
                    // deliver may only throw IOException, so the parse failure is wrapped.
                    throw new IOException(e);
                }
            }
        }).build();
        server.start();
        // The allocated port is published here, so this must follow start and come before the
        // client is built.
        System.setProperty("mail.smtp.port", String.valueOf(server.getPortAllocated()));
    }

    @AfterEach
    void stopServer() throws IOException
    {
        server.stop();
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(LOG);
    }

    static void config(String text) throws IOException
    {
        // The log stub appends, so deleting the log first means log() sees only this run's
        // messages.
        Files.deleteIfExists(LOG);
        Files.write(CONFIG, text.getBytes(StandardCharsets.US_ASCII));
    }

    static String log() throws IOException
    {
        // If nothing was logged, the file does not exist and this throws.
        return new String(Files.readAllBytes(LOG), StandardCharsets.US_ASCII);
    }

    @Test
    void threeLineConfigMailsTheRecordToEveryRecipient() throws Exception
    {
        // The lines are the SMTP host, the sender and a comma-separated recipient list.
        config("127.0.0.1\nsender@example.com\nbob@example.com, carol@example.com\n");
        AuditServer.main(ARGS);

        assertEquals(2, recipients.size());
        assertTrue(recipients.containsAll(Arrays.asList("bob@example.com", "carol@example.com")));
        for (MimeMessage mail : mails)
        {
            assertEquals("sender@example.com", mail.getFrom()[0].toString());
            assertEquals(WORDS.getString("MAIL_SUBJECT"), mail.getSubject());
            // The split accepts both LF and CRLF line endings.
            String[] lines = ((String) mail.getContent()).split("\r?\n");
            assertTrue(lines[8].startsWith(WORDS.getString("TIMESTAMP")) && lines[8].length() > 20);
            lines[8] = "";
            // Index 8 is the blanked timestamp line. The event data follows its label after a
            // space.
            assertArrayEquals(new String[] {WORDS.getString("MAIL_TITLE"), WORDS.getString("VERSION") + "1",
                    WORDS.getString("SERVICE_VERSION") + "2.0", WORDS.getString("SERVICE_ID") + "svc",
                    WORDS.getString("EVENT_ID") + "42", WORDS.getString("EVENT_NAME") + "login",
                    WORDS.getString("SOURCE_IP") + "127.0.0.2", WORDS.getString("TARGET_IP") + "127.0.0.3", "",
                    WORDS.getString("TO_NAME") + "vol1", WORDS.getString("USER_NAME") + "ann",
                    WORDS.getString("SUCCESS_CODE") + "0", WORDS.getString("ACTION") + "3",
                    WORDS.getString("EVENT_DATA") + " bad password"}, lines);
        }
    }

    @Test
    void twoLineConfigSendsFromTheBundlesSender() throws Exception
    {
        // With only two lines, the second is read as recipients and the sender comes from the
        // bundle's MAIL_SENDER.
        config("127.0.0.1\nbob@example.com\n");
        AuditServer.main(ARGS);

        assertEquals(Arrays.asList("bob@example.com"), recipients);
        assertEquals(WORDS.getString("MAIL_SENDER"), mails.get(0).getFrom()[0].toString());
    }

    @Test
    void configWithoutRecipientsSendsNothingAndLogs7200() throws Exception
    {
        // A host line alone counts as missing data, which is logged with code 7200.
        config("127.0.0.1\n");
        AuditServer.main(ARGS);

        assertTrue(recipients.isEmpty());
        String log = log();
        assertTrue(log.trim().endsWith(WORDS.getString("DATA_MISSING_IN_CONFIG_FILE") + ". " + WORDS.getString("ERR_CODE_NEW") + 7200), log);
    }

    @Test
    void refusedRecipientIsLoggedWith7200AndTheUnsentOnesWith7201() throws Exception
    {
        config("127.0.0.1\nsender@example.com\nbob@example.com, refused@example.com\n");
        AuditServer.main(ARGS);

        // One refused address stops delivery to everyone, so even the accepted bob receives
        // nothing.
        assertTrue(recipients.isEmpty());
        String log = log();
        // Each address in a group is followed by ", " before the closing ". " and the code.
        assertTrue(log.contains(WORDS.getString("INVALID_ADDR_REASON") + "refused@example.com, . " + WORDS.getString("ERR_CODE_NEW") + 7200), log);
        assertTrue(log.contains(WORDS.getString("VALID_UNSENT_MAIL_REASON") + "bob@example.com, . " + WORDS.getString("ERR_CODE_NEW") + 7201), log);
    }

    @Test
    void failuresNamingNoAddressAreLoggedWith7201() throws Exception
    {
        // A blank recipient line fails without naming an address and is logged with 7201, unlike a
        // missing line, which gives 7200.
        config("127.0.0.1\nsender@example.com\n\n");
        AuditServer.main(ARGS);
        String log = log();
        assertTrue(log.trim().endsWith(WORDS.getString("ERR_CODE_NEW") + 7201), log);

        // With the server stopped the connection fails, which is logged with 7201 as well.
        server.stop();
        config("127.0.0.1\nsender@example.com\nbob@example.com\n");
        AuditServer.main(ARGS);
        log = log();
        assertTrue(log.trim().endsWith(WORDS.getString("ERR_CODE_NEW") + 7201), log);
    }

    @Test
    void missingConfigFileThrowsIOException() throws IOException
    {
        Files.deleteIfExists(CONFIG);
        // The constructor alone reads the config, so a missing file fails before any alert is
        // raised.
        assertThrows(IOException.class, MailClient::new);
    }
}
