/*
 * Accesses the financial database with native SQL through Hibernate. It lists distinct SAP
 * document IDs from the adjustment table, writes one row to the note-integration log per call, and
 * reads configuration values. The read methods use try-with-resources sessions. The log insert
 * manages its session and transaction by hand, so it can roll back and close on failure.
 */
package rotinas.adapter.dao;

import adapter.exceptions.AdapterErrorException;

import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterFinanceiroDatabase;

public class FinanceiroDao {
	
	
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> pegaNotasGambs(String limit) {
		try (Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession()) {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT DISTINCT IDDocumentoSAP as IDDocumentoSap ");
			sql.append(" FROM TB_AjusteDocumentoSAP ");
			// A null limit returns every distinct ID. Otherwise the text is added as is, so "100"
			// yields "... LIMIT 100".
			if(limit != null) {
				sql.append(" LIMIT ").append(limit);
			}

			Query q = session.createSQLQuery(sql.toString());

			// Each row becomes a map whose single key is the alias "IDDocumentoSap".
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

			List<Map<String, Object>> mapList = q.list();
			return mapList;

		} catch (NoResultException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void insereLogIntegracaoNota(String acao, String tipoAcao, 
			Long IDNota, Long idUsuario){
		Session session = null;
		try {
			// The four placeholders are filled by position 0 to 3 in column order. DataLog is set
			// by the database's NOW(), not by the caller.
			String sql = "INSERT INTO TB_LogIntegracaoNota (Acao, TipoAcao, DataLog, IDNota, IDUsuario) VALUES (?, ?, NOW(), ?, ?)";

			session = AdapterFinanceiroDatabase.getSessionFactory()
					.openSession();

			// The insert runs in its own transaction and is committed before the session closes.
			// Any failure rolls it back and is wrapped in AdapterErrorException.
			session.beginTransaction();

			Query q = session.createSQLQuery(sql);

			q.setParameter(0, acao);
			q.setParameter(1, tipoAcao);
			q.setParameter(2, IDNota);
			q.setParameter(3, idUsuario);

			q.executeUpdate();

			session.getTransaction().commit();

		} catch (Exception e) {
			// A failure can occur before the transaction starts, for example while opening the
			// session, so the rollback runs only when one is active.
			if (session != null && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw new AdapterErrorException(
					"Erro ao registrar o Log de integracao de Nota com o SAP",
					e);
		} finally {
			// Closes the session on both success and failure, because it is not opened in
			// try-with-resources.
			if (session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Same key lookup as the other DAOs, but against the financial database's TB_Configuracoes; it
	 * returns null for an unknown key.
	 */
	public String getConfiguracaoByChave(String chave)
			throws Exception {
		try (Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession()) {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";
			Query q = session.createSQLQuery(sql);
			q.setParameter("chave", chave);

			String resultado = (String) q.uniqueResult();

			return resultado;
		}
	}
}
