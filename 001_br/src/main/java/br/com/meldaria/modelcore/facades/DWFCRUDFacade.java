package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.ValorCampoTela;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.GridTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.InstancePathNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
		LeitorDicionario leitor = new LeitorDicionario();
		InstanciaVO instancia;
		try {
			instancia = leitor.getInstancia(numeroInstancia);
		} finally {
			leitor.close();
		}
		if (instancia == null) {
			throw new Exception("Instância não encontrada: " + numeroInstancia);
		}
		return loadEntity(instancia.getNome(), valores);
	}

	public Object loadEntity(String entidade, Map valores) throws Exception {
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
		return vos.isEmpty() ? null : vos.iterator().next();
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
	 * Põe no VO os campos das instâncias da tela (e das de apresentação) ligadas um-para-um à raiz.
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
		LeitorDicionario leitor = new LeitorDicionario();
		try {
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
				instPorCaminho.put(caminho, destino.getNumero());
				for (Iterator it = ligado.iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					vo.setProperty(caminho + "." + e.getKey(), e.getValue());
				}
			}
		} finally {
			leitor.close();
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
	 * Como runFinder, sem o filtro da instância (TDDINS.FILTRO).
	 */
	public Collection runCoreFinder(FinderWrapper finder) throws Exception {
		finder.setIgnoreEntityCriteria(true);
		return entityFacade.findByDynamicFinderAsVO(finder);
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
}
