package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.filter.ParametroFiltro;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.SQLHelper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filtros das telas para a sessão de um usuário: os do desenhista (TRDFIL) e os criados pelo usuário, o filtro
 * ativo de cada tela e a busca das linhas da instância raiz pela expressão do filtro (critério Jape com
 * parâmetros :NOME).
 */
public class DWFFilterFacade {
	private static final Pattern PARAMETRO = Pattern.compile(":([A-Za-z_]\\w*)");

	private final Map<BigDecimal, FilterDescriptor> correntes = new HashMap<BigDecimal, FilterDescriptor>();
	private final Map<String, Map> variaveisFiltro = new HashMap<String, Map>();

	/**
	 * Filtros do usuário corrente na tela (TRDFUS): nome e expressão por sequência.
	 */
	private Map<BigDecimal, String[]> getFiltrosUsuario(BigDecimal idTela) throws Exception {
		Map<BigDecimal, String[]> filtros = new LinkedHashMap<BigDecimal, String[]>();
		for (Object[] linha : PreferenciasUsuario.consulta("SELECT SEQUENCIA, NOME, EXPRESSAO FROM TRDFUS WHERE CODUSU = ? AND IDTELA = ?"
				+ " ORDER BY SEQUENCIA", PreferenciasUsuario.usuarioCorrente(), idTela)) {
			filtros.put(new BigDecimal(linha[0].toString()), new String[] { (String) linha[1], (String) linha[2] });
		}
		return filtros;
	}

	/**
	 * Nome e expressão do filtro, ou null.
	 */
	private String[] getDefinicao(BigDecimal idTela, FilterDescriptor fd) throws Exception {
		if (!fd.isBuildIn()) {
			return getFiltrosUsuario(idTela).get(fd.getIndex());
		}
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			PreparedStatement ps = leitor.getConnection().prepareStatement("SELECT NOME, EXPRESSAO FROM TRDFIL WHERE NUCONTROLE = ? AND SEQUENCIA = ?");
			ps.setBigDecimal(1, idTela);
			ps.setBigDecimal(2, fd.getIndex());
			ResultSet rs = ps.executeQuery();
			String[] definicao = rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
			ps.close();
			return definicao;
		}
	}

	public Collection getFiltros(BigDecimal idTela) throws Exception {
		List<FilterDescriptor> filtros = new ArrayList<FilterDescriptor>();
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			PreparedStatement ps = leitor.getConnection().prepareStatement("SELECT SEQUENCIA, NOME FROM TRDFIL WHERE NUCONTROLE = ? ORDER BY SEQUENCIA");
			ps.setBigDecimal(1, idTela);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				filtros.add(new FilterDescriptor(rs.getBigDecimal(1), rs.getString(2), true));
			}
			ps.close();
		}
		for (Map.Entry<BigDecimal, String[]> e : getFiltrosUsuario(idTela).entrySet()) {
			filtros.add(new FilterDescriptor(e.getKey(), e.getValue()[0], false));
		}
		return filtros;
	}

	public FilterDescriptor adicionarFiltro(BigDecimal idTela, String nome, String expressao) throws Exception {
		BigDecimal indice = BigDecimal.ZERO;
		for (BigDecimal sequencia : getFiltrosUsuario(idTela).keySet()) {
			indice = indice.max(sequencia.add(BigDecimal.ONE));
		}
		SQLHelper.executa("INSERT INTO TRDFUS (CODUSU, IDTELA, SEQUENCIA, NOME, EXPRESSAO) VALUES (?, ?, ?, ?, ?)",
				PreferenciasUsuario.usuarioCorrente(), idTela, indice, nome, expressao);
		return new FilterDescriptor(indice, nome, false);
	}

	/**
	 * Altera um filtro do usuário; um do desenhista vira um filtro novo do usuário.
	 */
	public FilterDescriptor alterarFiltro(BigDecimal idTela, FilterDescriptor fd, String nome, String expressao) throws Exception {
		if (fd.isBuildIn()) {
			return adicionarFiltro(idTela, nome, expressao);
		}
		SQLHelper.executa("UPDATE TRDFUS SET NOME = ?, EXPRESSAO = ? WHERE CODUSU = ? AND IDTELA = ? AND SEQUENCIA = ?", nome, expressao,
				PreferenciasUsuario.usuarioCorrente(), idTela, fd.getIndex());
		return new FilterDescriptor(fd.getIndex(), nome, false);
	}

	public void removerFiltro(BigDecimal idTela, FilterDescriptor fd) throws Exception {
		if (fd.isBuildIn()) {
			throw new Exception("Filtro da tela não pode ser removido: " + fd.getName());
		}
		SQLHelper.executa("DELETE FROM TRDFUS WHERE CODUSU = ? AND IDTELA = ? AND SEQUENCIA = ?", PreferenciasUsuario.usuarioCorrente(),
				idTela, fd.getIndex());
		FilterDescriptor corrente = correntes.get(idTela);
		if (corrente != null && !corrente.isBuildIn() && corrente.getIndex().equals(fd.getIndex())) {
			correntes.remove(idTela);
		}
	}

	public FilterDescriptor getFiltroCorrente(BigDecimal idTela) {
		return correntes.get(idTela);
	}

	public void makeActive(BigDecimal idTela, FilterDescriptor fd) {
		correntes.put(idTela, fd);
	}

	public void desativarFiltro(BigDecimal idTela) {
		correntes.remove(idTela);
	}

	public String getExpressaoFiltro(BigDecimal idTela, FilterDescriptor fd) throws Exception {
		String[] definicao = getDefinicao(idTela, fd);
		return definicao == null ? null : definicao[1];
	}

	/**
	 * Parâmetros :NOME da expressão do filtro, por nome, tipo S (texto).
	 */
	public Map getParametrosFiltro(BigDecimal idTela, FilterDescriptor fd) throws Exception {
		Map parametros = new LinkedHashMap();
		String expressao = fd == null ? null : getExpressaoFiltro(idTela, fd);
		if (expressao != null) {
			Matcher m = PARAMETRO.matcher(expressao);
			while (m.find()) {
				parametros.put(m.group(1), new ParametroFiltro(m.group(1), "S"));
			}
		}
		return parametros;
	}

	/**
	 * Valores iniciais dos campos de painel filtro da tela; o desenhista não os define.
	 */
	public Map getVariaveisTela(BigDecimal idTela) {
		return new HashMap();
	}

	/**
	 * Linhas da instância raiz da tela que atendem à expressão do filtro (todas sem filtro), com os valores dos
	 * parâmetros por nome.
	 *
	 * Os valores dos parâmetros ficam guardados pelo nome do filtro (getVariavelFiltro).
	 *
	 * @param camposFiltro valores dos campos de painel filtro, sem uso no critério.
	 */
	public Collection aplicarFiltro(BigDecimal idTela, FilterDescriptor fd, Map valoresParametros, Map camposFiltro) throws Exception {
		if (fd != null && valoresParametros != null) {
			variaveisFiltro.put(fd.getName(), new HashMap(valoresParametros));
		}
		String entidade = new EstruturaControle(new DWFFacade().getTela(idTela)).getInstRootVO().getNome();
		String expressao = fd == null ? null : getExpressaoFiltro(idTela, fd);
		List<Object> args = new ArrayList<Object>();
		StringBuffer where = new StringBuffer();
		if (expressao != null) {
			Matcher m = PARAMETRO.matcher(expressao);
			while (m.find()) {
				args.add(valoresParametros == null ? null : valoresParametros.get(m.group(1)));
				m.appendReplacement(where, "?");
			}
			m.appendTail(where);
		}
		// cada linha é o registro da tela, com as linhas das grades de detalhe (como em loadFormEntity)
		Collection registros = new ArrayList();
		DWFCRUDFacade crud = new DWFCRUDFacade();
		for (Object vo : new EntityFacade().findByDynamicFinderAsVO(new FinderWrapper(entidade, where.toString(), args.toArray()))) {
			registros.add(crud.loadFormEntity(idTela, (EntityPrimaryKey) ((DynamicVO) vo).getPrimaryKey()));
		}
		return registros;
	}

	/**
	 * Valor dado ao parâmetro na última aplicação do filtro de nome dado, ou null.
	 */
	public Object getVariavelFiltro(String nomeFiltro, String variavel) {
		Map valores = variaveisFiltro.get(nomeFiltro);
		return valores == null ? null : valores.get(variavel);
	}

	/**
	 * Campos da instância raiz da tela para montar filtros.
	 */
	public EntityTreeNode getEntityTreeNode(BigDecimal idTela) throws Exception {
		return montaArvore(new EstruturaControle(new DWFFacade().getTela(idTela)).getInstRootVO().getNome());
	}

	/**
	 * Campos da instância de nome dado: um ramo com uma folha por campo (caminho this.CAMPO, objeto com o
	 * "tipo" do campo).
	 */
	public EntityTreeNode getEntityTreeNode(String instancia) throws Exception {
		return montaArvore(instancia);
	}

	private EntityTreeNode montaArvore(String nome) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			InstanciaVO instancia = leitor.getInstancia(nome);
			if (instancia == null) {
				throw new Exception("Instância não encontrada: " + nome);
			}
			EntityTreeNode raiz = new EntityTreeNode(instancia.getDescricao(), "", null, false);
			for (CampoVO campo : leitor.getCampos(instancia.getNomeTabela())) {
				Map tipo = new HashMap();
				tipo.put("tipo", campo.getTipo());
				raiz.addChild(new EntityTreeNode(campo.getDescricao(), "this." + campo.getNome(), tipo, true));
			}
			return raiz;
		}
	}
}
