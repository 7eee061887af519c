/*
 * Returns the cached SessionFactory for the comercial URL, which AdapterDatabase builds on the
 * first request.
 */
package rotinas.adapter.config;

import org.hibernate.SessionFactory;

public class AdapterComercialDatabase {

	public static SessionFactory getSessionFactory() {
		return AdapterDatabase.getSessionFactory(Configuracoes.getInstance().getUrlAdapterComercial());
	}
}
