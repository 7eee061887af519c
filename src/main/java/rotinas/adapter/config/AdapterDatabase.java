package rotinas.adapter.config;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate sessions on the adapter database. Also builds, on the first call for each JDBC URL, the
 * SessionFactory of the other databases, all with the login of conf.properties.
 */
public class AdapterDatabase {

	private static final Map<String, SessionFactory> sessionFactories = new HashMap<String, SessionFactory>();

	public static SessionFactory getSessionFactory() {
		return getSessionFactory(Configuracoes.getInstance().getUrlAdapter());
	}

	static synchronized SessionFactory getSessionFactory(String url) {
		return sessionFactories.computeIfAbsent(url, AdapterDatabase::criarSessionFactory);
	}

	static synchronized void shutdown(String url) {
		SessionFactory sessionFactory = sessionFactories.remove(url);
		if (sessionFactory != null) {
			sessionFactory.close();
		}
	}

	private static SessionFactory criarSessionFactory(String url) {
		Configuracoes conf = Configuracoes.getInstance();
		return new Configuration()
				.setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver")
				.setProperty("hibernate.connection.url", url)
				.setProperty("hibernate.connection.username", conf.getLoginBancoAdapter())
				.setProperty("hibernate.connection.password", conf.getPasswordBancoAdapter())
				.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect")
				// The DAOs bind the ? of native SQL from index 0
				.setProperty("hibernate.query.sql.jdbc_style_params_base", "true")
				.buildSessionFactory();
	}
}
