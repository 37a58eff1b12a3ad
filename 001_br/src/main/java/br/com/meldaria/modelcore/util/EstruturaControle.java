/*
 * Indexes a screen's control tree once, in the constructor, by a depth-first walk from the main
 * control, and the getters then return the live maps. Each control's type decides how it is filed.
 * A DS fills the root instance, a PL may turn on the filter or grid-mode flag for its subtree, and
 * CP or GR controls are filed by those flags. The LinkedHashMaps keep walk order.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Índices da árvore de controles de uma tela: controles por número, instâncias e campos por instância, e os
 * controles de painel filtro, de painel modo grade e com expressão databind. DS internos não são percorridos.
 */
public class EstruturaControle {
	private final ControleTelaVO controlePrincipal;
	private InstanciaVO instRootVO;
	private final Map controles = new LinkedHashMap();
	private final Map instancias = new LinkedHashMap();
	private final Map camposPorInstancia = new LinkedHashMap();
	private final Map filterControls = new LinkedHashMap();
	private final Map gridModeControls = new LinkedHashMap();
	private final Map scriptedDatabindControls = new LinkedHashMap();

	public EstruturaControle(ControleTelaVO controlePrincipal) {
		this.controlePrincipal = controlePrincipal;
		percorre(controlePrincipal, false, false);
	}

	private void percorre(ControleTelaVO vo, boolean emFiltro, boolean emModoGrade) {
		// Every visited control is indexed by number, including a later DS. A repeated number
		// replaces the earlier entry.
		controles.put(vo.getNumero(), vo);
		String tipo = vo.getTipo();
		if ("DS".equals(tipo)) {
			// Once a root instance is known, another DS ends this branch. Its screen and children
			// are never visited, so controls inside it reach no map apart from this entry.
			if (instRootVO != null) {
				return;
			}
			TelaVO telaVO = (TelaVO) vo.getSubControle();
			// A DS without a screen leaves the root null. addInstancia ignores null, and the walk
			// goes on into the children.
			instRootVO = telaVO == null ? null : telaVO.getInstancia();
			addInstancia(instRootVO);
		} else if ("PL".equals(tipo)) {
			PropriedadeControleVO filtro = vo.getPropriedades("filterPanel");
			// Flags are passed by value and only ever turned on, so a panel affects only its own
			// subtree. The filter flag needs the text true in any case, so "TRUE" counts and "S"
			// does not. Grid mode needs only the property to exist.
			emFiltro |= filtro != null && Boolean.valueOf(filtro.getValor()).booleanValue();
			emModoGrade |= vo.getPropriedades("gridModePanel") != null;
		} else if ("CP".equals(tipo) || "GR".equals(tipo)) {
			if (emModoGrade) {
				gridModeControls.put(vo.getNumero(), vo);
			}
			if ("CP".equals(tipo)) {
				if (emFiltro) {
					filterControls.put(vo.getNumero(), vo);
				}
				if (vo.getPropriedades("dataBindExpression") != null) {
					scriptedDatabindControls.put(vo.getNumero(), vo);
				}
				CampoTelaVO campo = (CampoTelaVO) vo.getSubControle();
				if (campo != null && campo.getInstancia() != null) {
					// addInstancia must run first, because it creates the list that the next line
					// fetches. A known instance keeps its list, so its fields gather there in walk
					// order.
					addInstancia(campo.getInstancia());
					((Collection) camposPorInstancia.get(campo.getInstancia().getNumero())).add(campo);
				}
			}
		}
		if (vo.getFilhos() != null) {
			for (Iterator it = vo.getFilhos().iterator(); it.hasNext();) {
				percorre(((ControleFilhoVO) it.next()).getControle(), emFiltro, emModoGrade);
			}
		}
	}

	private void addInstancia(InstanciaVO instancia) {
		if (instancia != null && !instancias.containsKey(instancia.getNumero())) {
			instancias.put(instancia.getNumero(), instancia);
			camposPorInstancia.put(instancia.getNumero(), new ArrayList());
		}
	}

	public ControleTelaVO getControlePrincipal() {
		return controlePrincipal;
	}

	/**
	 * Instância da fonte de dados (DS) da tela.
	 */
	public InstanciaVO getInstRootVO() {
		return instRootVO;
	}

	/**
	 * ControleTelaVO por número.
	 */
	public Map getControles() {
		return controles;
	}

	/**
	 * InstanciaVO por número.
	 */
	public Map getInstancias() {
		return instancias;
	}

	/**
	 * Coleção de CampoTelaVO por número de instância.
	 */
	public Map getCamposPorInstancia() {
		return camposPorInstancia;
	}

	public Map getFilterControls() {
		return filterControls;
	}

	public Map getGridModeControls() {
		return gridModeControls;
	}

	public Map getScriptedDatabindControls() {
		return scriptedDatabindControls;
	}
}
