/*
 * Cancels one note in SAP per run by sending a GET to CancelarNotaSaida with the note's
 * IDDocumentoSap as docEntry, adding Basic auth when a login and password are configured. The
 * message and data fields of the JSON reply are read under either capitalisation. A status of "0",
 * or a message saying the document is already cancelled, counts as success: it is logged through
 * FinanceiroDao and added to notasIntegrados. Any other reply, an empty body or any exception goes
 * to the catch, which writes an error log and adds an entry to notasErro. Each instance owns its
 * HttpClient, while the two maps are shared with the other tasks.
 */
package rotinas.adapter;

import adapter.criptografia.CriptografiaAES;
import adapter.exceptions.AdapterWarnException;

import com.google.gson.Gson;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import rotinas.adapter.dao.FinanceiroDao;

public class SapServiceRunnable implements Runnable {


	/**
	 * Base address (URL:Porta) from main; run declares a local url for the full cancel address, so
	 * the error log shows this base address.
	 */
	private String url;
	private String prettyJson = "";
	/**
	 * Set only when SAP answered with a failure, so the catch can label the error "Resposta obtida
	 * do SAP" instead of "Erro".
	 */
	private boolean isRespostaErroSap;

	private String acao = "";
	private String tipoAcao = "CANCELAMENTO";

	private FinanceiroDao financeiroDao;

	private Long idUsuarioTarefasAutomaticas;
	private int tempoLimite;
	/**
	 * Whole seconds of the request; it stays 0 if the request failed before completing.
	 */
	private long tempoResposta;

	private Map<String, Object> nota;
	private Map<String, String> notasIntegrados;
	private Map<String, String> notasErro;
	private Map<String, Object> servidorIntegracao;

	/**
	 * These stay empty when the failure happens before the reply is parsed, and the error log
	 * prints them as they are.
	 */
	private String respostaSAP = "";
	private String dataSAP = "";

	public SapServiceRunnable(Map<String, Object> nota, String url, Map<String, String> notasIntegrados, Map<String, String> notasErro, FinanceiroDao financeiroDao,
			Map<String, Object> servidorIntegracao, Long idUsuarioTarefasAutomaticas, int tempoLimite) {

		this.nota = nota;
		this.url = url;
		this.notasIntegrados = notasIntegrados;
		this.notasErro = notasErro;
		this.financeiroDao = financeiroDao;
		this.servidorIntegracao = servidorIntegracao;
		this.idUsuarioTarefasAutomaticas = idUsuarioTarefasAutomaticas;
		this.tempoLimite = tempoLimite;
	}

	@Override
	public void run() {

		HttpClient httpClient = new DefaultHttpClient();
		// The same limit as the login request, in seconds. Zero or a negative value keeps the
		// client defaults.
		if (tempoLimite > 0) {
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), tempoLimite * 1000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), tempoLimite * 1000);
		}

		try {

			String url = String.format("%s:%s/api/Invoice/CancelarNotaSaida?docEntry=%s", servidorIntegracao.get("URL"), servidorIntegracao.get("Porta"), nota.get("IDDocumentoSap"));

			HttpGet httpGet = new HttpGet(url);
			defineAuthorization(servidorIntegracao, httpGet);

			LocalDateTime antesReq = LocalDateTime.now();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			HttpEntity httpEntity = httpResponse.getEntity();

			LocalDateTime depoisReq = LocalDateTime.now();
			Duration duration = Duration.between(antesReq, depoisReq);
			// getSeconds truncates, so a 1.8-second request is recorded as 1.
			tempoResposta = Math.abs(duration.getSeconds());

			if (httpEntity != null) {

				String response = EntityUtils.toString(httpEntity);
				// A body that is not a JSON object throws here and is handled as an ordinary
				// error.
				JSONObject resposta = new JSONObject(response);

				respostaSAP = "";
				if (resposta.has("message")) {
					respostaSAP = resposta.get("message").toString();
				} else if (resposta.has("Message")) {
					respostaSAP = resposta.get("Message").toString();
				} else {
					respostaSAP = "Não identificada";
				}

				dataSAP = "";
				if (resposta.has("data")) {
					dataSAP = resposta.get("data").toString();
				} else if (resposta.has("Data")) {
					dataSAP = resposta.get("Data").toString();
				} else {
					dataSAP = "Nao identificada";
				}

				IntegracaoSapCancelamentosNFsMain.LOGGER.info("URL = " + url);
				IntegracaoSapCancelamentosNFsMain.LOGGER.info("RESPOSTA = " + respostaSAP + "\n Data = " + dataSAP +"\n\tTEMPO = " + tempoResposta);
				Gson gson = new Gson();

				// This matches only when status is the JSON string "0"; a numeric status falls
				// through to the message check.
				if (resposta.has("status") && resposta.get("status").equals("0")) {

					this.acao += "DADOS DE NOTA CANCELADAS ENVIADAS AO SAP\n";
					this.acao += "	# " + "DOCENTRY: " + nota.get("IDDocumentoSap") + "\n";
					this.acao += "	# URL: " + url + "\n";
					this.acao += "	# Resposta: " + respostaSAP + "\n";
					this.acao += "	# Data: " + dataSAP + "\n";
					this.acao += "	# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
					this.acao += "	# Dados enviados:\n" + prettyJson + "\n\n";
					this.acao += "	# Dados recebidos:\n " + gson.toJson(resposta);

					financeiroDao.insereLogIntegracaoNota(acao, tipoAcao, 1L, idUsuarioTarefasAutomaticas);
				} 
				 else {
					// A note already cancelled in SAP is logged like a successful cancellation
					if (respostaSAP.toLowerCase().contains("document is already cancelled")) {
						this.acao += "DADOS DE NOTA CANCELADAS ENVIADAS AO SAP\n";
						this.acao += "	# " + "DOCENTRY: " + nota.get("IDDocumentoSap") + "\n";
						this.acao += "	# URL: " + url + "\n";
						this.acao += "	# Resposta: " + respostaSAP + "\n";
						this.acao += "	# Data: " + dataSAP + "\n";
						this.acao += "	# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
						this.acao += "	# Dados enviados:\n" + prettyJson + "\n\n";
						this.acao += "	# Dados recebidos:\n " + gson.toJson(resposta);
						financeiroDao.insereLogIntegracaoNota(acao, tipoAcao, 1L, idUsuarioTarefasAutomaticas);

					} else {
						// The flag is set before throwing so the catch attributes the failure to
						// SAP's answer.
						isRespostaErroSap = true;
						throw new AdapterWarnException(respostaSAP);
					}
				}
				// Reached from both success branches; the key is the document id as a string.
				notasIntegrados.put(String.valueOf(nota.get("IDDocumentoSap")), respostaSAP);
			} else {
				throw new AdapterWarnException("Erro ao cancelar Nota no SAP.\nResposta da requisicao ao SAP e nula");
			}

			

		} catch (Exception e) {
		e.printStackTrace();
			IntegracaoSapCancelamentosNFsMain.LOGGER.info("ERRO = " + e.getMessage());

			String origemErro = isRespostaErroSap ? "Resposta obtida do SAP" : "Erro";

			String descricaoErro = "";
			// The socket timeout set above raises an exception with exactly this message; other
			// failures prefer the cause's text and then the message, and leave the description
			// empty if neither exists.
			if (e.getMessage() != null && e.getMessage().equals("Read timed out")) {
				descricaoErro = "Timeout - Excedeu o limite de tempo determinado para uma requisição";
			} else if (e.getCause() != null) {
				descricaoErro = e.getCause().toString();
			} else if (e.getMessage() != null) {
				descricaoErro = e.getMessage();
			}

			String erro = "Erro ao integrar os dados das Notas Canceladas ao SAP\n";
			erro += "	# " + "DOCENTRY: " + nota.get("IDDocumentoSap") + "\n";
			erro += "# Disparado por: Rotina-IntegracaoSapCancelamentosNFs\n";
			erro += "# URL:" + this.url + "\n";
			erro += "# " + origemErro + ": " + descricaoErro + "\n";
			erro += "# Tempo de resposta: " + tempoResposta + " segundos\n";
			if(!prettyJson.isEmpty()) {
				erro += "# Dados enviados:\n" + this.prettyJson;
			}
			

			erro += "	# Resposta: " + respostaSAP + "\n";
			erro += "	# Data: " + dataSAP + "\n";

			// The description may be empty when the exception had neither a cause nor a message.
			notasErro.put(String.valueOf(nota.get("IDDocumentoSap")), descricaoErro);
			financeiroDao.insereLogIntegracaoNota(erro, this.tipoAcao, 1L, idUsuarioTarefasAutomaticas);
		} finally {
			// Releases this task's connections on both the success and the error paths.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Sets the header only when both Login and Senha are present, and Senha must be a byte array
	 * for CriptografiaAES to decrypt. For example, login "u" with password "p" gives "Basic dTpw".
	 * Any object that is not one of the four request types is left untouched.
	 */
	private void defineAuthorization(Map<String, Object> servidorIntegracaoDto, Object http) {
		if (servidorIntegracaoDto.get("Login") != null && servidorIntegracaoDto.get("Senha") != null) {
			final String AUTHORIZATION = "Authorization";
			String auth = "Basic " + Base64.getEncoder().encodeToString((servidorIntegracaoDto.get("Login").toString() + ":" + CriptografiaAES.descriptografar((byte[]) servidorIntegracaoDto.get("Senha"))).getBytes());

			if (http instanceof HttpGet)
				((HttpGet) http).setHeader(AUTHORIZATION, auth);
			if (http instanceof HttpPost)
				((HttpPost) http).setHeader(AUTHORIZATION, auth);
			if (http instanceof HttpPut)
				((HttpPut) http).setHeader(AUTHORIZATION, auth);
			if (http instanceof HttpDelete)
				((HttpDelete) http).setHeader(AUTHORIZATION, auth);
		}

	}

}
