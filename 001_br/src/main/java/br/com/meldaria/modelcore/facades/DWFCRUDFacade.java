package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.InstanciaInfo;
import br.com.meldaria.modelcore.util.InstancePathNode;
import br.com.meldaria.modelcore.util.ServiceResult;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Gravação e leitura dos registros das telas do dicionário: o registro da instância raiz da tela, os das
 * instâncias ligadas um-para-um (propriedades "Caminho.CAMPO") e as linhas das grades de detalhe (propriedade
 * com o nome da instância da grade).
 */
public class DWFCRUDFacade {
	private final EntityFacade entityFacade = new EntityFacade();
	private final Map<BigDecimal, EntityPrimaryKey> linhasCorrentes = new HashMap<BigDecimal, EntityPrimaryKey>();
	private final Map<Object, Collection> fontesVirtuais = new HashMap<Object, Collection>();

	private EstruturaControle getEstrutura(BigDecimal idTela) throws Exception {
		EstruturaControle estrutura = new EstruturaControle(new DWFFacade().getTela(idTela));
		if (estrutura.getInstRootVO() == null) {
			throw new Exception("Tela " + idTela + " sem instância (TRDTEL).");
		}
		return estrutura;
	}

	/**
	 * Primeiro registro da instância com os valores de campo dados, ou null.
	 */
	public Object loadEntity(BigDecimal numeroInstancia, Map valores) throws Exception {
		return loadEntity(nomeInstancia(numeroInstancia), valores);
	}

	/**
	 * Registro da instância de chave pk, ou null.
	 */
	public Object loadEntity(BigDecimal numeroInstancia, EntityPrimaryKey pk) throws Exception {
		Collection vos = entityFacade.findByDynamicFinderAsVO(finderChave(nomeInstancia(numeroInstancia), pk));
		return vos.isEmpty() ? null : vos.iterator().next();
	}

	private String nomeInstancia(BigDecimal numeroInstancia) throws Exception {
		InstanciaVO instancia = LeitorDicionario.leInstancia(numeroInstancia);
		if (instancia == null) {
			throw new Exception("Instância não encontrada: " + numeroInstancia);
		}
		return instancia.getNome();
	}

	public EntityVO loadEntity(String entidade, Map valores) throws Exception {
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Iterator it = valores.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(e.getKey()).append(" = ?");
			args.add(e.getValue());
		}
		FinderWrapper finder = new FinderWrapper(entidade, where.toString(), args.toArray());
		finder.setMaxResults(1);
		Collection vos = entityFacade.findByDynamicFinderAsVO(finder);
		return vos.isEmpty() ? null : (EntityVO) vos.iterator().next();
	}

	/**
	 * Como loadFormEntity, com os valores da chave em texto na ordem dos membros da chave da instância raiz.
	 */
	public Object loadFormEntity(BigDecimal idTela, List valoresChave) throws Exception {
		String entidade = getEstrutura(idTela).getInstRootVO().getNome();
		List<EntityKeyMember> membros = EntityDAO.getInstance(entidade).getEntity().getEntityKey().getMembers();
		Object[] chave = new Object[membros.size()];
		for (int i = 0; i < chave.length; i++) {
			chave[i] = converte(entidade, membros.get(i).getFieldName(), valoresChave.get(i));
		}
		return loadFormEntity(idTela, new EntityPrimaryKey(chave));
	}

	/**
	 * Valor em texto convertido ao tipo do campo da entidade (vazio vira null); outros valores ficam como estão.
	 */
	private static Object converte(String entidade, String campo, Object valor) throws Exception {
		if (!(valor instanceof String)) {
			return valor;
		}
		String texto = ((String) valor).trim();
		EntityMetaData md = EntityDAO.getInstance(entidade).getEntity();
		EntityField field = md.getEntityObject(md.getMainObject()).getField(campo);
		int tipo = field == null ? EntityField.TEXTO : field.getType();
		if (tipo != EntityField.TEXTO && tipo != EntityField.CLOB && texto.length() == 0) {
			return null;
		}
		return tipo == EntityField.NUMERO ? new BigDecimal(texto) : tipo == EntityField.DATA ? TimeUtils.buildTimestamp(texto) : valor;
	}

	/**
	 * Itens de um controle de seleção (CP tipo S), cada um um Map com "valor" e "opcao": as opções do campo no
	 * dicionário ou, sem elas, os registros da instância de apresentação (chave e campo de apresentação).
	 */
	public Collection getFieldData(BigDecimal numeroControle) throws Exception {
		DWFFacade dwfFacade = new DWFFacade();
		ControleTelaVO controle = dwfFacade.getTela(numeroControle);
		CampoTelaVO campo = (CampoTelaVO) controle.getSubControle();
		if (campo == null || campo.getCampo() == null) {
			throw new Exception("Controle sem campo: " + numeroControle);
		}
		Collection itens = dwfFacade.getOpcoesCampo(campo.getInstancia().getNome(), campo.getCampo().getNome());
		Map apresentacao = itens.isEmpty() ? dwfFacade.getResultInstApresentacao(controle) : null;
		if (apresentacao != null) {
			for (Iterator it = ((Collection) apresentacao.get("dados")).iterator(); it.hasNext();) {
				DynamicVO vo = (DynamicVO) it.next();
				Map item = new HashMap();
				item.put("valor", vo.getProperty((String) apresentacao.get("nomeCampoChave")));
				item.put("opcao", campo.getCampoApresentacao() == null ? item.get("valor") : vo.getProperty(campo.getCampoApresentacao().getNome()));
				itens.add(item);
			}
		}
		return itens;
	}

	/**
	 * Linhas da consulta SQL com os parâmetros na ordem, cada uma um Object[] (maxRows menor que 1: todas).
	 */
	public Collection runNativeSelect(String sql, Collection parametros, int maxRows) throws Exception {
		return (Collection) consultaNativa(parametros, sql, maxRows, false);
	}

	/**
	 * Linhas da consulta SQL com os parâmetros na ordem (maxRows menor que 1: todas).
	 */
	public RowSet runNativeSelect(Collection parametros, String sql, int maxRows) throws Exception {
		return (RowSet) consultaNativa(parametros, sql, maxRows, true);
	}

	private static Object consultaNativa(Collection parametros, String sql, int maxRows, boolean comoRowSet) throws Exception {
		JdbcWrapper jdbc = new JdbcWrapper();
		NativeSql query = new NativeSql(jdbc);
		try {
			jdbc.openSession();
			if (parametros != null) {
				for (Iterator it = parametros.iterator(); it.hasNext();) {
					query.addParameter(it.next());
				}
			}
			ResultSet rs = query.executeQuery(sql);
			if (comoRowSet) {
				return new RowSet(rs, maxRows);
			}
			List<Object[]> linhas = new ArrayList<Object[]>();
			int colunas = rs.getMetaData().getColumnCount();
			while ((maxRows < 1 || linhas.size() < maxRows) && rs.next()) {
				Object[] linha = new Object[colunas];
				for (int i = 0; i < colunas; i++) {
					linha[i] = rs.getObject(i + 1);
				}
				linhas.add(linha);
			}
			return linhas;
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Campos da chave primária da entidade, cada um um VO com NUCAMPO, NOMECAMPO, NOMETAB, DESCRCAMPO e TIPCAMPO.
	 */
	public Collection getPkFields(String entidade) throws Exception {
		InstanciaInfo info = getInstanciaInfo(entidade);
		Collection campos = new ArrayList();
		for (EntityKeyMember membro : info.getEntityMetaData().getEntityKey().getMembers()) {
			CampoVO campo = info.getCampo(membro.getFieldName());
			if (campo != null) {
				campos.add(LeitorDicionario.novoVO(DynamicVO.class, "NUCAMPO", campo.getNumero(), "NOMECAMPO", campo.getNome(), "NOMETAB",
						campo.getNomeTabela(), "DESCRCAMPO", campo.getDescricao(), "TIPCAMPO", campo.getTipo()));
			}
		}
		return campos;
	}

	/**
	 * Instância do dicionário de nome dado com os metadados Jape e os campos da tabela.
	 */
	public InstanciaInfo getInstanciaInfo(String entidade) throws PersistenceException {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			InstanciaVO instancia = leitor.getInstancia(entidade);
			if (instancia == null) {
				throw new PersistenceException("Instância não encontrada: " + entidade);
			}
			return new InstanciaInfo(instancia, EntityDAO.getInstance(entidade).getEntity(), leitor.getCampos(instancia.getNomeTabela()));
		} catch (SQLException e) {
			throw new PersistenceException("Erro ao ler o dicionário da instância " + entidade, e);
		}
	}

	/**
	 * Metadados da coluna do campo na tabela da entidade, ou null.
	 */
	public DBColumnMetadata getInfoCampo(String entidade, String campo) throws Exception {
		CampoVO vo = getInstanciaInfo(entidade).getCampo(campo);
		return vo == null ? null : vo.getMetadata();
	}

	/**
	 * Grava o registro da entidade com os valores por campo (textos convertidos ao tipo do campo): altera o registro
	 * da chave dada, se ele existe, senão inclui um novo.
	 */
	public DynamicVO saveDWFEntity(String entidade, Map valores) throws Exception {
		EntityVO vo = null;
		EntityPrimaryKey pk = chave(entidade, valores);
		if (pk != null) {
			Collection achados = entityFacade.findByDynamicFinderAsVO(finderChave(entidade, pk));
			vo = achados.isEmpty() ? null : (EntityVO) achados.iterator().next();
		}
		boolean inclusao = vo == null;
		vo = inclusao ? entityFacade.getDefaultValueObjectInstance(entidade) : vo;
		for (Iterator it = valores.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			vo.setProperty((String) e.getKey(), converte(entidade, (String) e.getKey(), e.getValue()));
		}
		if (inclusao) {
			return entityFacade.createEntity(entidade, vo).getValueObject();
		}
		entityFacade.saveEntity(entidade, vo);
		return vo;
	}

	/**
	 * Exclui o registro da entidade cuja chave está nos valores por campo.
	 */
	public void removeDWFEntity(String entidade, Map valores) throws Exception {
		EntityPrimaryKey pk = chave(entidade, valores);
		if (pk == null) {
			throw new Exception("Chave da entidade " + entidade + " não informada.");
		}
		entityFacade.removeEntity(entidade, pk);
	}

	/**
	 * Exclui, por entidade, os registros de cada Map de valores por campo da coleção.
	 */
	public void removeDWFEntityBatch(Map registrosPorEntidade) throws Exception {
		for (Iterator it = registrosPorEntidade.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			for (Iterator itr = ((Collection) e.getValue()).iterator(); itr.hasNext();) {
				removeDWFEntity((String) e.getKey(), (Map) itr.next());
			}
		}
	}

	/**
	 * Chave da entidade com os valores dos campos dela, ou null se falta algum.
	 */
	private static EntityPrimaryKey chave(String entidade, Map valores) throws Exception {
		List<EntityKeyMember> membros = EntityDAO.getInstance(entidade).getEntity().getEntityKey().getMembers();
		Object[] chave = new Object[membros.size()];
		for (int i = 0; i < chave.length; i++) {
			chave[i] = converte(entidade, membros.get(i).getFieldName(), valores.get(membros.get(i).getFieldName()));
			if (chave[i] == null) {
				return null;
			}
		}
		return chave.length == 0 ? null : new EntityPrimaryKey(chave);
	}

	private static FinderWrapper finderChave(String entidade, EntityPrimaryKey pk) throws Exception {
		List<EntityKeyMember> membros = EntityDAO.getInstance(entidade).getEntity().getEntityKey().getMembers();
		StringBuilder where = new StringBuilder();
		for (EntityKeyMember membro : membros) {
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(membro.getFieldName()).append(" = ?");
		}
		FinderWrapper finder = new FinderWrapper(entidade, where.toString(), pk.getValues());
		finder.setMaxResults(1);
		return finder;
	}

	/**
	 * Registro da tela de chave pk, com as instâncias ligadas um-para-um e as linhas das grades de detalhe.
	 */
	public Object loadFormEntity(BigDecimal idTela, EntityPrimaryKey pk) throws Exception {
		EstruturaControle estrutura = getEstrutura(idTela);
		InstanciaVO raiz = estrutura.getInstRootVO();
		DynamicVO vo = entityFacade.findEntityByPrimaryKeyAsVO(raiz.getNome(), pk);
		vo.setAceptTransientProperties(true);
		carregaLigados(vo, estrutura);
		DWFUtilsFacade utils = new DWFUtilsFacade();
		for (Iterator it = estrutura.getControles().values().iterator(); it.hasNext();) {
			ControleTelaVO controle = (ControleTelaVO) it.next();
			GridTelaVO grade = "GR".equals(controle.getTipo()) ? (GridTelaVO) controle.getSubControle() : null;
			if (grade == null || grade.getInstancia() == null) {
				continue;
			}
			Collection ligacoes = utils.getLigacoes(raiz.getNumero(), grade.getInstancia().getNumero());
			if (!ligacoes.isEmpty()) {
				vo.setProperty(grade.getInstancia().getNome(), buscaLigados(vo, ligacoes, grade.getInstancia().getNome(), -1));
			}
		}
		return vo;
	}

	/**
	 * Põe no VO os campos das instâncias da tela (e das de apresentação) ligadas um-para-um à raiz, como
	 * "Caminho.CAMPO", e em cada registro o ligado a ele pelo nome da instância (a grade lê "Instancia.CAMPO" assim).
	 */
	private void carregaLigados(DynamicVO vo, EstruturaControle estrutura) throws Exception {
		Map instancias = new HashMap(estrutura.getInstancias());
		for (Iterator it = estrutura.getCamposPorInstancia().values().iterator(); it.hasNext();) {
			for (Iterator itc = ((Collection) it.next()).iterator(); itc.hasNext();) {
				InstanciaVO apres = ((CampoTelaVO) itc.next()).getInstanciaApresentacao();
				if (apres != null) {
					instancias.put(apres.getNumero(), apres);
				}
			}
		}
		DWFUtilsFacade utils = new DWFUtilsFacade();
		Map caminhos = utils.getInstancesPathNodes(instancias.values(), estrutura.getInstRootVO().getNumero());
		Map<String, DynamicVO> porCaminho = new HashMap<String, DynamicVO>();
		Map<String, BigDecimal> instPorCaminho = new HashMap<String, BigDecimal>();
		porCaminho.put("", vo);
		instPorCaminho.put("", estrutura.getInstRootVO().getNumero());
		List<String> ordem = new ArrayList<String>();
		for (Iterator it = caminhos.values().iterator(); it.hasNext();) {
			InstancePathNode no = (InstancePathNode) it.next();
			if (no.isOneToOne() && no.getPath().length() > 0) {
				ordem.add(no.getPath());
			}
		}
		ordem.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			for (String caminho : ordem) {
				int ponto = caminho.lastIndexOf('.');
				String anterior = ponto < 0 ? "" : caminho.substring(0, ponto);
				DynamicVO origem = porCaminho.get(anterior);
				InstanciaVO destino = leitor.getInstancia(caminho.substring(ponto + 1));
				if (origem == null || destino == null || instPorCaminho.get(anterior) == null) {
					continue;
				}
				Collection achados = buscaLigados(origem, leitor.getLigacoes(instPorCaminho.get(anterior), destino.getNumero()), destino.getNome(), 1);
				if (achados.isEmpty()) {
					continue;
				}
				DynamicVO ligado = (DynamicVO) achados.iterator().next();
				porCaminho.put(caminho, ligado);
				origem.setProperty(destino.getNome(), ligado);
				instPorCaminho.put(caminho, destino.getNumero());
				for (Iterator it = ligado.iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					vo.setProperty(caminho + "." + e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * Registros da entidade cujos campos de destino das ligações têm os valores dos campos de origem do VO.
	 */
	private Collection buscaLigados(DynamicVO origem, Collection ligacoes, String entidade, int max) throws Exception {
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Iterator it = ligacoes.iterator(); it.hasNext();) {
			LigacaoCampoVO ligacao = (LigacaoCampoVO) it.next();
			Object valor = origem.getProperty(ligacao.getCampoOrigem().getNome());
			if (valor == null) {
				return new ArrayList();
			}
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(ligacao.getCampoDestino().getNome()).append(" = ?");
			args.add(valor);
		}
		if (args.isEmpty()) {
			return new ArrayList();
		}
		FinderWrapper finder = new FinderWrapper(entidade, where.toString(), args.toArray());
		finder.setMaxResults(max);
		return entityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Inclui o registro da instância raiz da tela com os valores dos campos dela e as dependências do mestre
	 * (campo para valor) e devolve o registro carregado como em loadFormEntity.
	 *
	 * @param chaveAnterior chave do registro que estava na tela (sem uso na inclusão).
	 */
	public Object createEntity(Collection valores, Map dependencias, BigDecimal idTela, EntityPrimaryKey chaveAnterior) throws Exception {
		EstruturaControle estrutura = getEstrutura(idTela);
		String entidade = estrutura.getInstRootVO().getNome();
		EntityVO vo = entityFacade.getDefaultValueObjectInstance(entidade);
		atribui(vo, valores, estrutura);
		if (dependencias != null) {
			for (Iterator it = dependencias.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				vo.setProperty((String) e.getKey(), e.getValue());
			}
		}
		EntityVO novo = entityFacade.createEntity(entidade, vo).getValueObject();
		return loadFormEntity(idTela, (EntityPrimaryKey) novo.getPrimaryKey());
	}

	/**
	 * Grava os valores dos campos da instância raiz no registro de chave pk.
	 */
	public Object updateEntity(Collection valores, EntityPrimaryKey pk, BigDecimal idTela) throws Exception {
		EstruturaControle estrutura = getEstrutura(idTela);
		String entidade = estrutura.getInstRootVO().getNome();
		EntityVO vo = entityFacade.findEntityByPrimaryKeyAsVO(entidade, pk);
		atribui(vo, valores, estrutura);
		entityFacade.saveEntity(entidade, vo);
		return loadFormEntity(idTela, (EntityPrimaryKey) vo.getPrimaryKey());
	}

	private static void atribui(EntityVO vo, Collection valores, EstruturaControle estrutura) {
		BigDecimal raiz = estrutura.getInstRootVO().getNumero();
		for (Iterator it = valores.iterator(); it.hasNext();) {
			ValorCampoTela valor = (ValorCampoTela) it.next();
			CampoTelaVO campo = valor.getVo();
			if (campo.getCampo() != null && raiz.equals(campo.getNumeroInstancia())) {
				Object dado = valor.getValue();
				vo.setProperty(campo.getCampo().getNome(), dado instanceof String && ((String) dado).length() == 0 ? null : dado);
			}
		}
	}

	/**
	 * Exclui o registro da instância raiz da tela.
	 */
	public void removeEntity(BigDecimal idTela, EntityPrimaryKey pk) throws Exception {
		entityFacade.removeEntity(getEstrutura(idTela).getInstRootVO().getNome(), pk);
		if (pk != null && pk.equals(linhasCorrentes.get(idTela))) {
			linhasCorrentes.remove(idTela);
		}
	}

	/**
	 * Guarda a chave do registro corrente da tela (null: nenhum).
	 */
	public void registerCurrentRow(BigDecimal idTela, EntityPrimaryKey pk) {
		linhasCorrentes.put(idTela, pk);
	}

	public Collection runFinder(FinderWrapper finder) throws Exception {
		return entityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Como runFinder: o Jape não tem ouvintes de busca, então ignoreFinderListener não muda o resultado.
	 */
	public Collection runFinder(FinderWrapper finder, boolean ignoreFinderListener) throws Exception {
		return runFinder(finder);
	}

	/**
	 * Como runFinder, sem o filtro da instância (TDDINS.FILTRO). As entidades "dd.Instancia" (InstanciaVO) e
	 * "dd.Campo" (CampoVO) lêem o dicionário, com critério sobre this.numero, this.nome e this.nomeTabela; "dd.PropriedadeControle"
	 * (PropriedadeControleVO) lê TRDPCO, com critério sobre this.numeroControle e this.nome.
	 */
	public Collection runCoreFinder(FinderWrapper finder) throws Exception {
		boolean instancia = "dd.Instancia".equals(finder.getEntityName());
		if (instancia || "dd.Campo".equals(finder.getEntityName())) {
			String where = finder.getWhere().replaceAll("(?i)this\\.numero\\b", instancia ? "NUINSTANCIA" : "NUCAMPO")
					.replaceAll("(?i)this\\.nomeTabela\\b", "NOMETAB").replaceAll("(?i)this\\.nome\\b", instancia ? "NOMEINSTANCIA" : "NOMECAMPO");
			Object[] args = finder.getFinderArguments() == null ? new Object[0] : finder.getFinderArguments();
			Collection linhas = runNativeSelect(instancia ? "SELECT NUINSTANCIA FROM TDDINS WHERE " + where + " ORDER BY 1"
					: "SELECT NUCAMPO FROM TDDCAM WHERE " + where + " ORDER BY 1", Arrays.asList(args), finder.getMaxResults());
			Collection vos = new ArrayList();
			try (LeitorDicionario leitor = new LeitorDicionario()) {
				for (Iterator it = linhas.iterator(); it.hasNext();) {
					BigDecimal numero = new BigDecimal(((Object[]) it.next())[0].toString());
					vos.add(instancia ? leitor.getInstancia(numero) : leitor.getCampo(numero));
				}
			}
			return vos;
		}
		if ("dd.PropriedadeControle".equals(finder.getEntityName())) {
			String where = finder.getWhere().replaceAll("(?i)this\\.numeroControle\\b", "NUCONTROLE").replaceAll("(?i)this\\.nome\\b", "NOME");
			Object[] args = finder.getFinderArguments() == null ? new Object[0] : finder.getFinderArguments();
			Collection vos = new ArrayList();
			for (Iterator it = runNativeSelect("SELECT NUCONTROLE, NOME, VALOR FROM TRDPCO WHERE " + where, Arrays.asList(args), finder.getMaxResults())
					.iterator(); it.hasNext();) {
				Object[] linha = (Object[]) it.next();
				vos.add(LeitorDicionario.novoVO(PropriedadeControleVO.class, "numeroControle", linha[0], "nome", linha[1], "valor", linha[2]));
			}
			return vos;
		}
		finder.setIgnoreEntityCriteria(true);
		return entityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Registro da entidade com os valores de campo dados (textos convertidos ao tipo do campo), em XML como em
	 * runFinderAsXml.
	 */
	public Element loadEntityAsXml(String entidade, Map valores) throws Exception {
		Map convertidos = new HashMap();
		for (Iterator it = valores.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			convertidos.put(e.getKey(), converte(entidade, (String) e.getKey(), e.getValue()));
		}
		DynamicVO vo = loadEntity(entidade, convertidos);
		if (vo == null) {
			throw new Exception("Registro não encontrado: " + entidade + " " + valores);
		}
		return comoXml(entidade, vo, new ArrayList<Object[]>(), null);
	}

	/**
	 * Registros do finder em XML: &lt;entities name&gt; com um &lt;entity name&gt; por registro e nele um
	 * &lt;campo nome&gt; por campo (só os de campos, se dados; datas dd/MM/yyyy HH:mm:ss), mais os campos do registro
	 * ligado de cada ligação de referencias (nome da ligação para os campos do destino), como "Ligacao.CAMPO", e,
	 * com apresentacoes, o campo de apresentação do destino.
	 */
	public Element runFinderAsXml(FinderWrapper finder, Map referencias, List campos, boolean apresentacoes) throws Exception {
		Element entidades = new Element("entities");
		entidades.setAttribute("name", finder.getEntityName());
		List<Object[]> ligacoes = ligacoes(finder.getEntityName(), referencias, apresentacoes);
		for (Iterator it = runFinder(finder).iterator(); it.hasNext();) {
			entidades.addContent(comoXml(finder.getEntityName(), (DynamicVO) it.next(), ligacoes, campos));
		}
		return entidades;
	}

	/**
	 * Grava numa transação os registros de cada entidade (nome para Collection de Maps de valores por campo, como
	 * em saveDWFEntity); a chave "Entidade_referenceFetch" dá as ligações a devolver com eles. O resultado é a
	 * coleção dos registros gravados em XML (como em runFinderAsXml); a gravação não gera avisos.
	 */
	public ServiceResult saveDWFEntityBatchServiceResult(Map registrosPorEntidade) throws Exception {
		Collection<Element> gravados = new ArrayList<Element>();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			hnd.execWithTX(() -> {
				for (Iterator it = registrosPorEntidade.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					String entidade = (String) e.getKey();
					if (entidade.endsWith("_referenceFetch")) {
						continue;
					}
					Map referencias = (Map) registrosPorEntidade.get(entidade + "_referenceFetch");
					List<Object[]> ligacoes = ligacoes(entidade, referencias == null ? new HashMap() : referencias, true);
					for (Iterator itr = ((Collection) e.getValue()).iterator(); itr.hasNext();) {
						gravados.add(comoXml(entidade, saveDWFEntity(entidade, (Map) itr.next()), ligacoes, null));
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return new ServiceResult(gravados, null);
	}

	/**
	 * Para cada ligação pedida: nome, EntityReference e campos do destino a trazer.
	 */
	private List<Object[]> ligacoes(String entidade, Map referencias, boolean apresentacoes) throws Exception {
		List<Object[]> ligacoes = new ArrayList<Object[]>();
		EntityMetaData md = EntityDAO.getInstance(entidade).getEntity();
		for (Iterator it = referencias.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			EntityReference ref = md.getEntityReference((String) e.getKey());
			if (ref == null) {
				throw new Exception("Ligação " + e.getKey() + " não existe na entidade " + entidade);
			}
			Collection campos = new ArrayList((Collection) e.getValue());
			CampoVO apresentacao = apresentacoes ? getInstanciaInfo(ref.getTargetEntity()).getCampoApresentacao() : null;
			if (apresentacao != null && !campos.contains(apresentacao.getNome())) {
				campos.add(apresentacao.getNome());
			}
			ligacoes.add(new Object[] { e.getKey(), ref, campos });
		}
		return ligacoes;
	}

	private Element comoXml(String entidade, DynamicVO vo, List<Object[]> ligacoes, Collection campos) throws Exception {
		Element elem = new Element("entity");
		elem.setAttribute("name", entidade);
		for (Iterator it = vo.iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (campos == null || campos.contains(e.getKey())) {
				addCampo(elem, (String) e.getKey(), e.getValue());
			}
		}
		for (Object[] ligacao : ligacoes) {
			EntityReference ref = (EntityReference) ligacao[1];
			StringBuilder where = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			for (ReferenceLink link : ref.getMembers()) {
				where.append(where.length() == 0 ? "" : " AND ").append("this.").append(link.getTargetField()).append(" = ?");
				args.add(vo.getProperty(link.getSourceField()));
			}
			if (args.contains(null)) {
				continue;
			}
			FinderWrapper finder = new FinderWrapper(ref.getTargetEntity(), where.toString(), args.toArray());
			finder.setMaxResults(1);
			Collection achados = entityFacade.findByDynamicFinderAsVO(finder);
			if (!achados.isEmpty()) {
				DynamicVO ligado = (DynamicVO) achados.iterator().next();
				for (Iterator it = ((Collection) ligacao[2]).iterator(); it.hasNext();) {
					String campo = (String) it.next();
					addCampo(elem, ligacao[0] + "." + campo, ligado.getProperty(campo));
				}
			}
		}
		return elem;
	}

	private static void addCampo(Element elem, String nome, Object valor) {
		String texto = valor == null ? "" : valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString()
				: valor instanceof java.util.Date ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(valor)
				: valor instanceof char[] ? new String((char[]) valor) : valor instanceof byte[] ? Base64Impl.encode((byte[]) valor) : valor.toString();
		Element campo = new Element("campo");
		campo.setAttribute("nome", nome);
		campo.setText(texto);
		elem.addContent(campo);
	}

	/**
	 * Propriedade da transação (contexto Jape da thread), lida pelas regras da gravação.
	 */
	public void setTXProperty(String nome, Object valor) {
		JapeSessionContext.putProperty(nome, valor);
	}

	/**
	 * Linhas da fonte de dados virtual de uma grade (por número do controle), guardadas na sessão; a primeira
	 * chamada cria a lista vazia.
	 */
	public Collection getVirtualDatasourceRows(BigDecimal numeroControle) {
		return fontesVirtuais.computeIfAbsent(numeroControle, k -> new ArrayList());
	}

	/**
	 * Linhas da fonte de dados virtual de nome dado (propriedade virtualDatasourceName).
	 */
	public Collection getVirtualDatasourceRows(String nome) {
		return fontesVirtuais.computeIfAbsent(nome, k -> new ArrayList());
	}

	/**
	 * Maior código (a chave, de um só campo, da instância da tela) entre os filhos do registro codigoPai na árvore,
	 * os que têm campoPai igual a ele; null sem filhos.
	 */
	public BigDecimal getUltimoCodigoArvore(BigDecimal idTela, String campoPai, BigDecimal codigoPai) throws Exception {
		EntityMetaData md = EntityDAO.getInstance(getEstrutura(idTela).getInstRootVO().getNome()).getEntity();
		List<EntityKeyMember> chave = md.getEntityKey().getMembers();
		if (chave.size() != 1 || md.getEntityObject(md.getMainObject()).getField(campoPai) == null) {
			throw new Exception("Tela " + idTela + ": a instância precisa de chave de um só campo e do campo pai " + campoPai + ".");
		}
		return NativeSql.getBigDecimal("MAX(" + chave.get(0).getFieldName() + ")", md.getMainObject(), campoPai + " = ?", new Object[] { codigoPai });
	}
}
