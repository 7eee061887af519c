/*
 * Tests EmailService and EnvioEmailService against the GreenMail server of IntegracaoTestBase,
 * which is emptied before each test. The tests check the row count of each report, one copy per
 * recipient with its attachment, and the errors raised when SMTP or conf.properties is missing.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adapter.email.EmailMessage;
import adapter.exceptions.AdapterErrorException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.email.EmailService;
import rotinas.adapter.email.EnvioEmailService;
import rotinas.adapter.exception.ErrorException;

class EmailIT extends IntegracaoTestBase {

	@Test
	void relatoriosTemUmaLinhaPorNota() throws Exception {
		Map<String, String> notas = new LinkedHashMap<String, String>();
		notas.put("11", "cancelada");
		notas.put("12", "Document is already cancelled");
		EnvioEmailService envioEmailService = new EnvioEmailService();

		envioEmailService.sendRelatorioLogSucesso(notas);
		envioEmailService.sendRelatorioLogErro(Map.of("13", "Timeout"));

		for (MimeMessage email : greenMail.getReceivedMessages()) {
			// Rows are counted by splitting on the row marker; -1 keeps trailing empty pieces, so
			// pieces minus one equals the number of markers: two rows give three pieces, which
			// counts as 2.
			int linhas = conteudo(email).split("<tr class='line'>", -1).length - 1;
			// The error report got one entry and the success report two, including the entry whose
			// text says the document is already cancelled.
			assertEquals(email.getSubject().contains("ERRO") ? 1 : 2, linhas);
		}
	}

	@Test
	void cadaDestinatarioRecebeSuaMensagemComOAnexo(@TempDir Path pasta) throws Exception {
		File anexo = Files.writeString(pasta.resolve("relatorio.txt"), "notas").toFile();

		new EmailService().send(mensagem(new String[] { "a@localhost", "b@localhost" }, anexo.getPath()));

		MimeMessage[] emails = greenMail.getReceivedMessages();
		assertEquals(2, emails.length);
		for (MimeMessage email : emails) {
			assertEquals(1, email.getAllRecipients().length);
			// Part 0 holds the HTML, which is what conteudo reads; part 1 is the attached file
			// under its own name.
			assertEquals("relatorio.txt", ((Multipart) email.getContent()).getBodyPart(1).getFileName());
		}
	}

	@Test
	void semServidorSmtpOuSemConfiguracoesFalha(@TempDir Path pasta) {
		// With SMTP down the send must fail; restarting in finally keeps the server up for later
		// tests.
		greenMail.stop();
		try {
			assertThrows(AdapterErrorException.class, () -> new EmailService().send(mensagem(new String[] { "a@localhost" })));
		} finally {
			greenMail.start();
		}

		String classPath = System.getProperty("java.class.path");
		// Points java.class.path at a jar in an empty temp folder, so Configuracoes finds no
		// conf.properties and its constructor throws; the old value is restored afterwards.
		System.setProperty("java.class.path", pasta.resolve("rotina.jar").toString());
		try {
			assertThrows(ErrorException.class, Configuracoes::new);
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	private static EmailMessage mensagem(String[] para, String... anexos) {
		return new EmailMessage.Builder("adapter@localhost").to(para).subject("Teste").content("<p>Teste</p>").attachments(anexos).build();
	}
}
