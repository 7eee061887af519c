/*
 * Sends e-mail over SMTP with JavaMail. The constructor builds a mail session from the SMTP
 * settings in conf.properties, with login and password supplied by an authenticator. send turns
 * one EmailMessage into a separate MIME message for each recipient. Each message has a body part
 * plus one part per attachment path, and any failure is wrapped in AdapterErrorException.
 */
package rotinas.adapter.email;

import adapter.email.EmailMessage;
import adapter.exceptions.AdapterErrorException;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import rotinas.adapter.config.Configuracoes;

public class EmailService {
	
	private Session mailSession;
	private final String PROTOCOL = "smtp";
	
	public EmailService() {
		Properties props = new Properties();
		
		// Builds a new Configuracoes, which reads conf.properties again instead of using the
		// shared instance. The authenticator below captures it, which is why it is final.
		final Configuracoes configuracoes = new Configuracoes();
		
		props.setProperty("mail.smtp.host", configuracoes.getHostSMTP());
		props.setProperty("mail.smtp.port", configuracoes.getPortaSMTP());

		props.put("mail.smtp.auth", true);

		props.put("mail.debug", configuracoes.getDebugSMTP());
		props.put("mail.transport.protocol", PROTOCOL);
		props.put("mail.smtp.starttls.enable", configuracoes.getTlsSMTP());
		
		// JavaMail calls the authenticator when the server asks for credentials, so login and
		// password come from the same settings object as host and port.
		mailSession = Session.getDefaultInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(configuracoes.getLoginEmailAdapter(),
						configuracoes.getSenhaEmailAdapter());
			}
			
		});
	}
	
	public void send(EmailMessage message) {

		try {
			// Sends one message per address in "to". If one recipient fails, the loop stops, so
			// the later recipients get nothing.
			for (String para : message.getTo()) {
				
				Message msg = createMessage(message, para);
				// A fresh multipart is built for each recipient, because one multipart is attached
				// to one message.
				Multipart mp = createContent(message);
				
				for (String attach : message.getAttachments()) {
					mp.addBodyPart(createAttachment(attach));
				}
				
				msg.setContent(mp);
				Transport.send(msg);
			}
		} catch (Exception e) {
			throw new AdapterErrorException("Erro ao tentar enviar o email", e);
		}
	}
	
	private MimeBodyPart createAttachment(String attach) throws MessagingException {
		MimeBodyPart attachment = new MimeBodyPart();
		// The attachment's file name is the last part of the path, so "/tmp/rel.pdf" is attached
		// as "rel.pdf".
		FileDataSource fds = new FileDataSource(attach);
		attachment.setFileName(fds.getName());
		attachment.setDataHandler(new DataHandler(fds));
		
		return attachment;
	}

	private Multipart createContent(EmailMessage message) throws MessagingException {
		Multipart mp = new MimeMultipart();
		MimeBodyPart htmlPart = new MimeBodyPart();

		// The body's content type comes from the message, for example "text/html" for the HTML
		// reports.
		htmlPart.setContent(message.getContent(), message.getMimeType());

		mp.addBodyPart(htmlPart);
		return mp;
	}
	
	private Message createMessage(EmailMessage message, String para) throws MessagingException,
			AddressException {
		Message msg = new MimeMessage(mailSession);
		msg.setFrom(new InternetAddress(message.getFrom()));
		msg.addRecipient(Message.RecipientType.TO, new InternetAddress(para));
		msg.setSubject(message.getSubject());
		return msg;
	}


}
