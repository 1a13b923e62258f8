package com.pelladex.intview.extensions.documents.actions;

import com.sun.mail.smtp.SMTPMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one plain-text message through SMTP on port 25 without authentication.
 */
class EmailDocSender
{
	/**
	 * Sends a plain text e-mail with the specified subject and text using the
	 * specified SMTP server.
	 * 
	 * @param sender
	 *            Sender address.
	 * @param recipient
	 *            Recipient addresses, separated by ':'.
	 * @param subject
	 *            Email subject.
	 * @param text
	 *            Email text.
	 * @param server
	 *            SMTP server to be used to send the email.
	 * @throws ActionException
	 *             Thrown if any problem occurs.
	 */
	public final void send(String sender, String recipient, String subject,
				String text, String server) throws ActionException
	{
		try
		{
			// Set all properties
			Properties properties = System.getProperties();
			properties.put("mail.smtp.host", server); //$NON-NLS-1$
			properties.put("mail.smtp.port", "25"); //$NON-NLS-1$ //$NON-NLS-2$
			properties.put("mail.smtp.localhost", getHostDomain(sender)); //$NON-NLS-1$

			// Start session
			Session mailSession = Session.getDefaultInstance(properties, null);

			// Create message
			SMTPMessage mailMessage = new SMTPMessage(mailSession);
			mailMessage.setFrom(new InternetAddress(sender));
			mailMessage.setRecipients(Message.RecipientType.TO, parseAddresses(recipient));
			mailMessage.setSubject(subject);

			// Create body part according to whithin text
			MimeBodyPart messagePart = new MimeBodyPart();
			messagePart.setContent(text, "text/plain"); //$NON-NLS-1$

			MimeMultipart multipart = new MimeMultipart();
			multipart.addBodyPart(messagePart);
			mailMessage.setContent(multipart);

			// Set current time as send date
			mailMessage.setSentDate(new Date());

			// Send the message
			Transport.send(mailMessage);
		}
		catch (Exception e)
		{
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.extensions.mailsend"), e); //$NON-NLS-1$
		}
	}

	private static Object getHostDomain(String sender)
	{
		int index = sender.indexOf("@"); //$NON-NLS-1$
		if (index < 0)
		{
			// If e-mail has no @ get a local domain
			return ("mail.localdomain"); //$NON-NLS-1$
		}
		else
		{
			return (sender.substring(index + 1));
		}
	}

	private static InternetAddress[] parseAddresses(String recipient) throws AddressException
	{
		// Recipients are separated by ':'; an empty entry between separators makes InternetAddress
		// fail and aborts the send.
		String[] recipients = recipient.split(":"); //$NON-NLS-1$
		InternetAddress[] addresses = new InternetAddress[recipients.length];
		for (int i = 0; i < recipients.length; i++)
		{
			InternetAddress mail_adr = new InternetAddress(recipients[i]);
			addresses[i] = mail_adr;
		}
		return (addresses);
	}
}
