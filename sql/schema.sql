-- Bancos, usuário e configurações da rotina de cancelamento de notas no SAP.
-- Pode ser carregado mais de uma vez: o que já existe é mantido.

CREATE DATABASE IF NOT EXISTS adapter;
CREATE DATABASE IF NOT EXISTS financeiro;
CREATE DATABASE IF NOT EXISTS comercial;
CREATE DATABASE IF NOT EXISTS terceiros;

CREATE USER IF NOT EXISTS 'adapter'@'localhost' IDENTIFIED BY 'adapter';
GRANT ALL PRIVILEGES ON adapter.* TO 'adapter'@'localhost';
GRANT ALL PRIVILEGES ON financeiro.* TO 'adapter'@'localhost';
GRANT ALL PRIVILEGES ON comercial.* TO 'adapter'@'localhost';
GRANT ALL PRIVILEGES ON terceiros.* TO 'adapter'@'localhost';

-- adapter
CREATE TABLE IF NOT EXISTS adapter.TB_Configuracoes (
	ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
	ValorConfiguracao VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS adapter.TB_ServidorIntegracao (
	IDServidorIntegracao BIGINT PRIMARY KEY,
	URL VARCHAR(255) NOT NULL,
	Porta INT NOT NULL,
	Login VARCHAR(100),
	Senha VARBINARY(256)
);

INSERT IGNORE INTO adapter.TB_ServidorIntegracao (IDServidorIntegracao, URL, Porta, Login, Senha)
	VALUES (1, 'http://localhost', 8089, 'integracao', AES_ENCRYPT('integracao123', 'AdapterSap#2026!'));

INSERT IGNORE INTO adapter.TB_Configuracoes (ChaveConfiguracao, ValorConfiguracao) VALUES
	('ID_SERVIDOR_INTEGRACAO', '1'),
	('EMAILS_INTEGRACAO', 'financeiro@localhost;ti@localhost'),
	('TEMPO_LIMITE_REQUISICAO_INTEGRACAO', '30');

-- financeiro
CREATE TABLE IF NOT EXISTS financeiro.TB_Configuracoes (
	ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
	ValorConfiguracao VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS financeiro.TB_AjusteDocumentoSAP (
	IDDocumentoSAP VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS financeiro.TB_LogIntegracaoNota (
	IDLogIntegracaoNota BIGINT AUTO_INCREMENT PRIMARY KEY,
	Acao TEXT,
	TipoAcao VARCHAR(50),
	DataLog DATETIME,
	IDNota BIGINT,
	IDUsuario BIGINT
);

INSERT IGNORE INTO financeiro.TB_Configuracoes (ChaveConfiguracao, ValorConfiguracao) VALUES
	('INTEGRA_CANCELAMENTO_NOTA_SAP', '1');

-- comercial
CREATE TABLE IF NOT EXISTS comercial.TB_Configuracoes (
	ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
	ValorConfiguracao VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS comercial.TB_Contrato (
	IDContrato BIGINT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS comercial.TB_EnderecoCliente (
	IDEnderecoCliente BIGINT PRIMARY KEY,
	TipoEndereco VARCHAR(50),
	IDEndereco BIGINT
);

CREATE TABLE IF NOT EXISTS comercial.TB_EnderecoContrato (
	IDContrato BIGINT NOT NULL,
	IDEnderecoCliente BIGINT NOT NULL,
	PRIMARY KEY (IDContrato, IDEnderecoCliente)
);

INSERT IGNORE INTO comercial.TB_Configuracoes (ChaveConfiguracao, ValorConfiguracao) VALUES
	('ID_USUARIO_TAREFAS_AUTOMATICAS', '1');

-- terceiros
CREATE TABLE IF NOT EXISTS terceiros.TB_Configuracoes (
	ChaveConfiguracao VARCHAR(100) PRIMARY KEY,
	ValorConfiguracao VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS terceiros.TB_Cidade (
	IDCidade BIGINT PRIMARY KEY,
	CostingCodeSap VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS terceiros.TB_Bairro (
	IDBairro BIGINT PRIMARY KEY,
	IDCidade BIGINT
);

CREATE TABLE IF NOT EXISTS terceiros.TB_Endereco (
	IDEndereco BIGINT PRIMARY KEY,
	IDBairro BIGINT
);

CREATE TABLE IF NOT EXISTS terceiros.TB_Empresa (
	IDEmpresa BIGINT PRIMARY KEY,
	IDFilial BIGINT
);
