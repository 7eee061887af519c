/*
 * End-to-end tests that seed the financeiro tables, run the packaged routine as a child process
 * against the SAP stub and GreenMail, and then check the log rows of each document and the reports
 * mailed to the addresses in EMAILS_INTEGRACAO. Each test restores the rows or settings it changed
 * in a finally block.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import rotinas.adapter.dao.AdapterDao;

/** The packaged routine, started as a person starts it. */
class RotinaIT extends IntegracaoTestBase {

	@Test
	void cancelaAsNotasLogaCadaUmaEEnviaOsRelatorios() throws Exception {
		String cancelada = novoDocumento();
		String outraCancelada = novoDocumento();
		// The x prefix makes the stub reject this docEntry as not numeric, so it should land in
		// the error report.
		String invalida = "x" + novoDocumento();
		// Empties the table so the routine reads only these three documents.
		executar(urlFinanceiro(), "DELETE FROM TB_AjusteDocumentoSAP");
		executar(urlFinanceiro(), "INSERT INTO TB_AjusteDocumentoSAP (IDDocumentoSAP) VALUES (?), (?), (?)", cancelada, outraCancelada, invalida);
		try {
			executarRotina();
		} finally {
			executar(urlFinanceiro(), "DELETE FROM TB_AjusteDocumentoSAP");
		}

		for (String documento : List.of(cancelada, outraCancelada)) {
			List<String> logs = logsDoDocumento(documento);
			assertEquals(1, logs.size());
			assertTrue(logs.get(0).startsWith("DADOS DE NOTA CANCELADAS ENVIADAS AO SAP"));
		}
		assertTrue(logsDoDocumento(invalida).get(0).startsWith("Erro ao integrar os dados das Notas Canceladas ao SAP"));

		MimeMessage[] emails = greenMail.getReceivedMessages();
		// Each report goes out as one message per recipient, so three addresses give six mails.
		assertEquals(2 * destinatarios().size(), emails.length);
		for (MimeMessage email : emails) {
			String conteudo = conteudo(email);
			if (email.getSubject().equals("[Adapter-SAP] Relatorio de envio de Notas Canceladas ao SAP")) {
				// Matching the ID between > and < keeps one ID from matching inside a longer one.
				assertTrue(conteudo.contains(">" + cancelada + "<") && conteudo.contains(">" + outraCancelada + "<"), conteudo);
			} else {
				assertEquals("[Adapter-SAP] ERRO no envio de Notas Canceladas ao SAP", email.getSubject());
				assertTrue(conteudo.contains(">" + invalida + "<"), conteudo);
			}
		}
	}

	@Test
	void integracaoDesativadaEnviaORelatorioDeErroACadaDestinatario() throws Exception {
		String sql = "UPDATE TB_Configuracoes SET ValorConfiguracao = ? WHERE ChaveConfiguracao = 'INTEGRA_CANCELAMENTO_NOTA_SAP'";
		executar(urlFinanceiro(), sql, "0");
		try {
			executarRotina();
		} finally {
			// The flag goes back to 1 even if the run fails, so other tests find the integration
			// enabled.
			executar(urlFinanceiro(), sql, "1");
		}

		MimeMessage[] emails = greenMail.getReceivedMessages();
		TreeSet<String> recebidos = new TreeSet<String>();
		for (MimeMessage email : emails) {
			recebidos.add(email.getAllRecipients()[0].toString());
			assertEquals("[Adapter-SAP] ERRO no envio de Notas Canceladas ao SAP", email.getSubject());
			assertTrue(conteudo(email).contains(">A Integra&ccedil;&atilde;o com o SAP est&aacute; desativada.<"), conteudo(email));
		}
		assertEquals(destinatarios(), recebidos);
		// Equal sets plus equal counts mean each address got exactly one message.
		assertEquals(recebidos.size(), emails.length);
	}

	private static TreeSet<String> destinatarios() throws Exception {
		// The setting holds addresses separated by semicolons; the set sorts them and drops
		// duplicates.
		return new TreeSet<String>(Arrays.asList(new AdapterDao().getConfiguracaoByChave("EMAILS_INTEGRACAO").split(";")));
	}
}
