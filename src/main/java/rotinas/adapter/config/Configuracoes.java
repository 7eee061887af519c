/*
 * Loads the program's settings from a "conf.properties" file next to the class path and exposes
 * each key through a getter. The constructor reads the file once, and getInstance keeps one shared
 * copy. The data-access and e-mail classes read from that shared copy, except EmailService, which
 * builds its own copy. Getters return the raw string, or null when the key is missing.
 */
package rotinas.adapter.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import rotinas.adapter.exception.ErrorException;

public class Configuracoes {

	private Properties props = new Properties();
	/**
	 * Shared instance handed out by getInstance; it stays null until the first call.
	 */
	private static Configuracoes configuracoes = null;
	
	
	/**
	 * Public, so callers can also build independent copies, and each one reads the file again.
	 */
	public Configuracoes() {
		try {
			// Acha o Diretorio Atual
			File f = new File(System.getProperty("java.class.path"));
			File dir = f.getAbsoluteFile().getParentFile();
			String path = dir.toString();

			// Carrega as propriedades
			try (FileInputStream arquivo = new FileInputStream(path + File.separator
					+ "conf.properties")) {
				props.load(arquivo);
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or an unreadable directory, surfaces as
			// ErrorException with the original cause attached.
			throw new ErrorException("Não foi possível abrir o arquivo de configurações",
					e);
		}
	}
	
	public static Configuracoes getInstance() {
		// Builds the instance on the first call; later calls reuse it, so the file is read only
		// once through this path.
		if (configuracoes == null) {
			configuracoes = new Configuracoes();
		}
		
		return configuracoes;
	}
	
	public String getUrlAdapterFinanceiro() {
		// Values are not parsed or checked here, so numeric settings such as the SMTP port or the
		// thread count stay strings.
		return props.getProperty("urlAdapterFinanceiro");
	}
	
	public String getUrlAdapterComercial() {
		return props.getProperty("urlAdapterComercial");
	}
	
	public String getUrlAdapterTerceiros() {
		return props.getProperty("urlAdapterTerceiros");
	}
	
	public String getUrlAdapter() {
		return props.getProperty("urlAdapter");
	}
	
	public String getLoginBancoAdapter() {
		return props.getProperty("loginBancoAdapter");
	}
	
	public String getPasswordBancoAdapter() {
		return props.getProperty("passwordBancoAdapter");
	}
	
	public String getLoginEmailAdapter() {
		return props.getProperty("loginEmailAdapter");
	}
	public String getSenhaEmailAdapter() {
		return props.getProperty("senhaEmailAdapter");
	}
	
	public String getRemetenteAdapter() {
		return props.getProperty("remetenteAdapter");
	}
	
	public String getIdsFormasCobrancaFaturas() {
		return props.getProperty("idsFormasCobrancaFaturas");
	}
	
	public String getIdEmpresaNota() {
		return props.getProperty("idEmpresaNota");
	}
	
	public String getHostSMTP() {
		return props.getProperty("hostSMTP");
	}

	public String getPortaSMTP() {
		return props.getProperty("portaSMTP");
	}

	public String getDebugSMTP() {
		return props.getProperty("debugSMTP");
	}

	public String getTlsSMTP() {
		return props.getProperty("tlsSMTP");
	}
	
	public String getDestinatarioEmailsErros() {
		return props.getProperty("destinatarioEmailsErros");
	}
	
	public String getNumeroThreads() {
		return props.getProperty("numeroThreads");
	}
	
	public String getBdTerceiros() {
		return props.getProperty("bdTerceiros");
	}
	
	public String getBdComercial(){
		return props.getProperty("bdComercial");
	}
	
}
