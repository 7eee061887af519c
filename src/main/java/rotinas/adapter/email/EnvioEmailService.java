/*
 * Builds HTML report e-mails about sending cancelled notes to SAP and mails them. The reports
 * cover successes, failures and a single execution error. Each report pairs a shared head and CSS
 * block with a table built from a map or an error text. The recipients come from the
 * EMAILS_INTEGRACAO value in the adapter database, split on ';'. sendRelatorio wraps the subject
 * and HTML in an EmailMessage, and EmailService delivers one copy per recipient.
 */
package rotinas.adapter.email;

import adapter.email.EmailMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;

public class EnvioEmailService {

	/**
	 * Created with this object, so building an EnvioEmailService also reads the SMTP settings from
	 * conf.properties.
	 */
	private EmailService emailService = new EmailService();
	
	Configuracoes config = Configuracoes.getInstance();
	
	private AdapterDao adapterDao = new AdapterDao();

	/**
	 * Shared opening of every report: the html and head tags and the CSS for the title, header and
	 * row classes. The body is added by each builder.
	 */
	private String getMessage() {
		String headMessage = "<html><head>";
		String styleMessage = "<style type='text/css'>"
				+ ".line:hover {background-color: #E0FFFF;} "
				+ "tr td {font-family: arial; vertical-align: center; text-align: center; border:1px solid #598080; text-decoration: none; overflow: hidden;}"
				+ "table {width:100%; border-collapse: collapse; border-spacing: 0; border:1px #598080; border-bottom-style:solid;}"
				+ ".title {font-family: arial; font-size: 31px; font-weight: bold; border:1px solid #598080; background-color: #598080}"
				+ ".header {font-weight: bold; font-size: 10px; border:1px solid #598080; background-color: #95CECE}"
				+ "</style></head>";

		return headMessage + styleMessage;
	}
	
	/**
	 * Lists one table row per map entry, with the key in the first cell and the HTML-escaped value
	 * in the second. An empty map still gives the header table, with a total of 0. Any exception
	 * ends in a null return, which makes the caller skip sending.
	 */
	private String getMensagemFaturasIntegrados(
			Map<String, String> notasIntegradas) {
		try {

			String headStyleMessage = getMessage();

			String bodyMessage = "<body><br/>";
			bodyMessage += "Total de blocos de Pagamentos = "
					+ notasIntegradas.size();
			bodyMessage += "<br/><br/><table cellpadding='8'><tr class='title'><td><img src='http://intranet.example/images/logo.png' width='160px'/></td><td colspan='14'><p>Rela&ccedil;&atilde;o da Integração de Notas Canceladas ao SAP</p></td></tr><tr class='header'><td>Faturas</td><td colspan='14'>Nota gerada</td></tr>";

			// Rows follow the map's key order, so a HashMap gives no fixed order.
			for (String idFatura : notasIntegradas.keySet()) {
				bodyMessage += "<tr class='line'><td style='font-size: 10px;'>"
						+ idFatura + "</td>";
				bodyMessage += "<td colspan='14' style='font-size: 10px;'>"
						+ StringEscapeUtils.escapeHtml(notasIntegradas.get(idFatura)) + "</td>";
				bodyMessage += "</tr>";
			}

			bodyMessage += "</table>" + "</body>";

			return headStyleMessage + bodyMessage + "</html>";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same layout as the success report, but with the failure responses in the second column.
	 */
	private String getMensagemFaturasErro(Map<String, String> faturasErro) {
		try {

			String headStyleMessage = getMessage();

			String bodyMessage = "<body><br/>";
			bodyMessage += "Total de blocos de Faturas com erro = "
					+ faturasErro.size();
			bodyMessage += "<br/><br/><table cellpadding='8'><tr class='title'><td><img src='http://intranet.example/images/logo.png' width='160px'/></td><td colspan='14'><p>Rela&ccedil;&atilde;o dos Cancelamentos de Nota com erro na integra&ccedil;&atilde;o com o SAP</p></td></tr><tr class='header'><td>Faturas</td><td colspan='14'>Resposta</td></tr>";

			for (String idFatura : faturasErro.keySet()) {
				bodyMessage += "<tr class='line'><td style='font-size: 10px;'>"
						+ idFatura + "</td>";

				bodyMessage += "<td colspan='14' style='font-size: 10px;'>"
						+ StringEscapeUtils.escapeHtml(faturasErro.get(idFatura)) + "</td>";

				bodyMessage += "</tr>";
			}

			bodyMessage += "</table>" + "</body>";

			return headStyleMessage + bodyMessage + "</html>";

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a one-row table with the moment of the error and the escaped message. Like the other
	 * builders, it returns null on any exception.
	 */
	private String getErrorMessage(String mensagemErro, Date dataErro) {
		try {
			
			String headStyleMessage = getMessage();
			
			String bodyMessage = "<body><br/><br/><br/>";
			
			bodyMessage += "<table cellpadding='8'><tr class='title'><td colspan='8'><img src='http://intranet.example/images/logo.png' width='160px'/></td><td><p>Erro de Execu&ccedil;&atilde;o Integra&ccedil;&atilde;o com o SAP - Cancelamento de Notas</p></td></tr><tr class='header'><td>Data</td><td colspan='8'>Erro</td></tr>";
			
			// Uses a day/month/year pattern with a 24-hour clock, so 2:07:09 PM prints as
			// "14:07:09" after the date.
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			bodyMessage += "<tr class='line'>";
			
			bodyMessage += "<td colspan='8' style='font-size: 12px;'>" + formatter.format(dataErro) + "</td>";
			bodyMessage += "<td style='font-size: 12px;'>" + StringEscapeUtils.escapeHtml(mensagemErro) + "</td>";
			
			bodyMessage += "</tr>";
			
			bodyMessage += "</table></body>";
			
			return headStyleMessage + bodyMessage + "</html>";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void sendRelatorioLogSucesso(Map<String, String> notasIntegradas)
			throws Exception {

		String msg = getMensagemFaturasIntegrados(notasIntegradas);

		// The recipient list is read even when the message could not be built. A value with two
		// addresses separated by ';' gives two entries.
		String emails = adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO");
		String[] destinos = emails.split(";");
		
		if (msg != null) {
			String assunto = "[Adapter-SAP] Relatorio de envio de Notas Canceladas ao SAP";
			sendRelatorio(assunto, msg, destinos);
		}
	}
	
	public void sendRelatorioLogErro(Map<String, String> notasErro) throws Exception {

		String msg = getMensagemFaturasErro(notasErro);
		
		String emails = adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO");
		String[] destinos = emails.split(";");

		if (msg != null) {
			String assunto = "[Adapter-SAP] ERRO no envio de Notas Canceladas ao SAP";
			sendRelatorio(assunto, msg, destinos);
		}
	}
	
	/**
	 * Builds the body before reading recipients, so the database is queried only when there is
	 * something to send.
	 */
	public void sendRelatorioDeErro(String mensagemErro) throws Exception {
		String msg = getErrorMessage(mensagemErro, new Date());
		if (msg != null) {
			String assunto = "[Adapter-SAP] ERRO no envio de Notas Canceladas ao SAP";
			
			sendRelatorio(assunto, msg, adapterDao.getConfiguracaoByChave("EMAILS_INTEGRACAO").split(";"));
		}
	}

	/**
	 * The sender comes from remetenteAdapter in conf.properties. The empty attachment array means
	 * EmailService adds only the HTML part, and each recipient gets a separate e-mail.
	 */
	public void sendRelatorio(String assunto, String mensagem, String[] destinatarios) {
		
		EmailMessage message = new EmailMessage
				.Builder(config.getRemetenteAdapter())
				.to(destinatarios)
				.subject(assunto)
				.content(mensagem)
				.attachments(new String[0])
				.build();
		emailService.send(message);

	}
}
