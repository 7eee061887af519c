/*
 * Runs one batch that cancels invoices in SAP. It checks a financial configuration flag, reads the
 * integration server address, sends a login POST, then loads the notes to cancel, optionally
 * capped by the first argument. Each note goes to a SapServiceRunnable on a fixed thread pool, and
 * the tasks record their outcomes in two shared synchronized maps keyed by SAP document id. Once
 * the pool drains, main mails a success report, an error report, or both. Any exception aborts the
 * batch with an error mail, and the finally block shuts the database down and exits with status 0.
 */
package rotinas.adapter;

import adapter.exceptions.AdapterErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import rotinas.adapter.config.AdapterFinanceiroDatabase;
import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;
import rotinas.adapter.dao.ComercialDao;
import rotinas.adapter.dao.FinanceiroDao;
import rotinas.adapter.email.EnvioEmailService;

public class IntegracaoSapCancelamentosNFsMain {

	public static final Logger LOGGER = Logger.getLogger(IntegracaoSapCancelamentosNFsMain.class.getName());
	public static StringWriter sw = new StringWriter();
	public static PrintWriter pw = new PrintWriter(sw);
	/**
	 * One mail service shared by the success, error and fatal-failure reports.
	 */
	private static EnvioEmailService envioEmailService = new EnvioEmailService();

	public static void main(String[] args) throws Exception {

		LocalDateTime inicio = LocalDateTime.now();

		LOGGER.info("Início do envio do cancelamento para o SAP");

		try {

			// With no argument the limit is null and is passed to the query as is.
			String limit = args.length > 0 ? args[0] : null;
			String idsNotas = "";

			System.out.println("===================== INICIO ======================");
			AdapterDao adapterDao = new AdapterDao();
			FinanceiroDao financeiroDao = new FinanceiroDao();

			String integraSap = financeiroDao.getConfiguracaoByChave("INTEGRA_CANCELAMENTO_NOTA_SAP");
			// Only a missing value or "0" disables the run; any other value enables it.
			if (integraSap == null || integraSap.equals("0")) {
				throw new AdapterErrorException("A Integração com o SAP está desativada.");
			}

			ComercialDao comercialDao = new ComercialDao();

			Configuracoes conf = Configuracoes.getInstance();
			// Pool size comes from configuration; a non-numeric value throws here and ends in the
			// error mail below.
			ExecutorService executor = Executors.newFixedThreadPool(Integer.valueOf(conf.getNumeroThreads()));

			Map<String, Object> servidorIntegracao = adapterDao.getServidorIntegracaoSap();
			if (!servidorIntegracao.containsKey("URL") || !servidorIntegracao.containsKey("Porta")) {
				throw new AdapterErrorException("Dados do servidor de integração não encontrados.");
			}

			// A missing or non-numeric value throws before any note is sent.
			Long idUsuarioTarefasAutomaticas = Long.parseLong(comercialDao.getConfiguracaoComercialByChave("ID_USUARIO_TAREFAS_AUTOMATICAS"));

			String url = servidorIntegracao.get("URL").toString() + ":" + servidorIntegracao.get("Porta");

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();

			int tempoLimite = Integer.parseInt(adapterDao.getConfiguracaoByChave("TEMPO_LIMITE_REQUISICAO_INTEGRACAO"));

			// The value is in seconds, so 30 becomes 30000 ms. Zero or a negative value keeps the
			// client defaults. Each task builds its own client and gets the same limit.
			if (tempoLimite > 0) {
				HttpConnectionParams.setConnectionTimeout(httpParams, tempoLimite * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, tempoLimite * 1000);
			}

			String metodoLogin = url + "/api/Login/Login";
			HttpPost httpPost = new HttpPost(metodoLogin);

			// A connection failure here throws and aborts the batch before any note is read.
			HttpResponse httpResponse = httpClient.execute(httpPost);

			httpResponse.getEntity();


			List<Map<String, Object>> listaNotas = financeiroDao.pegaNotasGambs(limit);
			System.out.println("Quantidade de Notas Canceladas a serem integradas: " + listaNotas.size());

			// Workers write to these maps concurrently, hence the synchronized wrappers; two notes
			// with the same document id leave one entry.
			Map<String, String> notasIntegrados = Collections.synchronizedMap(new HashMap<String, String>());
			Map<String, String> notasErro = Collections.synchronizedMap(new HashMap<String, String>());

			for (Map<String, Object> nota : listaNotas) {
				executor.execute(new SapServiceRunnable(nota, url, notasIntegrados, notasErro, financeiroDao, servidorIntegracao, idUsuarioTarefasAutomaticas, tempoLimite));
			}

			// shutdown stops new submissions but lets queued tasks run; awaitTermination with
			// Long.MAX_VALUE waits until all of them finish, so both maps are complete before the
			// reports are sent.
			executor.shutdown();

			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			if (!notasIntegrados.isEmpty()) {
				envioEmailService.sendRelatorioLogSucesso(notasIntegrados);
			}
			if (!notasErro.isEmpty()) {
				envioEmailService.sendRelatorioLogErro(notasErro);
			}
			System.out.println("===================== FIM ======================");

			LocalDateTime fim = LocalDateTime.now();
			Duration duration = Duration.between(inicio, fim);
			// Whole seconds only, so a 90-second run is logged as 1.5 min.
			long tempoResposta = Math.abs(duration.getSeconds());
			LOGGER.info("============================================> TEMPO TOTAL = " + (tempoResposta / 60.0) + " min");
			
	
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.info("ERRO = " + e.getMessage());
			// Falls back from the message to the cause, then to the exception itself, so the mail
			// never carries a null text.
			envioEmailService.sendRelatorioDeErro(e.getMessage() != null ? e.getMessage() : (e.getCause() != null ? e.getCause().toString() : e.toString()));
		
	
		}finally {
			AdapterFinanceiroDatabase.shutdown();
			// Runs after both success and failure and ends the JVM even if other threads are still
			// alive.
			System.exit(0);
		}

	}	

}
