package rotinas.adapter.dao;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;

import rotinas.adapter.config.AdapterTerceirosDatabase;

public class TerceirosDao {
	
	/**
	 * Key lookup against the third-party database. Returns null when the key has no row.
	 */
	public String getConfiguracaoTerceirosByChave(String chave)
			throws Exception {
		try (Session session = AdapterTerceirosDatabase.getSessionFactory().openSession()) {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";
			Query q = session.createSQLQuery(sql);
			q.setParameter("chave", chave);

			String resultado = (String) q.uniqueResult();

			return resultado;
		}
	}
	
	/**
	 * Returns null when the company has no row or on any error. The column comes as BigInteger or
	 * Integer, so it is read as a Number.
	 */
	public Long getIDFilial(Long IDEmpresa){
		try (Session session = AdapterTerceirosDatabase.getSessionFactory().openSession()) {
			String sql = "SELECT IDFilial FROM TB_Empresa WHERE IDEmpresa = :IDEmpresa";

			Query q = session.createSQLQuery(sql);

			q.setParameter("IDEmpresa", IDEmpresa);
			
			Number resultado = (Number) q.uniqueResult();

			return resultado != null ? resultado.longValue() : null;

		} catch (NoResultException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
