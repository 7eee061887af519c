/*
 * Queries the commercial database with native SQL: it reads single configuration values and lists
 * cost-centre codes for a contract. The address joins reach into the third-party database, whose
 * name comes from Configuracoes. Each call opens and closes its own session.
 */
package rotinas.adapter.dao;

import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterComercialDatabase;
import rotinas.adapter.config.Configuracoes;

public class ComercialDao {

	public String getConfiguracaoComercialByChave(String chave)
			throws Exception {
		try (Session session = AdapterComercialDatabase.getSessionFactory()
				.openSession()) {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";
			Query q = session.createSQLQuery(sql);
			q.setParameter("chave", chave);

			String resultado = (String) q.uniqueResult();

			return resultado;
		}
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Map<String, Object>> findCentroCustosByContrato(Long idContrato){
		
		Configuracoes conf = Configuracoes.getInstance();
		// The database name is pasted into the SQL as a prefix, so a value of "terceiros" turns
		// the join into "terceiros.TB_Endereco" on the same connection.
		String bdTerceiros = conf.getBdTerceiros();
		
		try (Session session = AdapterComercialDatabase.getSessionFactory().openSession()) {
			String sql = new StringBuilder(" SELECT ecli.TipoEndereco, cid.CostingCodeSap ")
					.append(" FROM TB_Contrato c ")
					.append(" JOIN TB_EnderecoContrato ec ON ec.IDContrato = c.IDContrato ")
					.append(" JOIN TB_EnderecoCliente ecli ON ec.IDEnderecoCliente = ecli.IDEnderecoCliente ")
					.append(" JOIN ").append(bdTerceiros).append(".TB_Endereco e ON ecli.IDEndereco = e.IDEndereco ")
					.append(" JOIN ").append(bdTerceiros).append(".TB_Bairro b ON e.IDBairro = b.IDBairro ")
					.append(" JOIN ").append(bdTerceiros).append(".TB_Cidade cid ON b.IDCidade = cid.IDCidade ")
					.append(" WHERE c.idContrato = :idContrato ")
					.append(" GROUP BY ecli.TipoEndereco")
					.toString();
			
			Query q = session.createSQLQuery(sql);
			q.setParameter("idContrato", idContrato);
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			// Each row is a map keyed by the column aliases "TipoEndereco" and "CostingCodeSap". A
			// contract with no addresses gives an empty list.
			List<Map<String, Object>> mapList = q.list();
			return mapList;
		} catch (NoResultException e) {
			return null;
		}
	}
}
