/*
 * Runs SapServiceRunnable directly for one document at a time, aimed either at the SAP stub or at
 * ports that refuse or ignore connections, then checks the log rows it writes and which map it
 * filled, successes or errors. JUnit creates a new instance for each test, so both maps start
 * empty.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rotinas.adapter.dao.FinanceiroDao;

/** One note at a time against the SAP stand-in: what is logged, and in which report map. */
class SapServiceRunnableIT extends IntegracaoTestBase {

	private final Map<String, String> integrados = new HashMap<String, String>();
	private final Map<String, String> erros = new HashMap<String, String>();

	private void cancelar(String documento, Map<String, Object> servidor) {
		// The base address is built from the URL and Porta columns, so a copy of the row with
		// another port sends the call elsewhere.
		String url = servidor.get("URL") + ":" + servidor.get("Porta");
		// run is called on the test thread rather than started as a thread.
		new SapServiceRunnable(Map.of("IDDocumentoSap", documento), url, integrados, erros, new FinanceiroDao(), servidor, 1L, 2).run();
	}

	@Test
	void canceladaEJaCanceladaSaoLogadasComoEnviadas() throws Exception {
		String documento = novoDocumento();

		cancelar(documento, servidorIntegracao);
		// The stub cancels on the first call and answers the second with status 400 and an
		// already-cancelled message; both calls should still be logged as sent.
		cancelar(documento, servidorIntegracao);

		List<String> logs = logsDoDocumento(documento);
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).startsWith("DADOS DE NOTA CANCELADAS ENVIADAS AO SAP"), logs.get(0));
		assertTrue(logs.get(1).startsWith("DADOS DE NOTA CANCELADAS ENVIADAS AO SAP"), logs.get(1));
		assertTrue(logs.get(1).toLowerCase().contains("document is already cancelled"), logs.get(1));
		assertTrue(integrados.get(documento).toLowerCase().contains("document is already cancelled"));
		assertTrue(erros.isEmpty());
	}

	@Test
	void respostaDeErroDoSapEFalhaDaRequisicaoSaoLogadasComoErro() throws Exception {
		String recusado = "x" + novoDocumento();
		String semResposta = novoDocumento();
		String semRespostaNoPrazo = novoDocumento();
		Map<String, Object> servidorFechado = new HashMap<String, Object>(servidorIntegracao);
		// Binding port 0 picks a free port, and the socket is closed again before use, so the
		// connection should be refused.
		try (ServerSocket livre = new ServerSocket(0)) {
			servidorFechado.put("Porta", livre.getLocalPort());
		}

		cancelar(recusado, servidorIntegracao);
		cancelar(semResposta, servidorFechado);
		// A server that accepts the connection and never answers
		try (ServerSocket mudo = new ServerSocket(0)) {
			Map<String, Object> servidorMudo = new HashMap<String, Object>(servidorIntegracao);
			servidorMudo.put("Porta", mudo.getLocalPort());
			// Fails the test if the call hangs past 30 seconds instead of giving up with its own
			// timeout.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> cancelar(semRespostaNoPrazo, servidorMudo));
		}

		String logRecusado = logsDoDocumento(recusado).get(0);
		assertTrue(logRecusado.startsWith("Erro ao integrar os dados das Notas Canceladas ao SAP"), logRecusado);
		// The error entry is the SAP answer itself, and the log repeats it on its own line.
		assertTrue(logRecusado.contains("# Resposta obtida do SAP: " + erros.get(recusado) + "\n"), logRecusado);
		String logSemResposta = logsDoDocumento(semResposta).get(0);
		assertTrue(logSemResposta.contains("# Erro: " + erros.get(semResposta) + "\n"), logSemResposta);
		assertTrue(erros.get(semResposta).contains("Connect"), erros.get(semResposta));
		assertEquals("Timeout - Excedeu o limite de tempo determinado para uma requisição", erros.get(semRespostaNoPrazo));
		assertTrue(logsDoDocumento(semRespostaNoPrazo).get(0).contains("# Erro: " + erros.get(semRespostaNoPrazo) + "\n"));
		assertTrue(integrados.isEmpty());
	}
}
