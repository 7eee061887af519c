/*
 * Reads settings from the TB_Configuracoes table of the adapter database through native Hibernate
 * SQL. It can also resolve the integration server row that the ID_SERVIDOR_INTEGRACAO setting
 * points to. Each method opens and closes its own session.
 */
package rotinas.adapter.dao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterDatabase;

public class AdapterDao {

	public String getConfiguracaoByChave(String chave)
			throws Exception {
		try (Session session = AdapterDatabase.getSessionFactory().openSession()) {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";
			Query q = session.createSQLQuery(sql);
			q.setParameter("chave", chave);

			// uniqueResult gives null when no row has the key.
			String resultado = (String) q.uniqueResult();

			return resultado;
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public Map<String, Object> getServidorIntegracaoSap() throws Exception {
		try (Session session = AdapterDatabase.getSessionFactory().openSession()) {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = 'ID_SERVIDOR_INTEGRACAO'";
			Query q = session.createSQLQuery(sql);

			String idServidorIntegracao = (String) q.uniqueResult();

			Map<String, Object> resultado = new HashMap<String, Object>();

			// With no configured server ID, the method returns the empty map built above instead
			// of querying.
			if (idServidorIntegracao != null && !idServidorIntegracao.isEmpty()
					&& !idServidorIntegracao.equals("")) {
				sql = "SELECT * FROM TB_ServidorIntegracao WHERE IDServidorIntegracao = :id";

				q = session.createSQLQuery(sql);
				q.setParameter("id", idServidorIntegracao);
				q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

				// Each column of the server row becomes a map entry keyed by its column name. If
				// no row matches the ID, this is null rather than an empty map.
				resultado = (Map<String, Object>) q.uniqueResult();
			}

			return resultado;
		}
	}
}
