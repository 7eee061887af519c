/*
 * Integration tests of the three DAOs against the MariaDB databases: each test writes rows with
 * plain JDBC through executar, calls one DAO method and checks its result. Rows use IDs from 9001
 * and are written with REPLACE, so a rerun overwrites them instead of failing on duplicate keys;
 * the financeiro and configuration rows are deleted afterwards.
 */
package rotinas.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.ComercialDao;
import rotinas.adapter.dao.FinanceiroDao;
import rotinas.adapter.dao.TerceirosDao;

class DaoIT extends IntegracaoTestBase {

	private final String comercial = Configuracoes.getInstance().getUrlAdapterComercial();
	private final String terceiros = Configuracoes.getInstance().getUrlAdapterTerceiros();

	@Test
	void centrosDeCustoDoContratoPorTipoDeEndereco() throws Exception {
		// Builds a chain across both databases: contract 9001 links two customer addresses, and
		// each one reaches a city through its address and neighbourhood, so COBRANCA should end at
		// CC-9001 and ENTREGA at CC-9002.
		executar(terceiros, "REPLACE INTO TB_Cidade (IDCidade, CostingCodeSap) VALUES (9001, 'CC-9001'), (9002, 'CC-9002')");
		executar(terceiros, "REPLACE INTO TB_Bairro (IDBairro, IDCidade) VALUES (9001, 9001), (9002, 9002)");
		executar(terceiros, "REPLACE INTO TB_Endereco (IDEndereco, IDBairro) VALUES (9001, 9001), (9002, 9002)");
		executar(comercial, "REPLACE INTO TB_Contrato (IDContrato) VALUES (9001)");
		executar(comercial, "REPLACE INTO TB_EnderecoCliente (IDEnderecoCliente, TipoEndereco, IDEndereco) VALUES (9001, 'COBRANCA', 9001), (9002, 'ENTREGA', 9002)");
		executar(comercial, "REPLACE INTO TB_EnderecoContrato (IDContrato, IDEnderecoCliente) VALUES (9001, 9001), (9001, 9002)");

		Map<Object, Object> centros = new HashMap<Object, Object>();
		// Keying by address type keeps the assertion independent of row order.
		for (Map<String, Object> centro : new ComercialDao().findCentroCustosByContrato(9001L)) {
			centros.put(centro.get("TipoEndereco"), centro.get("CostingCodeSap"));
		}

		assertEquals(Map.of("COBRANCA", "CC-9001", "ENTREGA", "CC-9002"), centros);
	}

	@Test
	void consultasDeTerceiros() throws Exception {
		executar(terceiros, "REPLACE INTO TB_Empresa (IDEmpresa, IDFilial) VALUES (9001, 77)");
		executar(terceiros, "REPLACE INTO TB_Configuracoes (ChaveConfiguracao, ValorConfiguracao) VALUES ('TESTE_TERCEIROS', 'valor')");
		TerceirosDao terceirosDao = new TerceirosDao();

		assertEquals(77L, terceirosDao.getIDFilial(9001L));
		// A company that does not exist gives null, not an exception.
		assertNull(terceirosDao.getIDFilial(-1L));
		try {
			assertEquals("valor", terceirosDao.getConfiguracaoTerceirosByChave("TESTE_TERCEIROS"));
		} finally {
			executar(terceiros, "DELETE FROM TB_Configuracoes WHERE ChaveConfiguracao = 'TESTE_TERCEIROS'");
		}
	}

	@Test
	void limiteDeNotasLidas() throws Exception {
		executar(urlFinanceiro(), "DELETE FROM TB_AjusteDocumentoSAP");
		// Three rows hold only two distinct IDs; the asserts expect two rows when null is passed
		// and one row when "1" is passed.
		executar(urlFinanceiro(), "INSERT INTO TB_AjusteDocumentoSAP (IDDocumentoSAP) VALUES ('1'), ('2'), ('2')");
		try {
			List<Map<String, Object>> notas = new FinanceiroDao().pegaNotasGambs(null);
			assertEquals(2, notas.size());
			assertEquals(1, new FinanceiroDao().pegaNotasGambs("1").size());
		} finally {
			executar(urlFinanceiro(), "DELETE FROM TB_AjusteDocumentoSAP");
		}
	}
}
