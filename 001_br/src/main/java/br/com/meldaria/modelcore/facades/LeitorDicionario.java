/*
 * Reads screen definitions from the designer tables (TRDCON and related) and the data dictionary
 * (TDDINS, TDDCAM, TDDOPC, TDDLGC, TDDLIG, TDDSCR) into dynamic VOs over one JDBC session, which
 * the constructor opens and close() ends. getControle builds a control tree recursively, and
 * getSubControle attaches a field, grid or screen part by control type. Those parts pull in
 * instances and fields through getInstancia and getCampo. Instances, fields and per-table field
 * lists are kept in maps for the reader's lifetime, so each instance number, field number and
 * table is queried at most once per reader.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lê do dicionário (TDD*) e do desenhista de telas (TRD*) os VOs das telas, numa conexão aberta até close().
 * Instâncias e campos lidos ficam guardados enquanto o leitor vive.
 */
class LeitorDicionario implements AutoCloseable {
	private final JdbcWrapper jdbc = new JdbcWrapper();
	/**
	 * Holds null for numbers with no TDDINS row as well, so a missing instance is not queried
	 * again.
	 */
	private final Map<BigDecimal, InstanciaVO> instancias = new HashMap<BigDecimal, InstanciaVO>();
	/**
	 * Filled table by table through getCampos; a null value marks a field number that getCampo
	 * could not resolve.
	 */
	private final Map<BigDecimal, CampoVO> campos = new HashMap<BigDecimal, CampoVO>();
	/**
	 * Keyed by the table name exactly as passed, so names that differ only in case are loaded and
	 * cached separately.
	 */
	private final Map<String, List<CampoVO>> camposPorTabela = new HashMap<String, List<CampoVO>>();

	/**
	 * Every query of this reader runs on the session opened here, so the reader must be closed to
	 * end it.
	 */
	LeitorDicionario() throws SQLException {
		jdbc.openSession();
	}

	@Override
	public void close() {
		JdbcWrapper.closeSession(jdbc);
	}

	Connection getConnection() {
		return jdbc.getConnection();
	}

	/**
	 * Builds the VO from alternating name and value arguments, e.g. ("nome", "X", "tipo", "CP")
	 * sets two properties; an odd count makes propriedades[i + 1] run past the array.
	 */
	static <T> T novoVO(Class<T> tipo, Object... propriedades) {
		DynamicVO vo = (DynamicVO) ValueObjectManager.getSingleton().getValueObjectProxy(tipo);
		for (int i = 0; i < propriedades.length; i += 2) {
			vo.setProperty((String) propriedades[i], propriedades[i + 1]);
		}
		return tipo.cast(vo);
	}

	/**
	 * Binds the arguments by position, from 1, in the order given and hands the open ResultSet to
	 * the caller.
	 */
	private ResultSet consulta(String sql, Object... args) throws SQLException {
		PreparedStatement ps = jdbc.prepareStatement(sql, null);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps.executeQuery();
	}

	/**
	 * Árvore do controle de número dado, ou null se ele não existe.
	 */
	ControleTelaVO getControle(BigDecimal numero) throws SQLException {
		ResultSet rs = consulta("SELECT NUCONTROLE, NOME, DESCRCONTROLE, TIPOCONTROLE, TIPOFILHOS, ORIFILHOS FROM TRDCON WHERE NUCONTROLE = ?", numero);
		if (!rs.next()) {
			return null;
		}
		ControleTelaVO vo = novoVO(ControleTelaVO.class, "numero", rs.getBigDecimal(1), "nome", rs.getString(2), "descricao", rs.getString(3),
				"tipo", rs.getString(4), "tipoFilhos", rs.getString(5), "orientacaoFilhos", rs.getString(6));
		DynamicVO dvo = vo;
		// The number passed in becomes the primary key; the row read matches it, since the query
		// filters on it.
		dvo.setPrimaryKey(numero);
		Map<String, PropriedadeControleVO> propriedades = new LinkedHashMap<String, PropriedadeControleVO>();
		rs = consulta("SELECT NOME, VALOR FROM TRDPCO WHERE NUCONTROLE = ?", numero);
		while (rs.next()) {
			// Keyed by property name in the order read; a repeated name keeps the last value.
			propriedades.put(rs.getString(1), novoVO(PropriedadeControleVO.class, "numeroControle", numero, "nome", rs.getString(1), "valor", rs.getString(2)));
		}
		dvo.setProperty("propriedades", propriedades);
		rs = consulta("SELECT ONCLICK FROM TRDEVE WHERE NUCONTROLE = ?", numero);
		// Only the first TRDEVE row is used.
		if (rs.next()) {
			dvo.setProperty("evento", novoVO(EventoControleVO.class, "numeroControle", numero, "onClick", rs.getString(1)));
		}
		dvo.setProperty("subControle", getSubControle(numero, vo.getTipo()));
		List<BigDecimal> numerosFilhos = new ArrayList<BigDecimal>();
		// Children with ATIVO 'N' are left out; the rest come by ORDEM, then by child number.
		rs = consulta("SELECT NUCONTROLEFILHO FROM TRDFCO WHERE NUCONTROLE = ? AND (ATIVO IS NULL OR ATIVO <> 'N') ORDER BY ORDEM, NUCONTROLEFILHO", numero);
		while (rs.next()) {
			numerosFilhos.add(rs.getBigDecimal(1));
		}
		List<ControleFilhoVO> filhos = new ArrayList<ControleFilhoVO>();
		// Child numbers are collected first so the recursive getControle calls run their own
		// queries after this result set has been read.
		for (BigDecimal numeroFilho : numerosFilhos) {
			ControleTelaVO filho = getControle(numeroFilho);
			// A child number with no TRDCON row is skipped.
			if (filho != null) {
				filhos.add(novoVO(ControleFilhoVO.class, "numeroControle", numero, "numeroControleFilho", numeroFilho, "controle", filho));
			}
		}
		dvo.setProperty("filhos", filhos);
		return vo;
	}

	BigDecimal getNumeroControle(String nome) throws SQLException {
		// When several controls share the name, the lowest number wins.
		ResultSet rs = consulta("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ? ORDER BY NUCONTROLE", nome);
		return rs.next() ? rs.getBigDecimal(1) : null;
	}

	private DynamicVO getSubControle(BigDecimal numero, String tipo) throws SQLException {
		// Only types CP, GR and DS have a sub-part; any other type, or no matching row, gives
		// null.
		if ("CP".equals(tipo)) {
			ResultSet rs = consulta("SELECT CHAVE, TIPOEXIBICAO, NUINSTANCIA, NUCAMPO, NUINSTAPRES, NUCAMPOAPRES FROM TRDCAM WHERE NUCONTROLE = ?", numero);
			if (rs.next()) {
				// The row is copied out before getInstancia and getCampo run their own queries.
				Object[] linha = { rs.getString(1), rs.getString(2), rs.getBigDecimal(3), rs.getBigDecimal(4), rs.getBigDecimal(5), rs.getBigDecimal(6) };
				return novoVO(CampoTelaVO.class, "numeroControle", numero, "chave", linha[0], "tipoExibicao", linha[1],
						"numeroInstancia", linha[2], "numeroCampo", linha[3], "numeroInstanciaApresentacao", linha[4], "numeroCampoApresentacao", linha[5],
						"instancia", getInstancia((BigDecimal) linha[2]), "campo", getCampo((BigDecimal) linha[3]),
						"instanciaApresentacao", getInstancia((BigDecimal) linha[4]), "campoApresentacao", getCampo((BigDecimal) linha[5]));
			}
		} else if ("GR".equals(tipo)) {
			// The LEFT JOIN keeps the grid when its presentation control has no TRDTEL row; the
			// instance is then null.
			ResultSet rs = consulta("SELECT G.NUCONTROLEAPRES, G.TIPOEXIBICAO, G.QTDLINHAS, T.NUINSTANCIA FROM TRDGRD G"
					+ " LEFT JOIN TRDTEL T ON T.NUCONTROLE = G.NUCONTROLEAPRES WHERE G.NUCONTROLE = ?", numero);
			if (rs.next()) {
				Object[] linha = { rs.getBigDecimal(1), rs.getString(2), rs.getBigDecimal(3), rs.getBigDecimal(4) };
				return novoVO(GridTelaVO.class, "numeroControle", numero, "numeroControleApres", linha[0], "tipoExibicao", linha[1],
						"qtdLinhas", linha[2], "instancia", getInstancia((BigDecimal) linha[3]));
			}
		} else if ("DS".equals(tipo)) {
			ResultSet rs = consulta("SELECT NUINSTANCIA FROM TRDTEL WHERE NUCONTROLE = ?", numero);
			if (rs.next()) {
				BigDecimal instancia = rs.getBigDecimal(1);
				return novoVO(TelaVO.class, "numeroControle", numero, "numeroInstancia", instancia, "instancia", getInstancia(instancia));
			}
		}
		return null;
	}

	/**
	 * A instância de número dado, lida por um leitor aberto só para isso, ou null.
	 */
	static InstanciaVO leInstancia(BigDecimal numero) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			return leitor.getInstancia(numero);
		}
	}

	/**
	 * Null comes back for a null number and for a number with no TDDINS row.
	 */
	InstanciaVO getInstancia(BigDecimal numero) throws SQLException {
		if (numero == null) {
			return null;
		}
		if (!instancias.containsKey(numero)) {
			ResultSet rs = consulta("SELECT NUINSTANCIA, NOMEINSTANCIA, DESCRINSTANCIA, NOMETAB, NUINSTANCIAPAI FROM TDDINS WHERE NUINSTANCIA = ?", numero);
			InstanciaVO vo = null;
			BigDecimal pai = null;
			if (rs.next()) {
				vo = novoVO(InstanciaVO.class, "numero", rs.getBigDecimal(1), "nome", rs.getString(2), "descricao", rs.getString(3), "nomeTabela", rs.getString(4));
				vo.setPrimaryKey(numero);
				pai = rs.getBigDecimal(5);
			}
			// Caching before the parent is read stops the recursion on a cycle. For 5 whose parent
			// is 7 and 7 whose parent is 5, reading 7's parent finds 5 already in the map.
			instancias.put(numero, vo);
			// A self-parent is ignored; pai is only non-null when a row was found, so vo is set
			// here.
			if (pai != null && !pai.equals(numero)) {
				vo.setProperty("instanciaPai", getInstancia(pai));
			}
		}
		return instancias.get(numero);
	}

	InstanciaVO getInstancia(String nome) throws SQLException {
		// When several instances share the name, the lowest number wins.
		ResultSet rs = consulta("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ? ORDER BY NUINSTANCIA", nome);
		return rs.next() ? getInstancia(rs.getBigDecimal(1)) : null;
	}

	CampoVO getCampo(BigDecimal numero) throws SQLException {
		if (numero == null) {
			return null;
		}
		if (!campos.containsKey(numero)) {
			ResultSet rs = consulta("SELECT NOMETAB FROM TDDCAM WHERE NUCAMPO = ?", numero);
			if (rs.next()) {
				// Loading the whole table fills campos with this field and its siblings.
				getCampos(rs.getString(1));
			}
			// Records a number that TDDCAM lacks, or that the table load did not return, as null
			// so the lookup is not repeated.
			campos.putIfAbsent(numero, null);
		}
		return campos.get(numero);
	}

	/**
	 * Campos da tabela, na ordem do dicionário, com chave primária e metadados lidos da base.
	 */
	List<CampoVO> getCampos(String nomeTabela) throws SQLException {
		List<CampoVO> lista = camposPorTabela.get(nomeTabela);
		if (lista != null) {
			return lista;
		}
		Connection conn = jdbc.getConnection();
		Set<String> chave = new HashSet<String>();
		// The table name is uppercased for the JDBC metadata lookups, which are scoped to the
		// connection's current schema.
		ResultSet rs = conn.getMetaData().getPrimaryKeys(null, conn.getSchema(), nomeTabela.toUpperCase());
		while (rs.next()) {
			chave.add(rs.getString("COLUMN_NAME"));
		}
		rs.close();
		Map<String, DBColumnMetadata> colunas = new HashMap<String, DBColumnMetadata>();
		rs = conn.getMetaData().getColumns(null, conn.getSchema(), nomeTabela.toUpperCase(), null);
		while (rs.next()) {
			// Column metadata is matched later by exact column name; a dictionary field with no
			// such column gets null metadata.
			colunas.put(rs.getString("COLUMN_NAME"), new DBColumnMetadata(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
		}
		rs.close();
		lista = new ArrayList<CampoVO>();
		Map<BigDecimal, List<OpcaoCampoVO>> opcoes = new HashMap<BigDecimal, List<OpcaoCampoVO>>();
		rs = consulta("SELECT O.NUCAMPO, O.VALOR, O.OPCAO, O.PADRAO FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = ?"
				+ " ORDER BY O.ORDEM, O.VALOR", nomeTabela);
		while (rs.next()) {
			// Options are grouped by field number, ordered by ORDEM, then VALOR.
			opcoes.computeIfAbsent(rs.getBigDecimal(1), k -> new ArrayList<OpcaoCampoVO>())
					.add(novoVO(OpcaoCampoVO.class, "numeroCampo", rs.getBigDecimal(1), "valor", rs.getString(2), "opcao", rs.getString(3), "padrao", rs.getString(4)));
		}
		rs = consulta("SELECT NUCAMPO, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TIPOAPRESENTACAO, APRESENTACAO, CALCULADO, MASCARA, EXPRESSAO,"
				+ " VISIVELGRIDPESQUISA, PERMITEPESQUISA, PERMITEPADRAO, TAMANHO FROM TDDCAM WHERE NOMETAB = ? ORDER BY ORDEM, NUCAMPO", nomeTabela);
		while (rs.next()) {
			BigDecimal numero = rs.getBigDecimal(1);
			String nome = rs.getString(2);
			CampoVO vo = novoVO(CampoVO.class, "numero", numero, "nome", nome, "nomeTabela", nomeTabela, "descricao", rs.getString(3),
					"tipo", rs.getString(4), "tipoApresentacao", rs.getString(5), "apresentacao", rs.getString(6), "calculado", rs.getString(7),
					"mascara", rs.getString(8), "expressao", rs.getString(9), "visivelGridPesquisa", rs.getString(10), "permitePesquisa", rs.getString(11),
					"permitePadrao", rs.getString(12), "tamanho", rs.getBigDecimal(13), "ehPrimaryKey", Boolean.valueOf(chave.contains(nome)),
					"metadata", colunas.get(nome), "opcoes", opcoes.containsKey(numero) ? opcoes.get(numero) : new ArrayList<OpcaoCampoVO>());
			vo.setPrimaryKey(numero);
			campos.put(numero, vo);
			lista.add(vo);
		}
		// An empty list is cached too, so a table with no fields is not queried again.
		camposPorTabela.put(nomeTabela, lista);
		return lista;
	}

	/**
	 * Pares de campos da ligação de instOrig para instDest.
	 */
	Collection<LigacaoCampoVO> getLigacoes(BigDecimal instOrig, BigDecimal instDest) throws SQLException {
		List<BigDecimal[]> pares = new ArrayList<BigDecimal[]>();
		ResultSet rs = consulta("SELECT NUCAMPOORIG, NUCAMPODEST FROM TDDLGC WHERE NUINSTORIG = ? AND NUINSTDEST = ?", instOrig, instDest);
		while (rs.next()) {
			pares.add(new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2) });
		}
		List<LigacaoCampoVO> ligacoes = new ArrayList<LigacaoCampoVO>();
		// The pairs are read first so the getCampo queries run after this result set is done.
		for (BigDecimal[] par : pares) {
			ligacoes.add(novoVO(LigacaoCampoVO.class, "numInstOrigem", instOrig, "numInstDestino", instDest, "numCampoOrigem", par[0],
					"numCampoDestino", par[1], "campoOrigem", getCampo(par[0]), "campoDestino", getCampo(par[1])));
		}
		return ligacoes;
	}

	/**
	 * Instâncias ligadas a partir de instOrig (TDDLIG): número de destino para o tipo da ligação.
	 */
	Map<BigDecimal, String> getDestinos(BigDecimal instOrig) throws SQLException {
		Map<BigDecimal, String> destinos = new LinkedHashMap<BigDecimal, String>();
		// Ascending destination order is kept; a destination listed twice keeps the last link
		// type.
		ResultSet rs = consulta("SELECT NUINSTDEST, TIPLIGACAO FROM TDDLIG WHERE NUINSTORIG = ? ORDER BY NUINSTDEST", instOrig);
		while (rs.next()) {
			destinos.put(rs.getBigDecimal(1), rs.getString(2));
		}
		return destinos;
	}

	ScriptVO getScript(String nome, String tipo) throws SQLException {
		ResultSet rs = consulta("SELECT CONTEUDO FROM TDDSCR WHERE NOME = ? AND TIPO = ?", nome, tipo);
		// Only the first matching script is used; the content goes through texto, so a CLOB comes
		// back as a String.
		return rs.next() ? novoVO(ScriptVO.class, "nome", nome, "tipo", tipo, "conteudo", texto(rs.getObject(1))) : null;
	}

	static String texto(Object valor) throws SQLException {
		// A CLOB is read through in 4096-character chunks until read returns -1; an IOException is
		// rethrown as SQLException.
		if (valor instanceof Clob) {
			try (Reader in = ((Clob) valor).getCharacterStream()) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} catch (java.io.IOException e) {
				throw new SQLException(e);
			}
		}
		// Other values use toString, so BigDecimal 12.5 gives "12.5"; null stays null.
		return valor == null ? null : valor.toString();
	}
}
