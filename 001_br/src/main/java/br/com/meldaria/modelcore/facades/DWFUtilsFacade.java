package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.ScriptVO;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.InstancePathNode;
import br.com.meldaria.modelcore.util.RelationshipMetadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Consultas ao dicionário usadas pelas telas: ligações entre instâncias, caminhos a partir da instância raiz,
 * campos chave e scripts.
 */
public class DWFUtilsFacade {

	/**
	 * Pares de campos (LigacaoCampoVO) da ligação de instOrig para instDest.
	 */
	public Collection getLigacoes(BigDecimal instOrig, BigDecimal instDest) throws Exception {
		LeitorDicionario leitor = new LeitorDicionario();
		try {
			return leitor.getLigacoes(instOrig, instDest);
		} finally {
			leitor.close();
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
		LeitorDicionario leitor = new LeitorDicionario();
		try {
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
		} finally {
			leitor.close();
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
		LeitorDicionario leitor = new LeitorDicionario();
		try {
			return leitor.getScript(nome, tipo);
		} finally {
			leitor.close();
		}
	}

	/**
	 * Parâmetro do sistema da chave e usuário dados, como em DWFFacade.getMGEParameter.
	 */
	public Object getParameter(String chave, BigDecimal codUsu) throws Exception {
		return new DWFFacade().getMGEParameter(chave, codUsu);
	}

	/**
	 * Libera a fachada; ela não guarda recursos.
	 */
	public void remove() {
	}
}
