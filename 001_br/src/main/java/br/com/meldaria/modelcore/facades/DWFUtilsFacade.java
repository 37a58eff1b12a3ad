package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.util.CampoApresentacaoInfo;
import br.com.meldaria.modelcore.util.CriterioPesquisa;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.InstancePathNode;
import br.com.meldaria.modelcore.util.InstanciaInfo;
import br.com.meldaria.modelcore.util.RelationshipMetadata;
import br.com.meldaria.modelcore.util.SQLHelper;

import com.meldaria.util.ServiceLocator;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Consultas ao dicionário usadas pelas telas: ligações entre instâncias, caminhos a partir da instância raiz,
 * campos chave e scripts.
 */
public class DWFUtilsFacade implements EJBObject {

	/**
	 * Pares de campos (LigacaoCampoVO) da ligação de instOrig para instDest.
	 */
	public Collection getLigacoes(BigDecimal instOrig, BigDecimal instDest) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			return leitor.getLigacoes(instOrig, instDest);
		}
	}

	/**
	 * Pares de campos da ligação da instância de origem para a de apresentação.
	 */
	public Collection getLigacoes(RelationshipMetadata relacao) throws Exception {
		return getLigacoes(relacao.getInstOrigem().getNumero(), relacao.getInstApresentacao().getNumero());
	}

	/**
	 * Nomes dos campos da chave primária da instância raiz da tela.
	 */
	public Collection getCamposChavePorTela(BigDecimal idTela) throws Exception {
		InstanciaVO raiz = new EstruturaControle(new DWFFacade().getTela(idTela)).getInstRootVO();
		Collection nomes = new ArrayList();
		if (raiz != null) {
			for (EntityKeyMember membro : EntityDAO.getInstance(raiz.getNome()).getEntity().getEntityKey().getMembers()) {
				nomes.add(membro.getFieldName());
			}
		}
		return nomes;
	}

	public Map getInstancesPathNodes(Collection instancias, BigDecimal raiz) throws Exception {
		return getInstancesPathNodes(instancias, raiz, true);
	}

	/**
	 * Caminho de cada instância dada (InstanciaVO) a partir da raiz, pelas ligações do dicionário (TDDLIG), por
	 * número da instância. Uma ligação é um-para-um quando os campos de destino cobrem a chave primária do
	 * destino. Instâncias sem caminho ficam de fora.
	 *
	 * @param somenteAlcancaveis sem uso: só há caminho para instâncias alcançáveis.
	 */
	public Map getInstancesPathNodes(Collection instancias, BigDecimal raiz, boolean somenteAlcancaveis) throws Exception {
		Set<BigDecimal> procuradas = new HashSet<BigDecimal>();
		for (Iterator it = instancias.iterator(); it.hasNext();) {
			procuradas.add(((InstanciaVO) it.next()).getNumero());
		}
		Map caminhos = new HashMap();
		Map<BigDecimal, InstancePathNode> visitadas = new HashMap<BigDecimal, InstancePathNode>();
		LinkedList<BigDecimal> fila = new LinkedList<BigDecimal>();
		visitadas.put(raiz, new InstancePathNode("", true));
		fila.add(raiz);
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			while (!fila.isEmpty() && caminhos.size() < procuradas.size()) {
				BigDecimal atual = fila.removeFirst();
				InstancePathNode no = visitadas.get(atual);
				if (procuradas.contains(atual)) {
					caminhos.put(atual, no);
				}
				for (BigDecimal destino : leitor.getDestinos(atual).keySet()) {
					InstanciaVO instancia = leitor.getInstancia(destino);
					if (visitadas.containsKey(destino) || instancia == null) {
						continue;
					}
					boolean umParaUm = no.isOneToOne() && ehUmParaUm(leitor.getLigacoes(atual, destino), instancia);
					String caminho = no.getPath().length() == 0 ? instancia.getNome() : no.getPath() + "." + instancia.getNome();
					visitadas.put(destino, new InstancePathNode(caminho, umParaUm));
					fila.add(destino);
				}
			}
		}
		return caminhos;
	}

	static boolean ehUmParaUm(Collection ligacoes, InstanciaVO destino) throws Exception {
		Set<String> camposDestino = new HashSet<String>();
		for (Iterator it = ligacoes.iterator(); it.hasNext();) {
			LigacaoCampoVO ligacao = (LigacaoCampoVO) it.next();
			if (ligacao.getCampoDestino() != null) {
				camposDestino.add(ligacao.getCampoDestino().getNome());
			}
		}
		List<EntityKeyMember> chave = EntityDAO.getInstance(destino.getNome()).getEntity().getEntityKey().getMembers();
		for (EntityKeyMember membro : chave) {
			if (!camposDestino.contains(membro.getFieldName())) {
				return false;
			}
		}
		return !chave.isEmpty();
	}

	/**
	 * Script do dicionário (TDDSCR) de nome e tipo dados (BS BeanShell, JS JavaScript), ou null.
	 */
	public ScriptVO getScript(String nome, String tipo) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			return leitor.getScript(nome, tipo);
		}
	}

	/**
	 * Parâmetro do sistema da chave e usuário dados, como em DWFFacade.getMGEParameter.
	 */
	public Object getParameter(String chave, BigDecimal codUsu) throws Exception {
		return new DWFFacade().getMGEParameter(chave, codUsu);
	}

	/**
	 * Campos (CampoVO) da tabela da instância, na ordem do dicionário, com as propriedades do campo (TDDPCO)
	 * cujo nome não é o de uma propriedade do TDDCAM.
	 *
	 * @param completos sem uso: os campos vêm sempre com opções e metadados.
	 */
	public Collection getCampos(String instancia, boolean completos) throws Exception {
		List<CampoVO> campos;
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			campos = new ArrayList<CampoVO>(leitor.getCampos(getInstancia(leitor, instancia).getNomeTabela()));
		}
		if (!campos.isEmpty()) {
			Map<BigDecimal, CampoVO> porNumero = new HashMap<BigDecimal, CampoVO>();
			for (CampoVO campo : campos) {
				porNumero.put(campo.getNumero(), campo);
			}
			for (Object[] propriedade : SQLHelper.linhas("SELECT P.NUCAMPO, P.NOME, CAST(P.VALOR AS VARCHAR(4000)) FROM TDDPCO P JOIN TDDCAM C ON C.NUCAMPO = P.NUCAMPO"
					+ " WHERE C.NOMETAB = ?", campos.get(0).getNomeTabela())) {
				CampoVO campo = porNumero.get(propriedade[0]);
				if (campo != null && !campo.containsProperty((String) propriedade[1])) {
					campo.setProperty((String) propriedade[1], propriedade[2]);
				}
			}
		}
		return campos;
	}

	/**
	 * Recurso (TDDINS.RESOURCEID) da tela de cadastro da entidade, ou null.
	 */
	public String getResourceIdCadastro(String instancia) throws Exception {
		Object[] linha = SQLHelper.linha("SELECT RESOURCEID FROM TDDINS WHERE NOMEINSTANCIA = ? AND RESOURCEID IS NOT NULL ORDER BY NUINSTANCIA", instancia);
		return linha == null ? null : (String) linha[0];
	}

	/**
	 * Se a pesquisa da ligação da instância local para relationName já abre pesquisando: quando a ligação tem
	 * critério (a lista já vem restrita).
	 */
	public boolean isAutoSearchRelation(String instanciaLocal, String relationName) throws Exception {
		EntityReference ligacao = EntityDAO.getInstance(instanciaLocal).getEntity().getEntityReference(relationName);
		return ligacao != null && ligacao.getCriteria() != null && ligacao.getCriteria().trim().length() > 0;
	}

	/**
	 * Campo de nome dado da instância, ou null.
	 */
	public CampoVO getCampo(String instancia, String nomeCampo) throws Exception {
		for (Iterator it = getCampos(instancia, true).iterator(); it.hasNext();) {
			CampoVO campo = (CampoVO) it.next();
			if (campo.getNome().equals(nomeCampo)) {
				return campo;
			}
		}
		return null;
	}

	private static InstanciaVO getInstancia(LeitorDicionario leitor, String nome) throws Exception {
		InstanciaVO instancia = leitor.getInstancia(nome);
		if (instancia == null) {
			throw new Exception("Instância não encontrada: " + nome);
		}
		return instancia;
	}

	/**
	 * Campos em que o usuário pode pesquisar a instância: os que o dicionário não proíbe (PERMITEPESQUISA = 'N'),
	 * menos textos longos e binários.
	 */
	public Collection getCamposCriterioPesquisa(String instancia, AuthenticationInfo authInfo) throws Exception {
		Collection campos = new ArrayList();
		for (Iterator it = getCampos(instancia, true).iterator(); it.hasNext();) {
			CampoVO campo = (CampoVO) it.next();
			if (!"N".equals(campo.getProperty("permitePesquisa")) && !"C".equals(campo.getTipo()) && !"B".equals(campo.getTipo())) {
				campos.add(campo);
			}
		}
		return campos;
	}

	/**
	 * Nomes dos campos da chave primária da instância de número dado.
	 */
	public Collection getCamposChavePorInstancia(BigDecimal numeroInstancia) throws Exception {
		InstanciaVO instancia = LeitorDicionario.leInstancia(numeroInstancia);
		Collection nomes = new ArrayList();
		if (instancia != null) {
			for (EntityKeyMember membro : EntityDAO.getInstance(instancia.getNome()).getEntity().getEntityKey().getMembers()) {
				nomes.add(membro.getFieldName());
			}
		}
		return nomes;
	}

	/**
	 * Para cada campo da instância ligado um-para-um a outra instância por um único par de campos, a apresentação
	 * dela (CampoApresentacaoInfo), por número do campo.
	 */
	public Map getCampoApresRelacionamentosUmParaUm(String nomeInstancia) throws Exception {
		Map apresentacoes = new HashMap();
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			InstanciaVO origem = getInstancia(leitor, nomeInstancia);
			for (BigDecimal numeroDestino : leitor.getDestinos(origem.getNumero()).keySet()) {
				InstanciaVO destino = leitor.getInstancia(numeroDestino);
				Collection ligacoes = leitor.getLigacoes(origem.getNumero(), numeroDestino);
				if (destino == null || ligacoes.size() != 1 || !ehUmParaUm(ligacoes, destino)) {
					continue;
				}
				CampoVO apresentacao = new InstanciaInfo(destino, EntityDAO.getInstance(destino.getNome()).getEntity(),
						leitor.getCampos(destino.getNomeTabela())).getCampoApresentacao();
				if (apresentacao != null) {
					apresentacoes.put(((LigacaoCampoVO) ligacoes.iterator().next()).getNumCampoOrigem(),
							new CampoApresentacaoInfo(destino.getNome(), destino.getDescricao(), apresentacao));
				}
			}
		}
		return apresentacoes;
	}

	/**
	 * Controle de campo de pesquisa montado fora de uma tela: o campo da instância de origem pesquisado na
	 * instância de destino, mostrando o campo de apresentação dela.
	 */
	public ControleTelaVO buildControlePesquisa(String instOrigem, String nomeCampo, String instDestino) throws Exception {
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			InstanciaVO origem = getInstancia(leitor, instOrigem);
			InstanciaVO destino = getInstancia(leitor, instDestino);
			CampoVO campo = null;
			for (CampoVO c : leitor.getCampos(origem.getNomeTabela())) {
				campo = c.getNome().equals(nomeCampo) ? c : campo;
			}
			if (campo == null) {
				throw new Exception("Campo " + nomeCampo + " não encontrado na instância " + instOrigem);
			}
			CampoVO apresentacao = new InstanciaInfo(destino, EntityDAO.getInstance(destino.getNome()).getEntity(),
					leitor.getCampos(destino.getNomeTabela())).getCampoApresentacao();
			CampoTelaVO campoTela = LeitorDicionario.novoVO(CampoTelaVO.class, "tipoExibicao", "E", "numeroInstancia", origem.getNumero(),
					"numeroCampo", campo.getNumero(), "numeroInstanciaApresentacao", destino.getNumero(), "numeroCampoApresentacao",
					apresentacao == null ? null : apresentacao.getNumero(), "instancia", origem, "campo", campo, "instanciaApresentacao", destino,
					"campoApresentacao", apresentacao);
			return LeitorDicionario.novoVO(ControleTelaVO.class, "tipo", "CP", "nome", campo.getNome(), "descricao", campo.getDescricao(),
					"propriedades", new LinkedHashMap(), "filhos", new ArrayList(), "subControle", campoTela);
		}
	}

	/**
	 * Campos que a pesquisa devolve à tela: "nameFieldCod", o campo da instância pesquisada que vai para o campo de
	 * origem (pela ligação), e "nameFieldDisplay", o campo de apresentação, se houver.
	 */
	public Map getDadosTransferenciaPesquisa(RelationshipMetadata relacao) throws Exception {
		Map dados = new HashMap();
		String codigo = relacao.getCampoOrigem() == null ? null : relacao.getCampoOrigem().getNome();
		if (relacao.getInstApresentacao() != null && relacao.getCampoOrigem() != null) {
			for (Iterator it = getLigacoes(relacao).iterator(); it.hasNext();) {
				LigacaoCampoVO ligacao = (LigacaoCampoVO) it.next();
				if (relacao.getCampoOrigem().getNumero().equals(ligacao.getNumCampoOrigem())) {
					codigo = ligacao.getCampoDestino().getNome();
				}
			}
		}
		dados.put("nameFieldCod", codigo);
		if (relacao.getCampoApresentacao() != null) {
			dados.put("nameFieldDisplay", relacao.getCampoApresentacao().getNome());
		}
		return dados;
	}

	public Collection aplicaPesquisa(CriterioPesquisa criterio) throws Exception {
		return aplicaPesquisa(criterio, null);
	}

	/**
	 * Registros da instância de apresentação da relação (sem ela, da de origem) que atendem ao critério: o campo
	 * escolhido começando pelo valor digitado (texto) ou igual a ele, as dependências pelos campos ligados, os outros
	 * critérios por campo e o critério literal.
	 *
	 * @param orderBy campo de ordenação, ou vazio.
	 */
	public Collection aplicaPesquisa(CriterioPesquisa criterio, String orderBy) throws Exception {
		RelationshipMetadata relacao = criterio.getRelationshipMetadata();
		InstanciaVO alvo = relacao.getInstApresentacao() != null ? relacao.getInstApresentacao() : relacao.getInstOrigem();
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		CampoVO campo = criterio.getCampoCriterio();
		String valor = criterio.getValor();
		if (campo != null && valor != null && valor.trim().length() > 0) {
			boolean texto = "S".equals(campo.getTipo());
			where.append(texto ? "UPPER(this." + campo.getNome() + ") LIKE UPPER(?)" : "this." + campo.getNome() + " = ?");
			args.add(texto ? (valor.indexOf('%') < 0 ? valor + "%" : valor) : DWFFacade.converte(campo.getTipo(), valor));
		}
		Map restricoes = new LinkedHashMap();
		if (criterio.getDependencias() != null && !criterio.getDependencias().isEmpty()) {
			Collection ligacoes = relacao.getInstApresentacao() == null ? new ArrayList() : getLigacoes(relacao);
			try (LeitorDicionario leitor = new LeitorDicionario()) {
				for (Iterator it = criterio.getDependencias().entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					String nome = criterio.isLigacoesPorNomeCampo() ? (String) e.getKey()
							: ((CampoTelaVO) leitor.getControle(new BigDecimal(e.getKey().toString())).getSubControle()).getCampo().getNome();
					for (Iterator itl = ligacoes.iterator(); itl.hasNext();) {
						LigacaoCampoVO ligacao = (LigacaoCampoVO) itl.next();
						nome = ligacao.getCampoOrigem().getNome().equals(nome) ? ligacao.getCampoDestino().getNome() : nome;
					}
					restricoes.put(nome, e.getValue());
				}
			}
		}
		if (criterio.getOutrosCriterios() != null) {
			restricoes.putAll(criterio.getOutrosCriterios());
		}
		for (Iterator it = restricoes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null) {
				CampoVO restrito = getCampo(alvo.getNome(), (String) e.getKey());
				where.append(where.length() == 0 ? "" : " AND ").append("this.").append(e.getKey()).append(" = ?");
				args.add(e.getValue() instanceof String && restrito != null ? DWFFacade.converte(restrito.getTipo(), (String) e.getValue()) : e.getValue());
			}
		}
		if (criterio.getLiteralCriteria() != null && criterio.getLiteralCriteria().trim().length() > 0) {
			where.append(where.length() == 0 ? "(" : " AND (").append(criterio.getLiteralCriteria()).append(')');
			if (criterio.getLiteralCriterioParameters() != null) {
				args.addAll(criterio.getLiteralCriterioParameters());
			}
		}
		FinderWrapper finder = new FinderWrapper(alvo.getNome(), where.toString(), args.toArray());
		finder.setIgnoreEntityCriteria(criterio.isIgnoreEntityCriteria());
		if (orderBy != null && orderBy.trim().length() > 0) {
			finder.setOrderBy("this." + orderBy.trim());
		}
		return new EntityFacade().findByDynamicFinderAsVO(finder);
	}

	/**
	 * Registro do dicionário: "dd.ControleTela" (árvore do controle) ou "dd.Campo" (CampoVO), pela chave.
	 */
	public Object loadMDEntity(String entidade, EntityPrimaryKey pk) throws Exception {
		BigDecimal numero = (BigDecimal) pk.getValues()[0];
		if ("dd.ControleTela".equals(entidade)) {
			return new DWFFacade().getTela(numero);
		}
		if (!"dd.Campo".equals(entidade)) {
			throw new Exception("Entidade do dicionário não suportada: " + entidade);
		}
		try (LeitorDicionario leitor = new LeitorDicionario()) {
			return leitor.getCampo(numero);
		}
	}

	/**
	 * Configuração dos campos da tela para o usuário (ver DWFFacade.getConfiguracaoCampos).
	 */
	public Collection getConfiguracaoCampos(BigDecimal idTela, AuthenticationInfo authInfo) throws Exception {
		return new DWFFacade().getConfiguracaoCampos(idTela, true);
	}

	/**
	 * Variáveis das expressões de valor padrão, com a descrição de cada uma.
	 */
	public Map getMacrosDisponiveis() {
		Map macros = new LinkedHashMap();
		for (String[] macro : DWFFacade.MACROS) {
			macros.put(macro[0], macro[1]);
		}
		return macros;
	}

	/**
	 * Preferência de tela gravada pelo usuário para o recurso, ou null.
	 */
	public String getScreenPreference(String recurso, AuthenticationInfo authInfo) throws Exception {
		List<Object[]> linhas = PreferenciasUsuario.consulta("SELECT PREFERENCIA FROM TRDPRF WHERE CODUSU = ? AND RECURSO = ?", authInfo.getUserID(), recurso);
		return linhas.isEmpty() ? null : (String) linhas.get(0)[0];
	}

	public void saveScreenPreference(String recurso, String preferencia, AuthenticationInfo authInfo) throws Exception {
		SQLHelper.executa("DELETE FROM TRDPRF WHERE CODUSU = ? AND RECURSO = ?", authInfo.getUserID(), recurso);
		SQLHelper.executa("INSERT INTO TRDPRF (CODUSU, RECURSO, PREFERENCIA) VALUES (?, ?, ?)", authInfo.getUserID(), recurso, preferencia);
	}

	/**
	 * Libera a fachada; ela não guarda recursos.
	 */
	public void remove() {
	}

	public EJBHome getEJBHome() throws RemoteException {
		try {
			return (EJBHome) ServiceLocator.getHome("mge/modelcore/ejb/session/DWFUtilsFacade", DWFUtilsFacadeHome.class);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public Object getPrimaryKey() throws RemoteException {
		throw new RemoteException("Fachada sem estado não tem chave");
	}

	public Handle getHandle() throws RemoteException {
		throw new RemoteException("Fachada local não tem handle");
	}

	public boolean isIdentical(EJBObject obj) {
		return obj == this;
	}
}
