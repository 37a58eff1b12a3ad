/*
 * Static helpers shared by the filter controllers. They build and parse the B_<index> and
 * U_<index> ids that distinguish built-in from user filters. They also assemble the filter list
 * sent back in a command response and keep filter objects in the HTTP session under derived
 * attribute names.
 */
package br.com.meldaria.dwf.controller.filter;

import br.com.meldaria.dwf.controller.DWRController;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.controller.FiltroBean;
import br.com.meldaria.dwf.controller.command.AbstractCommandResponse;
import br.com.meldaria.dwf.controller.form.PopulateManager;
import br.com.meldaria.dwf.controller.form.TelaBean;
import br.com.meldaria.dwf.controller.util.DynamicLog;
import br.com.meldaria.dwf.controller.util.ThreadLocalWrapper;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.filter.FilterDescriptor;

import com.meldaria.util.MapUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpSession;

public class DWFFilterUtil {
	
	private static final String NOME_SESSION_DWFFILTER = "DWFFilter_";
	
	/**
	 * Returns {Boolean built-in, BigDecimal index}. "B_12" gives {true, 12} and "U_7" gives
	 * {false, 7}, while null, empty or underscore-free ids give {false, null}. Any prefix other
	 * than B counts as a user filter, and a non-numeric index raises NumberFormatException.
	 */
	public static Object[] extraiIndFiltro(String idFiltro){
		Object []  ret = new Object[2];
		
		if(idFiltro == null || idFiltro.length() == 0 || idFiltro.indexOf("_") == -1){
			DynamicLog.getLog().info("id de filtro n\u00e3o informado.");
			ret[0] = new Boolean(false);
		}else{
			String [] parte = idFiltro.split("_");
			
			
			ret[0] = new Boolean(("B".equals(parte[0])));
			DynamicLog.getLog().info("[0] "+parte[0]+" [1]: "+ parte[1]);
			ret[1] = new BigDecimal(parte[1]);
		}
		
		return ret;
	}
	
	/**
	 * Example: a current built-in filter with index 2 gives filtroCorrente "B_2", and no current
	 * filter gives "-1". filtrosMap is passed through as it is.
	 */
	public static void buildRetFiltros(AbstractCommandResponse commandResponse,
			FilterDescriptor fd, Map filtrosMap) throws Exception {

		Map ret = new HashMap();
		if (fd != null) {
			ret.put("filtroCorrente", geraIdFiltro(fd.getIndex(), fd
					.isBuildIn()));

		} else {
			ret.put("filtroCorrente", "-1");
		}

		ret.put("filtros", filtrosMap);
		commandResponse.addData(ret);

	}
	
	public static void buildRetFiltros(AbstractCommandResponse commandResponse,
			TelaBean telaBean) throws Exception {
		ControleTelaVO controleTelaVO = telaBean.getEstruturaControle().getControlePrincipal();
		TelaVO telaVO = (TelaVO) controleTelaVO.getSubControle(); 
		
		// A screen without an instance number gets no filter data in the response.
		if (telaVO.getNumeroInstancia() == null) {
			return;
		}
		
		FiltroBean filtroBean = telaBean.getFiltroBean();
		Collection filtros = telaBean.getFiltros();

		
		Map ret = new HashMap();
		Map mapFiltros = new HashMap();
		if (filtros != null) {
			Iterator iter = filtros.iterator();
			while (iter.hasNext()) {
				FilterDescriptor element = (FilterDescriptor) iter.next();

				String idFil = DWFFilterUtil.geraIdFiltro(element.getIndex(),
						element.isBuildIn());
				mapFiltros.put(idFil, element.getName());
				
			}
		}

		FilterDescriptor fd = filtroBean.getFilterDescriptor();
		if (fd != null) {
			// The current-filter id is stored in the same map as the filter names, so it is sorted
			// and url-encoded along with them.
			mapFiltros.put("filtroCorrente", geraIdFiltro(fd.getIndex(), fd
					.isBuildIn()));

		} else {
			mapFiltros.put("filtroCorrente", "-1");
		}
		
		Map mapFiltrosSort = MapUtils.sortByValue(mapFiltros,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						if (o1 instanceof String && o2 instanceof String) {
							String s1 = (String) o1;
							String s2 = (String) o2;
							return s1.compareToIgnoreCase(s2);
						} else {
							return 1000;
						}
					}
			
			
		});
		// Added after sorting; the loop below encodes it only if getCodigoTela returns a String.
		mapFiltrosSort.put("numControle", telaBean.getCodigoTela());
		
		// Every String value, whether a filter name or an id, is replaced with its url-encoded
		// form under the same key.
		Iterator iter = mapFiltrosSort.entrySet().iterator();
		while (iter.hasNext()) {
			Entry element = (Entry) iter.next();
			Object value = element.getValue();
			if (value instanceof String) {
				String descCodificada = DWRController
						.urlEncoder((String) element.getValue());
				mapFiltrosSort.put(element.getKey(), descCodificada);
			}
		}
		ret.put("filtros", mapFiltrosSort);
		commandResponse.addData(ret);

	}
	
	/**
	 * For example, idTela "15" gives "DWFFilter_15", the same name getPopulateManager reads.
	 */
	public static String createNomeSessionDWFFilter(String idTela){
		return NOME_SESSION_DWFFILTER + idTela;
	}
	
	public static String geraIdFiltro(BigDecimal indFiltro, boolean buildIn) {
		return (buildIn ? "B" : "U") + "_" + indFiltro;
	}
	
	public static void saveSessionStaticFilter(String nomeTela, HttpSession session) throws Exception{
		// Uses a fixed attribute name, so each session holds one entity tree at a time and a later
		// call replaces it.
		session.setAttribute("availableFieldsFilter", Facade.getFiltroTelaFacade(session).getEntityTreeNode(nomeTela));
	}
	
	/**
	 * The manager must have been stored earlier under createNomeSessionDWFFilter(idTela);
	 * otherwise IllegalStateException is thrown.
	 */
	public static PopulateManager getPopulateManager(BigDecimal idTela){
		HttpSession session = ThreadLocalWrapper.getSession();
		
		String nomeSession = createNomeSessionDWFFilter(idTela.toString());
				
		PopulateManager manager = (PopulateManager) session.getAttribute(nomeSession);
		
		if (manager == null){
			throw new IllegalStateException("Populate manager n\u00e3o definido para a tela "+idTela);
		}
		
		return manager;
	}
	
}
