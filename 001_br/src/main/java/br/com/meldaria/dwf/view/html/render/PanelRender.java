/*
 * Renders a panel as a box whose style, class and attributes come from ControleTelaVO properties
 * and renderable properties. Each child is wrapped in a div carrying its component type,
 * orientation, size hints and visibility. One UtilRender is handed to every child before it
 * renders, so all of them queue scripts on the same helper. Filter panels and grid-mode panels are
 * stored on that helper and an empty div is returned in their place; otherwise the box's root
 * element is returned.
 */
package br.com.meldaria.dwf.view.html.render;

import br.com.meldaria.commons.view.Validator;
import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.dwf.controller.Facade;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.Renderable;
import br.com.meldaria.dwf.view.WidgetRender;
import br.com.meldaria.dwf.view.html.render.utils.UtilRender;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class PanelRender implements WidgetRender {

	public Element render(Renderable renderable) {
		
		String orientation = (String) renderable.getProperty("orientation");
		ControleTelaVO controleTelaVO = (ControleTelaVO) renderable.getProperty("controleVO");
		// A helper passed down by an enclosing render is reused; otherwise it is looked up by the
		// parent control number.
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");
		
		if (utilRender == null) {
			utilRender = UtilRender.getUtilRender(UtilRender.getNumControlePai(renderable));
		}

		String numControle = null;
		boolean filterPanel = false;
		boolean filterPanelDetail = false;
		boolean staticArea = false;
		boolean fastView = false;
		String panelGridModePosition = null;
		String panelheight = null;
		StringBuffer cssStyle = new StringBuffer();

		BoxView box = new BoxView((String) renderable.getProperty("id"));


		// Without controleVO every flag stays false and numControle stays null, so a title would
		// get the id "title-null".
		if (controleTelaVO != null) {
			numControle = controleTelaVO.getNumero().toString();
			filterPanel = (controleTelaVO.getPropriedades("filterPanel") == null) ? false
					: Boolean.valueOf(
							controleTelaVO.getPropriedades("filterPanel")
									.getValor()).booleanValue();
			filterPanelDetail = (controleTelaVO
					.getPropriedades("filterPanelDetail") == null) ? false
					: Boolean.valueOf(
							controleTelaVO.getPropriedades("filterPanelDetail")
									.getValor()).booleanValue();
			if (controleTelaVO.getPropriedades("gridModePanel") != null) {
				staticArea = true;
				panelGridModePosition = controleTelaVO.getPropriedades("gridModePanel").getValor();
			}
			if (controleTelaVO.getPropriedades("panelHeight") != null) {
				panelheight = controleTelaVO.getPropriedades("panelHeight").getValor();
				// The height goes into the style only when it contains "%" or "px" after its first
				// character. For example, "300px" adds "height: 300px; ", while "300" is left out
				// here but still reaches addFastView.
				if (panelheight.indexOf("%") > 0 || panelheight.indexOf("px") > 0)
					cssStyle.append("height: ").append(panelheight).append("; ");
			}
			if (controleTelaVO.getPropriedades("panelWidth") != null) {
				box.setAttribute("panelwidth", controleTelaVO.getPropriedades("panelWidth").getValor());
			}
			if (controleTelaVO.getPropriedades("isprimesize") != null) {
				box.setAttribute("isprimesize", controleTelaVO.getPropriedades("isprimesize").getValor());
			}
			fastView = (controleTelaVO.getPropriedades("fastView") == null) ? false
					: Boolean.valueOf(controleTelaVO.getPropriedades("fastView").getValor()).booleanValue();
		}

		String strStyle = (String) renderable.getProperty("style");

		if (strStyle != null) {
			cssStyle.append(strStyle);
		}

		if(cssStyle.length() > 0){
			box.setAttribute("style", cssStyle.toString());
		}

		String cssOrient = "";

		Collection<?> childs = renderable.getChilds();

		// Any non-blank orientation other than "V" (ignoring case) gives "horizontal"; blank or
		// null gives "vertical". The raw value is still copied to the attribute below.
		if (!Validator.isBlankOrNull(orientation)
				&& !orientation.equalsIgnoreCase("V")) {
			cssOrient = "horizontal";
		} else {
			cssOrient = "vertical";
		}

		box.setAttribute("orientation", orientation);

		if (filterPanel && !fastView) {
			box.setAttribute("class", "panel panelFilter");
		} else {
			box.setAttribute("class", "panel");
		}

		Boolean showTitle = (Boolean) renderable.getProperty("showTitle");

		// When showTitle is true, the title is skipped only for the label "Frame Builder".
		if (showTitle != null && showTitle && !((String) renderable.getProperty("label")).equals("Frame Builder")) {
			Element lineTitleDS = new Element("h2");
			lineTitleDS.setAttribute("class", "titleDS");
			lineTitleDS.setAttribute("id", new StringBuilder("title-")
					.append(numControle).toString());

			ControleTelaVO controleVO = (ControleTelaVO) renderable.getProperty("controleVO");

			PropriedadeControleVO propChaveParametroLabel = (controleVO != null) ? controleVO.getPropriedades("chaveParametroLabel") : null;

			if (propChaveParametroLabel != null) {

				try {
					// With chaveParametroLabel set, the title text comes from the parameter with
					// that key instead of the label; a lookup failure aborts the render.
					lineTitleDS.addContent((String) Facade.getMgeFrontFacade().getMGEParameter(StringUtils.getEmptyAsNull(propChaveParametroLabel.getValor())));

				} catch (Exception e) {
					e.printStackTrace();
					throw new IllegalStateException(e.getMessage());
				}

			} else {
				lineTitleDS.addContent((String) renderable.getProperty("label"));
			}

			box.addContent(lineTitleDS);

			// Showing a title replaces the "panel" or "panel panelFilter" class with "wrapper".
			box.setAttribute("class", "wrapper");
		}
		
		if(renderable.getProperty("padding") != null) {
			
			String oldStyle = box.getAttributeValue("style");
			
			// Padding is put before any existing style, e.g. padding "5px" with style "height:
			// 300px; " gives "padding: 5px; height: 300px; ".
			box.setAttribute("style", new StringBuilder("padding: ").append
					((String) renderable.getProperty("padding")).append(oldStyle != null ? 
							new StringBuilder("; ").append(oldStyle).toString() : "").toString());
		}
		
		Iterator<?> ite = childs.iterator();

		while (ite.hasNext()) {
			AbstractWidget widget = (AbstractWidget) ite.next();
			Renderable chidRenderable = widget;
			String componentType = widget.getComponentType();
			// For component type "grid" the class starts with "gridWrap"; a null type gives
			// "nullWrap" through String.valueOf.
			String cssClass = new StringBuilder(String.valueOf(componentType))
					.append("Wrap").toString();

			widget.setProperty("utilRender", utilRender);

			Element childBox = new Element("div");

			// The widget's own isprimesize becomes a Boolean attribute, but an isprimesize
			// property on its controleVO overrides it below.
			if (widget.getProperty("isprimesize") != null) {
				childBox.setAttribute(
						"isprimesize",
						((String) widget.getProperty("isprimesize"))
								.equals("true") ? Boolean.TRUE : Boolean.FALSE);
			}

			childBox.setAttribute("componentType", componentType);
			childBox.setAttribute("orientation",
					(String) chidRenderable.getProperty("orientation"));

			ControleTelaVO widgetControleVO = (ControleTelaVO) widget
					.getProperty("controleVO");

			PropriedadeControleVO propPrimeSize = (widgetControleVO != null) ? widgetControleVO
					.getPropriedades("isprimesize")
					: null;

			PropriedadeControleVO directionExpand = (widgetControleVO != null) ? widgetControleVO
					.getPropriedades("directionexpand") : null;

			PropriedadeControleVO propVisible = (widgetControleVO != null) ? widgetControleVO
					.getPropriedades("visible") : null;

			// A "visible" property whose value is not true hides the child.
			if (propVisible != null && !Boolean.valueOf(propVisible.getValor()).booleanValue()) {

				// childBox is freshly created, so the style here starts empty and becomes "
				// display: none;".
				String style = ((childBox.getAttributeValue("style") != null) ? childBox
						.getAttributeValue("style") : "");
				childBox.setAttribute("style", new StringBuilder(style)
						.append(" display: none;").toString());
			}

			if (directionExpand != null) {
				childBox.setAttribute("directionexpand",
						directionExpand.getValor());
			}

			if (propPrimeSize != null) {
				childBox.setAttribute("isprimesize", propPrimeSize.getValor());
			}

			if (widget.getProperty("inLineStyle") != null) {
				// inLineStyle replaces the whole style attribute, including a display: none set
				// above.
				childBox.setAttribute("style",
						(String) widget.getProperty("inLineStyle"));
			}

			childBox.setAttribute(
					"class",
					new StringBuilder(cssClass).append(" ").append(cssOrient)
							.toString());

			childBox.addContent(widget.doRender());

			box.addContent(childBox);
		}

		if (filterPanelDetail) {
			String identificadorGrid = null;

			// filterPanelDetail requires "namefiltergrid", because the filter button's script
			// needs the grid name.
			if (controleTelaVO.getPropriedades("namefiltergrid") != null)
				identificadorGrid = controleTelaVO.getPropriedades("namefiltergrid").getValor();
			else {
				throw new IllegalArgumentException("A propriedade 'namefiltergrid' é reguerida no compeonente 'panelfilterdetail'");
			}

			utilRender.addOnLoadAttribute("panelFilterDetail = new Widget.PanelFilterDetail();");

			box.setAttribute("class", "panel panelFilterDetail");

			Element btnAplicarFiltro = new Element("INPUT");
			btnAplicarFiltro.setAttribute("type", "button");
			btnAplicarFiltro.setAttribute("value", "Filtrar grade");
			btnAplicarFiltro.setAttribute("class", "button");
			btnAplicarFiltro.setAttribute("name", "button_filtro");
			btnAplicarFiltro.setAttribute("id", new StringBuilder()
					.append("button_filtro_").append(numControle).toString());
			// With box id "p1", control number 12 and grid "g", the onclick reads
			// `panelFilterDetail.filtrar('box-p1', '12' , 'g')`, using the global created by the
			// on-load script above.
			btnAplicarFiltro.setAttribute("onclick", new StringBuilder()
					.append("panelFilterDetail.filtrar('").append("box-")
					.append(box.getId()).append("', '")
					.append(utilRender.getNuControle().intValue())
					.append("' , '").append(identificadorGrid).append("')")
					.toString());

			box.addContent(btnAplicarFiltro);
		}

		Element brClear = (Element) new Element("br").setAttribute("class", "clear");
		// A filter panel is stored on utilRender with its clearing br, and an empty div stands in
		// its place.
		if (filterPanel) {
			if (fastView) {
				String idFastView = "fastView-" + box.getId();
				Element fastViewPan = new Element("div");
				fastViewPan.setAttribute("id", idFastView);
				// For a fast view, the box root is wrapped in a div with id `fastView-<box id>`,
				// and that id is what the script receives.
				fastViewPan.addContent(box.getRootElement());
				fastViewPan.addContent(brClear);
				addFastView(utilRender, idFastView, panelheight);
				utilRender.setFilterPanel(fastViewPan);
			} else {
				box.addContent(brClear);
				utilRender.setFilterPanel(box.getRootElement());
			}
			return new Element("div");
		} else {
			box.addContent(brClear);
			if (staticArea) {
				// A grid-mode panel is stored on the helper under its position value, and an empty
				// div is returned here.
				utilRender.addPanelGridMode(box.getRootElement(), panelGridModePosition);
				return new Element("div");
			} else {
				if (fastView) {
					addFastView(utilRender, box.getId(), panelheight);
				}
				// The cast assumes the renderable is an AbstractWidget; clearing tabContent after
				// use keeps a later render from adding it again.
				String tabContent = (String) renderable.getProperty("tabContent");
				if (tabContent != null) {
					// Escapes markup so the tab content is emitted as text
					StringBuffer buf = new StringBuffer(tabContent);
					StringUtils.replaceString("<", "${lt}", buf, true);
					StringUtils.replaceString(">", "${gt}", buf, true);
					box.addContent(buf.toString());
					((AbstractWidget)renderable).setProperty("tabContent", null);
				}
				return box.getRootElement();
			}
		}
	}
	
	/**
	 * Builds, for example with height "300" and screen 12: new Widget.FastView('x',
	 * {height:300,idTela:12}); A plain height is inserted unquoted; one in px or percent is quoted.
	 */
	private void addFastView(UtilRender utilRender, String id, String height) {
		
		StringBuffer buf = new StringBuffer("new Widget.FastView('").append(id).append("', {");
		
		if(height != null) {
			if (height.indexOf("%") > 0 || height.indexOf("px") > 0) {
				buf.append("height:'").append(height).append("',");
			} else {
				buf.append("height:").append(height).append(',');
			}
		}
		
		// idTela is the helper's control number, which can differ from this panel's own controleVO
		// number.
		buf.append("idTela:").append(utilRender.getNuControle()).append("});");
		utilRender.addOnLoadAttribute(buf.toString());
	}

}
