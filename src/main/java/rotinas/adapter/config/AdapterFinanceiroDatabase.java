/*
 * Gets or closes the cached SessionFactory of the financeiro URL; after shutdown, the next
 * getSessionFactory builds a fresh one.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

public class AdapterFinanceiroDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterFinanceiro());
	}

	public static void shutdown() {
		AdapterDatabase.shutdown(Configuracoes.getInstance().getUrlAdapterFinanceiro());
	}
}
