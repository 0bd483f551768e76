package ralsario;

import audit.common.AuditRecord;
import audit.common.BasicAuditRecord;
import audit.common.ErrorHandler;
import audit.server.RealTimeServerInterface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * This class is used to send audit alerts as mail via SMTP.
 */

public class MailClient implements RealTimeServerInterface{
	
	
	static int platform=0;
	
	static final int NETWARE=1;
    static final int WINDOWS=2;
    static final int UNIX=3;
    
             
    private PropertyResourceBundle msgFil = null;
    
    static String ERROR_FILE_NAME = null;
    
    static ErrorHandler eh=null;
    
    private static final boolean DEBUG = false;
    
    /**
     * The from address for the mail.
     */
	
    String from_address = null;
    /**
     * The mailinglist which will get the audit event
     */
    String rcpts = null;
    /**
     * The SMTP server to be used to send the mail.
     */
	private String SMTP_SERVER = null;
	
	private String MAIL_CONFIG_FILE = null;
	
    private static final String RESOURCE_BUNDLE_NAME="ralsario.MailClientResources";
	
	private static Object mutex=new Object();

/**
 * Default Constructor loads the resources and reads the SMTP server,
 * sender and recipients from the platform specific mail config file.
 */
	

    public MailClient() throws IOException
	{
		// The ResourceBundle lookup is cast to PropertyResourceBundle, so the bundle for the
		// default locale must be a properties file.
		msgFil= (PropertyResourceBundle)ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME,	Locale.getDefault());
		
    	// Order matters here: setFileName needs platform, and both the error log and the config
    	// file paths come from setFileName.
    	detectPlatform();
    	
    	setFileName();
    	
    	// eh and ERROR_FILE_NAME are static, so every new instance replaces the error handler
    	// shared by all instances.
    	eh = ErrorHandler.getInstance(ERROR_FILE_NAME);
    	
  			// The config file holds up to three lines: SMTP server, sender and recipients. A
  			// missing file throws IOException out of the constructor.
  			BufferedReader reader = new BufferedReader(new FileReader(MAIL_CONFIG_FILE));
  			
			SMTP_SERVER = reader.readLine();
			
			from_address = reader.readLine();
			
			rcpts = reader.readLine();
			
			reader.close();
	
    	// With two lines the second one is the recipient. With one line or an empty file, rcpts
    	// stays null, and sendMail logs error 7200 and sends nothing.
    	if(rcpts==null)
    	{
   	 		rcpts=from_address;			//with only two lines the second one is the recipient
   	 		
   	 		from_address = msgFil.getString("MAIL_SENDER");		//this is the pre-defined email id from which the mailalert is to be sent
    	}
	}
	
	
    private void detectPlatform()
	{
    	String opsys = System.getProperty("os.name").trim();
	
		if(opsys.startsWith("NetWare"))
        	platform=NETWARE;
    	else if(opsys.startsWith("Windows"))
        	platform=WINDOWS;
    	else
        	platform=UNIX;
	}
	
	public static void main(String a[])
	{
	}
	
    /**
     * Sends a mail describing the given audit record.
     * @param r The audit record to report.
     */
	
    
    public void raiseAlert(AuditRecord r)
    {
		// Each of the 14 entries is a localized label followed by its value, and each becomes one
		// line of the mail body.
		String[] v = new String[14];
		
		v[0]=msgFil.getString("MAIL_TITLE");
		// Records that are not BasicAuditRecord fail this cast with ClassCastException.
		v[1]=msgFil.getString("VERSION")+Integer.toString(((BasicAuditRecord)r).getVersion());
		v[2]=msgFil.getString("SERVICE_VERSION")+r.getServiceVersion();	
		v[3]=msgFil.getString("SERVICE_ID")+r.getServiceID();
		v[4]=msgFil.getString("EVENT_ID")+Integer.toString(((BasicAuditRecord)r).getEventID());	
		v[5]=msgFil.getString("EVENT_NAME")+r.getEventName();
		v[6]=msgFil.getString("SOURCE_IP")+r.getSourceIP();	
		v[7]=msgFil.getString("TARGET_IP")+r.getTargetIP();
		v[8]=msgFil.getString("TIMESTAMP")+r.getTimestamp().toString();	
		v[9]=msgFil.getString("TO_NAME")+r.getTOName();
		v[10]=msgFil.getString("USER_NAME")+r.getUserName();
		v[11]=msgFil.getString("SUCCESS_CODE")+Integer.toString(((BasicAuditRecord)r).getSuccessCode());		
		v[12]=msgFil.getString("ACTION")+Integer.toString(((BasicAuditRecord)r).getActionTaken());	
		// The event data bytes are decoded with the platform default charset.
		v[13]=msgFil.getString("EVENT_DATA")+" "+new String(r.getData());	

		sendMail(v);
    
    }
    
    private void sendMail( String[] v)
    {	
		// The mutex is static, so sends are serialized across all MailClient instances.
		synchronized(mutex)			//this is to prevent concurrent access to sendmail
		{
			if ((SMTP_SERVER == null) || (rcpts == null))
			{
				eh.logError(new Timestamp(new Date().getTime()).toString()+": " + msgFil.getString("PRODUCT_NEW") + " : " +msgFil.getString("INVALID_ADDR") 
						+ ". " +msgFil.getString("DATA_MISSING_IN_CONFIG_FILE") + ". " + msgFil.getString("ERR_CODE_NEW") + 7200 + "\n");
			
				return;
			}
        	// Get system properties
        	// This is the JVM-wide property set, not a copy, so the SMTP host stays set after this
        	// call.
        	Properties props = System.getProperties();

        	props.put("mail.smtp.host", SMTP_SERVER);
	
        	// Get a Session object
        	Session session = Session.getDefaultInstance(props, null);
	
        	try
        	{
            	// construct the message
            	MimeMessage msg = new MimeMessage(session);
	    
            	msg.setFrom(new InternetAddress(from_address));
	    
            	InternetAddress[] address;

            	if (rcpts != null)
            	{
                	address = InternetAddress.parse(rcpts, false);
                	msg.setRecipients(Message.RecipientType.TO, address);
            	}
            	else
                	throw new MessagingException("No \"To\" address specified");
            
            	msg.setSubject(msgFil.getString("MAIL_SUBJECT"));
            	msg.setSentDate(new Date());
            	
            	StringBuffer messageBuf= new StringBuffer(900);
            	
            	for(int i=0; i<v.length; i++)
            	{	
            		messageBuf.append(v[i]);
            		messageBuf.append("\n");
            	}

	    		// The body charset follows the JVM default. Chinese and Korean Windows charsets
	    		// and Big5 are kept as they are. Japanese families such as MS932, the *JIS* and
	    		// *JP* names, and the IBM 930/939/942/943 code pages use iso-2022-jp. Every other
	    		// charset falls back to ISO-8859-1.
	    		String charset = MimeUtility.getDefaultJavaCharset();
	    		
	    		//MS936 = Chinese (PRC, Singapore) Windows
	    		//MS950 = Chinese (Taiwan, Hong Kong, Macau) Windows
	    		//Big5 for Java;
	    		if(charset.equals("MS936") || charset.equals("MS950") || charset.equals("Big5"))
	    			msg.setText(messageBuf.toString(), charset);
	    		else if(charset.equals("MS932") || charset.indexOf("JIS")>=0 || charset.indexOf("JP")>=0 || charset.indexOf("942")>=0 || charset.indexOf("943")>=0 || charset.indexOf("939")>=0 || charset.indexOf("930")>=0)
	    			msg.setText(messageBuf.toString(), "iso-2022-jp");
	    		else if(charset.equals("MS949"))
	    			msg.setText(messageBuf.toString(), charset);
				else
	    			msg.setText(messageBuf.toString(), "ISO-8859-1");

            	Transport.send(msg);
	    }
	    catch (MessagingException e)
	    {
		StringBuffer bufAddr ;
		Exception ex = e;
		// Failures that name no refused or unsent address (no connection to the SMTP server, a
		// malformed address, no recipients) are logged as error 7201 with their message.
		if (!(e instanceof SendFailedException) || (((SendFailedException)e).getInvalidAddresses() == null && ((SendFailedException)e).getValidUnsentAddresses() == null))
		    eh.logError(new Timestamp(new Date().getTime()).toString()+": " + msgFil.getString("PRODUCT_NEW") + " : " +msgFil.getString("VALID_UNSENT_MAIL") 
			+ ". " + e.getMessage() + ". " + msgFil.getString("ERR_CODE_NEW") + 7201 + "\n");
                // This walks the getNextException chain, so failures nested behind the first
                // exception are also logged.
                do
                {
                    if (ex instanceof SendFailedException) {
                        SendFailedException sfex = (SendFailedException)ex;
                        Address[] invalid = sfex.getInvalidAddresses();
			// Each address is followed by ", ", so two invalid addresses give "a, b, ".
			bufAddr = new StringBuffer();
                        if (invalid != null)
			{
                            if (invalid != null)
			    {
                                // report invalid addresses
                                for (int i = 0; i < invalid.length; i++)
			    		{	
				    		bufAddr.append(invalid[i]);
				    		bufAddr.append(", ");
				}
			    }
	
			    // Invalid addresses share error code 7200 with missing config data.
			    eh.logError(new Timestamp(new Date().getTime()).toString()+": " + msgFil.getString("PRODUCT_NEW") + " : " +msgFil.getString("INVALID_ADDR") 
				+ ". " +msgFil.getString("INVALID_ADDR_REASON") + bufAddr.toString() + ". " + msgFil.getString("ERR_CODE_NEW") + 7200 + "\n");

			}
                        Address[] validUnsent = sfex.getValidUnsentAddresses();
			if (validUnsent != null)
			{
			    bufAddr = new StringBuffer();
                            if (validUnsent != null)
			    {
                                // report valid unsent addresses
                                for (int i = 0; i < validUnsent.length; i++)
					{
				    bufAddr.append(validUnsent[i]);
				    bufAddr.append(", ");
				}
			    }
			    // Valid addresses that were not sent are logged as error 7201.
			    eh.logError(new Timestamp(new Date().getTime()).toString()+": " + msgFil.getString("PRODUCT_NEW") + " : " +msgFil.getString("VALID_UNSENT_MAIL") 
				+ ". " +msgFil.getString("VALID_UNSENT_MAIL_REASON") + bufAddr.toString() + ". " + msgFil.getString("ERR_CODE_NEW") + 7201 + "\n");

			}
                        sfex.getValidSentAddresses();
                    }
                    if (ex instanceof MessagingException)
                        ex = ((MessagingException)ex).getNextException();
                    else
                        ex = null;
                } while (ex != null);
            }
	}
	}
	
    
    /**
     * Sets the mail config file and error log file names for the detected platform.
     */	
	private void setFileName()
	{
		
		// detectPlatform treats every system other than NetWare or Windows as UNIX, so one of
		// these cases always sets both paths.
		switch(platform)
		{
			case NETWARE:
				MAIL_CONFIG_FILE="sys:\\audit\\mailalert.cfg";
				
				ERROR_FILE_NAME="sys:\\etc\\Naaserr.log";
				
				break;
			case WINDOWS:
				MAIL_CONFIG_FILE="c:\\mailalert.cfg";
				
				ERROR_FILE_NAME="c:\\Naaserr.log";
				
				break;
			case UNIX:
				MAIL_CONFIG_FILE="/etc/mailalert.cfg";
			
				ERROR_FILE_NAME="/etc/Naaserr.log";
				
				break;
		}
	}
	
    
}
