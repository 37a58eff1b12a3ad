package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.ContextFieldState;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.SQLHelper;
import br.com.meldaria.parameter.client.ParameterManagerFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bsh.Interpreter;

/**
 * Fachada das telas do dicionário para a sessão de um usuário: árvore de controles, estado e configuração
 * dos campos da tela, valores padrão e expressões databind.
 */
public class DWFFacade {
	private final Map<BigDecimal, Map<BigDecimal, FieldConfig>> configuracoes = new HashMap<BigDecimal, Map<BigDecimal, FieldConfig>>();
	private final Map<BigDecimal, Map<BigDecimal, ContextFieldState>> contextos = new HashMap<BigDecimal, Map<BigDecimal, ContextFieldState>>();

	/**
	 * Árvore de controles a partir do controle de número dado.
	 */
	public ControleTelaVO getTela(BigDecimal numero) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			ControleTelaVO tela = leitor.getControle(numero);
			if (tela == null) {
				throw new Exception("Tela não encontrada: " + numero);
			}
			return tela;
		}
	}

	/**
	 * Árvore do controle de nome dado (TRDCON.NOME).
	 */
	public ControleTelaVO getTela(String nome) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			BigDecimal numero = leitor.getNumeroControle(nome);
			if (numero == null) {
				throw new Exception("Tela não encontrada: " + nome);
			}
			return leitor.getControle(numero);
		}
	}

	/**
	 * Preferências da tela gravadas por saveFormState (filtroPadrao, aplicaFiltro...), ou null.
	 */
	public Map getFormState(String idTela) throws Exception {
		Map estado = null;
		for (Object[] linha : PreferenciasUsuario.consulta("SELECT CHAVE, VALOR FROM TRDEST WHERE CODUSU = ? AND IDTELA = ?",
				PreferenciasUsuario.usuarioCorrente(), idTela)) {
			estado = estado == null ? new HashMap() : estado;
			estado.put(linha[0], linha[1]);
		}
		return estado;
	}

	/**
	 * Grava as preferências da tela para o usuário corrente, no lugar das anteriores.
	 */
	public void saveFormState(String idTela, Map estado) throws Exception {
		BigDecimal usuario = PreferenciasUsuario.usuarioCorrente();
		SQLHelper.executa("DELETE FROM TRDEST WHERE CODUSU = ? AND IDTELA = ?", usuario, idTela);
		for (Iterator it = estado.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			SQLHelper.executa("INSERT INTO TRDEST (CODUSU, IDTELA, CHAVE, VALOR) VALUES (?, ?, ?, ?)", usuario, idTela,
					String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
	}

	public Collection getConfiguracaoCampos(BigDecimal idTela) throws Exception {
		return getConfiguracaoCampos(idTela, true);
	}

	/**
	 * Configuração de cada controle de campo (CP) da tela, na ordem do formulário, com a ordem, a visibilidade e
	 * os valores padrão gravados pelo usuário corrente.
	 *
	 * @param completa sem uso: a configuração leva sempre o campo e a relação de pesquisa.
	 */
	public Collection getConfiguracaoCampos(BigDecimal idTela, boolean completa) throws Exception {
		Map<BigDecimal, FieldConfig> configs = configuracoes.get(idTela);
		if (configs == null) {
			configs = new LinkedHashMap<BigDecimal, FieldConfig>();
			int indice = 0;
			for (Iterator it = new EstruturaControle(getTela(idTela)).getControles().values().iterator(); it.hasNext();) {
				ControleTelaVO controle = (ControleTelaVO) it.next();
				if ("CP".equals(controle.getTipo())) {
					FieldConfig config = new FieldConfig(controle);
					config.setFormIndex(indice++);
					configs.put(config.getNumeroControle(), config);
				}
			}
			for (Object[] linha : PreferenciasUsuario.consulta("SELECT NUCONTROLE, ORDEM, VISIVEL, FIXO, ESTRATEGIA, VALORPADRAO FROM TRDCFU"
					+ " WHERE CODUSU = ? AND IDTELA = ?", PreferenciasUsuario.usuarioCorrente(), idTela)) {
				FieldConfig config = configs.get(new BigDecimal(linha[0].toString()));
				if (config != null) {
					config.setFormIndex(((Number) linha[1]).intValue());
					config.setVisible(!"N".equals(linha[2]));
					config.setFixed(Boolean.valueOf("S".equals(linha[3])));
					config.setDefaultValue(linha[4] == null ? null : new FieldConfig.DefaultFieldValue(((Number) linha[4]).intValue(), (String) linha[5]));
				}
			}
			configuracoes.put(idTela, configs);
		}
		List<FieldConfig> lista = new ArrayList<FieldConfig>(configs.values());
		lista.sort((a, b) -> a.getFormIndex() - b.getFormIndex());
		return lista;
	}

	/**
	 * Guarda a configuração do campo para o usuário corrente.
	 */
	public FieldConfig atualizaConfiguracaoCampo(BigDecimal idTela, FieldConfig config) throws Exception {
		getConfiguracaoCampos(idTela, true);
		configuracoes.get(idTela).put(config.getNumeroControle(), config);
		BigDecimal usuario = PreferenciasUsuario.usuarioCorrente();
		FieldConfig.DefaultFieldValue padrao = config.getDefaultValue();
		SQLHelper.executa("DELETE FROM TRDCFU WHERE CODUSU = ? AND IDTELA = ? AND NUCONTROLE = ?", usuario, idTela, config.getNumeroControle());
		SQLHelper.executa("INSERT INTO TRDCFU (CODUSU, IDTELA, NUCONTROLE, ORDEM, VISIVEL, FIXO, ESTRATEGIA, VALORPADRAO)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", usuario, idTela, config.getNumeroControle(), Integer.valueOf(config.getFormIndex()),
				config.isVisible() ? "S" : "N", config.isFixed() ? "S" : "N", padrao == null ? null : Integer.valueOf(padrao.getStrategy()),
				padrao == null ? null : padrao.getValue());
		return config;
	}

	public void atualizaConfiguracaoCampos(BigDecimal idTela, Collection configs) throws Exception {
		for (Iterator it = configs.iterator(); it.hasNext();) {
			atualizaConfiguracaoCampo(idTela, (FieldConfig) it.next());
		}
	}

	/**
	 * Valores padrão por número do controle: o valor dado (estratégia 0) convertido ao tipo do campo, ou o
	 * resultado da expressão (estratégia acima de 0, ver avaliaExpressao).
	 */
	public Map getValoresPadraoCampos(BigDecimal idTela) throws Exception {
		Map valores = new HashMap();
		for (Iterator it = getConfiguracaoCampos(idTela, true).iterator(); it.hasNext();) {
			FieldConfig config = (FieldConfig) it.next();
			FieldConfig.DefaultFieldValue padrao = config.getDefaultValue();
			if (padrao != null && padrao.getValue() != null && padrao.getValue().length() > 0 && config.canDefault()) {
				valores.put(config.getNumeroControle(), padrao.getStrategy() == 0 ? converte(config.getType(), padrao.getValue())
						: avaliaExpressao(padrao.getValue()));
			}
		}
		return valores;
	}

	/**
	 * Variáveis das expressões de valor padrão e dos scripts de controle, com a descrição mostrada ao usuário.
	 */
	static final String[][] MACROS = { { "usuario_logado", "Código do usuário logado" }, { "grupo_usu_logado", "Grupo do usuário logado" },
			{ "emp_usu_logado", "Empresa do usuário logado" }, { "d_atual", "Data atual" }, { "dh_atual", "Data e hora atual" } };

	/**
	 * Valor de uma expressão BeanShell (opcionalmente entre "bsh[" e "]") com as variáveis de MACROS: as datas
	 * são as de agora, as demais vêm do contexto da sessão Jape (o usuário logado, na falta dele, o da requisição).
	 */
	static Object avaliaExpressao(String expressao) throws Exception {
		return avaliaExpressao(expressao, new HashMap());
	}

	/**
	 * Como avaliaExpressao(String), com as variáveis dadas (nome para valor) além das de MACROS.
	 */
	static Object avaliaExpressao(String expressao, Map variaveis) throws Exception {
		String script = expressao.trim();
		if (script.startsWith("bsh[") && script.endsWith("]")) {
			script = script.substring(4, script.length() - 1);
		}
		Interpreter interpreter = new Interpreter();
		for (Iterator it = variaveis.entrySet().iterator(); it.hasNext();) {
			Map.Entry variavel = (Map.Entry) it.next();
			interpreter.set((String) variavel.getKey(), variavel.getValue());
		}
		Calendar hoje = Calendar.getInstance();
		interpreter.set("dh_atual", new Timestamp(hoje.getTimeInMillis()));
		hoje.set(Calendar.HOUR_OF_DAY, 0);
		hoje.set(Calendar.MINUTE, 0);
		hoje.set(Calendar.SECOND, 0);
		hoje.set(Calendar.MILLISECOND, 0);
		interpreter.set("d_atual", new Timestamp(hoje.getTimeInMillis()));
		for (int i = 0; i < 3; i++) {
			interpreter.set(MACROS[i][0], JapeSessionContext.getProperty(MACROS[i][0]));
		}
		if (JapeSessionContext.getProperty("usuario_logado") == null) {
			interpreter.set("usuario_logado", PreferenciasUsuario.usuarioCorrente());
		}
		return interpreter.eval(script);
	}

	/**
	 * Resultado do script guardado na propriedade do controle (ver avaliaExpressao), ou null sem a propriedade.
	 */
	public Object executarScriptControle(BigDecimal numeroControle, String propriedade) throws Exception {
		PropriedadeControleVO prop = getTela(numeroControle).getPropriedades(propriedade);
		return prop == null || prop.getValor() == null ? null : avaliaExpressao(prop.getValor());
	}

	/**
	 * Tamanho de cada nível da máscara guardada no parâmetro do sistema (ex. "99.99.999" dá {2, 2, 3}).
	 */
	public int[] getMascaraByParameter(String parametro) throws Exception {
		Object mascara = getMGEParameter(parametro);
		if (mascara == null || mascara.toString().trim().length() == 0) {
			throw new Exception("Parâmetro de máscara não definido: " + parametro);
		}
		String[] niveis = mascara.toString().trim().split("[^0-9A-Za-z#]+");
		int[] tamanhos = new int[niveis.length];
		for (int i = 0; i < niveis.length; i++) {
			tamanhos[i] = niveis[i].length();
		}
		return tamanhos;
	}

	static Object converte(String tipo, String valor) throws Exception {
		if ("I".equals(tipo) || "F".equals(tipo)) {
			return new BigDecimal(valor.trim().replace(',', '.'));
		} else if ("D".equals(tipo) || "H".equals(tipo) || "T".equals(tipo)) {
			String formato = "D".equals(tipo) ? "dd/MM/yyyy" : "T".equals(tipo) ? "HH:mm" : "dd/MM/yyyy HH:mm";
			return new Timestamp(new SimpleDateFormat(formato).parse(valor.trim()).getTime());
		}
		return valor;
	}

	/**
	 * Campos condicionais da tela (número do controle para habilitado): os controles com a propriedade "condicao",
	 * uma expressão BeanShell (ver avaliaExpressao) sobre os campos do registro de chave pk da instância raiz, cada
	 * um variável com o seu nome (sem registro, os valores padrão de um novo); habilitado quando ela dá true.
	 */
	public Map avaliaCamposCondicionais(BigDecimal idTela, EntityPrimaryKey pk) throws Exception {
		Map condicionais = new HashMap();
		EstruturaControle estrutura = new EstruturaControle(getTela(idTela));
		Map campos = new HashMap();
		if (estrutura.getInstRootVO() != null) {
			EntityFacade entityFacade = new EntityFacade();
			String raiz = estrutura.getInstRootVO().getNome();
			DynamicVO registro = pk == null ? entityFacade.getDefaultValueObjectInstance(raiz) : entityFacade.findEntityByPrimaryKeyAsVO(raiz, pk);
			for (Iterator it = registro.iterator(); it.hasNext();) {
				Map.Entry campo = (Map.Entry) it.next();
				campos.put(campo.getKey(), campo.getValue());
			}
		}
		for (Iterator it = estrutura.getControles().values().iterator(); it.hasNext();) {
			ControleTelaVO controle = (ControleTelaVO) it.next();
			PropriedadeControleVO condicao = controle.getPropriedades("condicao");
			if (condicao != null && condicao.getValor() != null) {
				condicionais.put(controle.getNumero(), Boolean.valueOf(Boolean.TRUE.equals(avaliaExpressao(condicao.getValor(), campos))));
			}
		}
		return condicionais;
	}

	/**
	 * Valor de cada controle com propriedade dataBindExpression, por número do controle: a expressão SQL é
	 * calculada sobre a linha da instância raiz de chave pk (sem linha, nenhum valor).
	 */
	public Map avaliaExpressaoDataBind(BigDecimal idTela, EntityPrimaryKey pk) throws Exception {
		Map valores = new HashMap();
		if (pk == null) {
			return valores;
		}
		EstruturaControle estrutura = new EstruturaControle(getTela(idTela));
		InstanciaVO raiz = estrutura.getInstRootVO();
		if (raiz == null || estrutura.getScriptedDatabindControls().isEmpty()) {
			return valores;
		}
		List<EntityKeyMember> chave = EntityDAO.getInstance(raiz.getNome()).getEntity().getEntityKey().getMembers();
		StringBuilder where = new StringBuilder();
		for (EntityKeyMember membro : chave) {
			where.append(where.length() == 0 ? "" : " AND ").append("THIS_.").append(membro.getFieldName()).append(" = ?");
		}
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			for (Object valor : pk.getValues()) {
				sql.addParameter(valor);
			}
			for (Iterator it = estrutura.getScriptedDatabindControls().values().iterator(); it.hasNext();) {
				ControleTelaVO controle = (ControleTelaVO) it.next();
				PropriedadeControleVO expressao = controle.getPropriedades("dataBindExpression");
				ResultSet rs = sql.executeQuery("SELECT " + expressao.getValor() + " FROM " + raiz.getNomeTabela() + " THIS_ WHERE " + where);
				valores.put(controle.getNumero(), rs.next() ? rs.getObject(1) : null);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return valores;
	}

	/**
	 * Estado dos campos do painel de contexto da tela (ContextFieldState por número do controle): o último valor
	 * dado a cada um em atualizaValorContexto.
	 *
	 * @param pk registro corrente da tela, sem uso: o contexto é da tela, não do registro.
	 */
	public Map getContextoTela(BigDecimal idTela, EntityPrimaryKey pk) {
		Map<BigDecimal, ContextFieldState> contexto = contextos.get(idTela);
		return contexto == null ? new HashMap() : new HashMap(contexto);
	}

	public void atualizaValorContexto(BigDecimal idTela, BigDecimal numeroControle, String valor) {
		contextos.computeIfAbsent(idTela, k -> new HashMap<BigDecimal, ContextFieldState>()).put(numeroControle, new ContextFieldState(valor, true));
	}

	/**
	 * Opções de um combo (CP tipo O) sem opções no dicionário: "dados", os registros da instância de
	 * apresentação em ordem do campo de apresentação, e "nomeCampoChave", o campo dela ligado ao campo do
	 * controle. Null se o controle não tem instância de apresentação.
	 */
	public Map getResultInstApresentacao(ControleTelaVO controle) throws Exception {
		CampoTelaVO campo = (CampoTelaVO) controle.getSubControle();
		if (campo == null || campo.getInstanciaApresentacao() == null || campo.getCampo() == null) {
			return null;
		}
		String nomeCampoChave = campo.getCampo().getNome();
		for (Iterator it = new DWFUtilsFacade().getLigacoes(campo.getNumeroInstancia(), campo.getNumeroInstanciaApresentacao()).iterator(); it.hasNext();) {
			LigacaoCampoVO ligacao = (LigacaoCampoVO) it.next();
			if (campo.getNumeroCampo().equals(ligacao.getNumCampoOrigem())) {
				nomeCampoChave = ligacao.getCampoDestino().getNome();
			}
		}
		FinderWrapper finder = new FinderWrapper(campo.getInstanciaApresentacao().getNome(), null);
		if (campo.getCampoApresentacao() != null) {
			finder.setOrderBy("this." + campo.getCampoApresentacao().getNome());
		}
		Map resultado = new HashMap();
		resultado.put("dados", new EntityFacade().findByDynamicFinderAsVO(finder));
		resultado.put("nomeCampoChave", nomeCampoChave);
		return resultado;
	}

	public Object getMGEParameter(String chave) throws Exception {
		return getMGEParameter(chave, BigDecimal.ZERO);
	}

	/**
	 * Valor do parâmetro do sistema (TSIPAR) da chave e usuário dados (0: global), pela coluna do seu TIPO
	 * (T texto, I/C inteiro, F decimal, D data, L lógico), ou null.
	 */
	public Object getMGEParameter(String chave, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			sql.addParameter(chave);
			sql.addParameter(codUsu);
			ResultSet rs = sql.executeQuery("SELECT TIPO, TEXTO, INTEIRO, NUMDEC, DATA, LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?");
			if (!rs.next()) {
				return null;
			}
			int coluna = "L".equals(rs.getString(1)) ? 6 : "D".equals(rs.getString(1)) ? 5 : "F".equals(rs.getString(1)) ? 4
					: "I".equals(rs.getString(1)) || "C".equals(rs.getString(1)) ? 3 : 2;
			return coluna == 5 ? rs.getTimestamp(5) : coluna == 3 || coluna == 4 ? rs.getBigDecimal(coluna) : LeitorDicionario.texto(rs.getObject(coluna));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Opções (TDDOPC) do campo da instância, cada uma um Map com "valor" e "opcao".
	 */
	public Collection getOpcoesCampo(String instancia, String nomeCampo) throws Exception {
		Collection opcoes = new ArrayList();
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			InstanciaVO vo = leitor.getInstancia(instancia);
			if (vo == null) {
				throw new Exception("Instância não encontrada: " + instancia);
			}
			for (CampoVO campo : leitor.getCampos(vo.getNomeTabela())) {
				if (campo.getNome().equals(nomeCampo)) {
					for (Iterator it = campo.getOpcoes().iterator(); it.hasNext();) {
						OpcaoCampoVO opcao = (OpcaoCampoVO) it.next();
						Map item = new HashMap();
						item.put("valor", opcao.getValor());
						item.put("opcao", opcao.getOpcao());
						opcoes.add(item);
					}
				}
			}
		}
		return opcoes;
	}

	/**
	 * Parâmetros do grupo (ParameterDescriptor) que são do módulo dado, com o valor global.
	 */
	public Collection getParameterDescriptors(String grupo, String modulo) throws Exception {
		return ParameterManagerFactory.getInstance().getParameterManager(grupo).getParameterDescriptors(modulo);
	}

	/**
	 * Grava os valores globais dos parâmetros do grupo, dados em texto por chave.
	 */
	public void updateGlobalParameterValues(Map valores, String grupo) throws Exception {
		ParameterManagerFactory.getInstance().getParameterManager(grupo).updateGlobalValues(valores);
	}
}
