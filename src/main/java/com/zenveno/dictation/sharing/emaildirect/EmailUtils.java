/*
 * Builds and sends a multipart e-mail through a chain of static steps. sendMessage calls
 * composeMessage, which creates the MimeMessage. validateFromFieldAndSend checks and sets the
 * sender, then validateToFieldAndSend checks the recipients, adds them through populateRecipients,
 * assembles body and attachments, and sends. Any exception raised along the chain, including the
 * validation errors, reaches the caller as a DictamusHandleException naming the subject and
 * recipient.
 */
package com.zenveno.dictation.sharing.emaildirect;

import com.zenveno.dictation.core.exception.DictamusHandleException;

import java.io.File;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a MIME message of the body text and one part per given file and sends it through the
 * session passed in.
 */
public class EmailUtils {
    public static void sendMessage(String from, String to, String subject, String body, Session session, String... attachments) {
        try {
            // composeMessage takes the recipient before the sender, the reverse of sendMessage's
            // own parameter order.
            composeMessage(to, from, subject, body, session, attachments);
        } catch (Exception e) {
            // sending failed
            throw new DictamusHandleException(String.format("Unable to send e-mail with subject %s to %s.", subject,
                    to), e);
        }
    }

    private static void composeMessage(final String to, final String from, final String subject, final String body, Session session, String[] attachments) throws MessagingException {
        MimeMessage m = new MimeMessage(session);
        validateFromFieldAndSend(to, from, subject, body, m, attachments);
    }

    private static void validateFromFieldAndSend(final String to, final String from, final String subject, final String body,
                                                 final MimeMessage m, final String... attachments) throws MessagingException {
        // trimToEmpty maps null to "", so a null, empty or whitespace-only sender such as "  " is
        // rejected before anything is built.
        if (StringUtils.isEmpty(StringUtils.trimToEmpty(from))) {
            throw new DictamusHandleException("No FROM address specified, will not send e-mail.");
        }
        // InternetAddress parses the "Name <address>" form; a malformed value throws
        // AddressException, a MessagingException.
        m.setFrom(new InternetAddress(from));
        validateToFieldAndSend(to, subject, body, m, attachments);
    }

    private static void validateToFieldAndSend(final String to, final String subject, final String body, MimeMessage m, final String... attachments) throws MessagingException {
        // validate if we can send
        if (StringUtils.isEmpty(StringUtils.trimToEmpty(to))) {
            throw new DictamusHandleException("No TO address specified, will not send e-mail.");
        }

        // send
        populateRecipients(to, m);
        m.setSubject(subject);
        MimeBodyPart messagePart = new MimeBodyPart();
        messagePart.setText(body);
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messagePart);
        // The body text is the first part; each path becomes a part of its own after it, named
        // after the file's last path segment.
        for(String attachment : attachments) {
            MimeBodyPart attachmentPart = new MimeBodyPart();
            // FileDataSource reads the file only when the message is written out during sending,
            // so the file must still exist at that point.
            FileDataSource source =  new FileDataSource(attachment);
            attachmentPart.setDataHandler(new DataHandler(source));
            attachmentPart.setFileName(new File(attachment).getName());
            multipart.addBodyPart(attachmentPart);
        }
        m.setContent(multipart);
        // Transport.send connects with the session's SMTP properties and authenticator, and throws
        // MessagingException if the server rejects or cannot be reached.
        Transport.send(m);
    }

    private static void populateRecipients(final String to, final MimeMessage m) throws MessagingException {
        String[] receivers = to.split(",");

        for (String receiver : receivers) {
            m.addRecipient(Message.RecipientType.TO, new InternetAddress(receiver));
        }
    }
}
