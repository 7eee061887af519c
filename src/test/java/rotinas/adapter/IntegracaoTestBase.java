/*
 * Setup shared by every integration test, run once when the first subclass loads: Configuracoes is
 * pointed at the built jar, GreenMail starts with the configured SMTP login, the SAP stub is
 * launched as a separate java process on the port read from the database, and the block waits
 * until that port accepts connections. The helpers then let tests seed and read the databases over
 * plain JDBC, read the mails they receive and run the packaged routine as its own process.
 */
package rotinas.adapter;

import adapter.criptografia.CriptografiaAES;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;

/**
 * What the tests share: the conf.properties that the build puts in target/, the MariaDB of
 * sql/mariadb.sh, the SAP stand-in of stubs/ on the port of TB_ServidorIntegracao, and GreenMail
 * on the SMTP port of conf.properties.
 */
public abstract class IntegracaoTestBase {

	protected static final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
	/**
	 * Row read from the adapter database; the tests use its URL, Porta and Login values and Senha,
	 * which holds encrypted bytes.
	 */
	protected static final Map<String, Object> servidorIntegracao;
	/**
	 * Seeded with the start time in milliseconds and increased by one on each call, so IDs never
	 * repeat within a run, and a later run starts above an earlier one unless the earlier run made
	 * more calls than the milliseconds between their starts.
	 */
	private static final AtomicLong documentos = new AtomicLong(System.currentTimeMillis());

	static {
		// Configuracoes reads conf.properties from the folder of java.class.path
		System.setProperty("java.class.path", new File("target/integracao-sap-cancelamentos-nfs.jar").getAbsolutePath());
		Configuracoes conf = Configuracoes.getInstance();
		// GreenMail accepts the login and password from conf.properties, so the mail code can
		// authenticate.
		greenMail.withConfiguration(GreenMailConfiguration.aConfig().withUser(conf.getLoginEmailAdapter(), conf.getSenhaEmailAdapter())).start();
		try {
			servidorIntegracao = new AdapterDao().getServidorIntegracaoSap();
			String porta = servidorIntegracao.get("Porta").toString();
			// Runs the stub's source file directly, passing the port, the login and the decrypted
			// password, which the stub checks against the Basic Authorization header of each
			// cancel call; inheritIO sends the stub's output to the test console.
			Process stub = new ProcessBuilder(java(), "stubs/SapIntegracaoStub.java", porta, servidorIntegracao.get("Login").toString(),
					CriptografiaAES.descriptografar((byte[]) servidorIntegracao.get("Senha"))).inheritIO().start();
			// Stops the stub when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			// Polls the port every 500 ms; after 61 failed attempts, about 30 seconds, the last
			// error is rethrown.
			for (int tentativa = 0;; tentativa++) {
				try (Socket socket = new Socket("localhost", Integer.parseInt(porta))) {
					break;
				} catch (Exception e) {
					if (tentativa == 60) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
		} catch (Exception e) {
			// Any setup failure keeps the class from loading, so every test in every subclass
			// errors out.
			throw new ExceptionInInitializerError(e);
		}
	}

	@BeforeEach
	void limparEmails() throws Exception {
		// Each test sees only the mail sent during that test.
		greenMail.purgeEmailFromAllMailboxes();
	}

	protected static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/** A docEntry that no earlier run has sent. */
	protected static String novoDocumento() {
		return String.valueOf(documentos.incrementAndGet());
	}

	protected static String urlFinanceiro() {
		return Configuracoes.getInstance().getUrlAdapterFinanceiro();
	}

	protected static void executar(String url, String sql, Object... parametros) throws Exception {
		// Each call opens its own connection; with JDBC's default auto-commit the change is
		// visible at once to the DAOs and to the routine.
		try (Connection conexao = conectar(url); PreparedStatement ps = preparar(conexao, sql, parametros)) {
			ps.executeUpdate();
		}
	}

	/** The first column of each row. */
	protected static List<String> consultar(String url, String sql, Object... parametros) throws Exception {
		List<String> linhas = new ArrayList<String>();
		try (Connection conexao = conectar(url); PreparedStatement ps = preparar(conexao, sql, parametros); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				linhas.add(rs.getString(1));
			}
		}
		return linhas;
	}

	/** The log rows of one docEntry, oldest first. */
	protected static List<String> logsDoDocumento(String documento) throws Exception {
		// The newline after the ID in the pattern keeps document 12 from matching the logs of
		// document 123.
		return consultar(urlFinanceiro(), "SELECT Acao FROM TB_LogIntegracaoNota WHERE Acao LIKE ? ORDER BY IDLogIntegracaoNota",
				"%DOCENTRY: " + documento + "\n%");
	}

	/** The HTML part of a mail that EmailService sent. */
	protected static String conteudo(MimeMessage email) throws Exception {
		return (String) ((Multipart) email.getContent()).getBodyPart(0).getContent();
	}

	/** Starts the packaged jar as the program is started, and waits for it to end. */
	protected static void executarRotina() throws Exception {
		// Output and errors go to target/rotina.log, which each run overwrites.
		Process rotina = new ProcessBuilder(java(), "-jar", "target/integracao-sap-cancelamentos-nfs.jar")
				.redirectErrorStream(true).redirectOutput(new File("target/rotina.log")).start();
		// A routine still running after three minutes is killed and the test fails.
		if (!rotina.waitFor(3, TimeUnit.MINUTES)) {
			rotina.destroyForcibly();
			throw new AssertionError("A rotina não terminou");
		}
	}

	private static Connection conectar(String url) throws Exception {
		Configuracoes conf = Configuracoes.getInstance();
		return DriverManager.getConnection(url, conf.getLoginBancoAdapter(), conf.getPasswordBancoAdapter());
	}

	private static PreparedStatement preparar(Connection conexao, String sql, Object... parametros) throws Exception {
		PreparedStatement ps = conexao.prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) {
			// JDBC parameters count from 1, while the varargs count from 0.
			ps.setObject(i + 1, parametros[i]);
		}
		return ps;
	}
}
