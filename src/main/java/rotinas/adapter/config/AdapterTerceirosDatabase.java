/*
 * Returns the cached SessionFactory for the terceiros URL, which AdapterDatabase builds on the
 * first request.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

public class AdapterTerceirosDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterTerceiros());
	}
}
