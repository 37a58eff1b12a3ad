/*
 * Renders a panel as a BoxView in which each child widget sits in its own div, taking layout,
 * title and visibility from the renderable and from its ControleTelaVO properties. One UtilRender,
 * taken from the renderable or looked up for the parent control, is handed to every child and
 * collects onload scripts. Depending on properties the finished box is not returned in place:
 * filter panels go to UtilRender.setFilterPanel and grid-mode panels to addPanelGridMode, and an
 * empty div is returned instead. Other panels return the box root, after registering a FastView
 * script when fastView is set.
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
		UtilRender utilRender = (UtilRender) renderable.getProperty("utilRender");

		// A UtilRender set by a parent renderer (the toolbar's filter widget or an enclosing
		// panel's children) is reused; otherwise it is looked up from the parent control number.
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
		
		BoxView box = new BoxView((String)renderable.getProperty("id"));
		if (controleTelaVO != null) {
			numControle = controleTelaVO.getNumero().toString();
			// These flags are true only for a value of "true" in any case; a missing property
			// gives false.
			filterPanel = controleTelaVO.getPropriedades("filterPanel") == null ? false : Boolean.valueOf(controleTelaVO.getPropriedades("filterPanel").getValor()).booleanValue();
			filterPanelDetail = controleTelaVO.getPropriedades("filterPanelDetail") == null ? false : Boolean.valueOf(controleTelaVO.getPropriedades("filterPanelDetail").getValor()).booleanValue();
			// Any gridModePanel value marks the panel as a static area, and that value is kept as
			// its position.
			if (controleTelaVO.getPropriedades("gridModePanel") != null) {
				staticArea = true;
				panelGridModePosition = controleTelaVO.getPropriedades("gridModePanel").getValor();
			}

			if (controleTelaVO.getPropriedades("panelHeight") != null) {
				panelheight = controleTelaVO.getPropriedades("panelHeight").getValor();
				// The unit must follow at least one character, so "300px" or "50%" becomes a css
				// height, while a bare "300" is only passed on to FastView as a number.
				if ((panelheight.indexOf("%") > 0) || (panelheight.indexOf("px") > 0)) {
					cssStyle.append("height: ").append(panelheight).append("; ");
				}
			}

			if (controleTelaVO.getPropriedades("panelWidth") != null) {
				box.setAttribute("panelwidth", controleTelaVO.getPropriedades("panelWidth").getValor());
			}

			if (controleTelaVO.getPropriedades("isprimesize") != null) {
				box.setAttribute("isprimesize", controleTelaVO.getPropriedades("isprimesize").getValor());
			}

			fastView = controleTelaVO.getPropriedades("fastView") == null ? false : Boolean.valueOf(controleTelaVO.getPropriedades("fastView").getValor()).booleanValue();
		}

		// The renderable's own style goes after the computed height in the same attribute.
		String strStyle = (String)renderable.getProperty("style");
		if (strStyle != null) {
			cssStyle.append(strStyle);
		}
		if (cssStyle.length() > 0) {
			box.setAttribute("style", cssStyle.toString());
		}

		String cssOrient = "";
		Collection childs = renderable.getChilds();

		// A blank, null or "V" orientation gives the vertical class and anything else gives
		// horizontal; the raw value is still written as the orientation attribute.
		if (Validator.isBlankOrNull(orientation) || orientation.equalsIgnoreCase("V")) {
			cssOrient = "vertical";
		} else {
			cssOrient = "horizontal";
		}

		box.setAttribute("orientation", orientation);
		if (filterPanel && !fastView) {
			box.setAttribute("class", "panel panelFilter");
		} else {
			box.setAttribute("class", "panel");
		}

		/**
		 * Verifica se deve ser criado um label para o frame
		 */
		Boolean showTitle = (Boolean) renderable.getProperty("showTitle");
		// A title needs showTitle true and a label other than "Frame Builder". label must then be
		// non-null. The box class becomes "wrapper", replacing the panel class.
		if ( (showTitle != null) && showTitle && (!((String)renderable.getProperty("label")).equals("Frame Builder")) ) {
			Element lineTitleDS = new Element("h2");
			lineTitleDS.setAttribute("class", "titleDS");
			lineTitleDS.setAttribute("id", "title-" + numControle);
			ControleTelaVO controleVO = (ControleTelaVO) renderable.getProperty("controleVO");
			PropriedadeControleVO propChaveParametroLabel = (controleVO != null) ? controleVO.getPropriedades("chaveParametroLabel") : null;
			
			if (propChaveParametroLabel != null) {
				
				try {
					lineTitleDS.addContent((String) Facade.getMgeFrontFacade().getMGEParameter(StringUtils.getEmptyAsNull(propChaveParametroLabel.getValor())));
				} catch (Exception e) {
					e.printStackTrace();
					throw new IllegalStateException(e.getMessage());
				}
			} else {
				lineTitleDS.addContent((String) renderable.getProperty("label"));
			}
			box.addContent(lineTitleDS);
			box.setAttribute("class", "wrapper");
		}
		// Padding is placed before any existing style, e.g. padding "5px" with style "height: 50%;
		// " gives "padding: 5px; height: 50%; ".
		if (renderable.getProperty("padding") != null) {
			String oldStyle = box.getAttributeValue("style");
			box
					.setAttribute("style", "padding: " + (String) renderable.getProperty("padding")
							+ ((oldStyle != null) ? "; " + oldStyle : ""));
		}
		Iterator ite = childs.iterator();
		while (ite.hasNext()) {
			AbstractWidget widget = (AbstractWidget) ite.next();
			Renderable chidRenderable = widget;
			String componentType = widget.getComponentType();
			// The child div class combines the component type with the panel orientation, e.g. a
			// "grid" child in a vertical panel gets "gridWrap vertical".
			String cssClass = componentType + "Wrap";

			// Passing the same UtilRender down lets nested panels and widgets add their onload
			// scripts to one collection.
			widget.setProperty("utilRender", utilRender);

			Element childBox = new Element("div");
			// The widget's own isprimesize becomes a Boolean by string comparison with "true"; an
			// isprimesize property on the child's controleVO, set below, overrides it.
			if (widget.getProperty("isprimesize") != null) {

				childBox.setAttribute("isprimesize",
						((String) widget.getProperty("isprimesize")).equals("true") ? Boolean.TRUE : Boolean.FALSE);
			}
			childBox.setAttribute("componentType", componentType);
			childBox.setAttribute("orientation", (String) chidRenderable.getProperty("orientation"));

			ControleTelaVO widgetControleVO = (ControleTelaVO) widget.getProperty("controleVO");
			PropriedadeControleVO propPrimeSize = (widgetControleVO != null) ? widgetControleVO.getPropriedades("isprimesize")
					: null;
			PropriedadeControleVO directionExpand = (widgetControleVO != null) ? widgetControleVO.getPropriedades("directionexpand")
					: null;
			
			PropriedadeControleVO propVisible = widgetControleVO != null ? widgetControleVO.getPropriedades("visible") : null;

			// A "visible" property whose value is not true hides the child.
			if (propVisible != null && !Boolean.valueOf(propVisible.getValor()).booleanValue()) {
				String style = childBox.getAttributeValue("style") != null ? childBox.getAttributeValue("style"): "";
				childBox.setAttribute("style", style + " display: none;");
			}
			if (directionExpand != null) {
				childBox.setAttribute("directionexpand", directionExpand.getValor());
			}
			if (propPrimeSize != null) {
				childBox.setAttribute("isprimesize", propPrimeSize.getValor());
			}
			// inLineStyle replaces the whole style attribute, including the hiding style set just
			// above.
			if (widget.getProperty("inLineStyle") != null) {
				childBox.setAttribute("style", (String) widget.getProperty("inLineStyle"));
			}
			childBox.setAttribute("class", cssClass + " " + cssOrient);
			childBox.addContent(widget.doRender());
			box.addContent(childBox);
		}

		// filterPanelDetail is true only when controleTelaVO is present, so the lookups below have
		// a VO. The panel class is replaced, dropping any "wrapper" set for a title, and a
		// "Filtrar grade" button calls the global panelFilterDetail with the box id, the control
		// number and the grid name from namefiltergrid.
		if (filterPanelDetail) {
			String identificadorGrid = null;
			if (controleTelaVO.getPropriedades("namefiltergrid") == null) {
				throw new IllegalArgumentException(
						"A propriedade 'namefiltergrid' é reguerida no compeonente 'panelfilterdetail'");
			}

			identificadorGrid = controleTelaVO.getPropriedades("namefiltergrid").getValor();
			utilRender.addOnLoadAttribute("panelFilterDetail = new Widget.PanelFilterDetail();");

			box.setAttribute("class", "panel panelFilterDetail");

			Element btnAplicarFiltro = new Element("INPUT");
			btnAplicarFiltro.setAttribute("type", "button");
			btnAplicarFiltro.setAttribute("value", "Filtrar grade");
			btnAplicarFiltro.setAttribute("class", "button");
			btnAplicarFiltro.setAttribute("name", "button_filtro");
			btnAplicarFiltro.setAttribute("id", "button_filtro_" + numControle);
			btnAplicarFiltro.setAttribute("onclick", "panelFilterDetail.filtrar('box-" + box.getId() + "', '"
					+ utilRender.getNuControle().intValue() + "' , '" + identificadorGrid + "')");

			box.addContent(btnAplicarFiltro);
		}

		Element brClear = (Element) (new Element("br")).setAttribute("class", "clear");
		// With fastView, a filter panel is wrapped with its clear br in a div whose id is
		// "fastView-" plus the box id, and FastView is registered on that id. Either way the
		// element goes to setFilterPanel and the caller gets an empty div, so the static-area and
		// fastView steps below are skipped.
		if (filterPanel) {
			if (fastView) {
				String idFastView = "fastView-" + box.getId();
				Element fastViewPan = new Element("div");
				fastViewPan.setAttribute("id", idFastView);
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
		}

		// A grid-mode panel is handed over with its configured position and not rendered in place.
		if (staticArea) {
			utilRender.addPanelGridMode(box.getRootElement(), panelGridModePosition);
			return new Element("div");
		}
		// A fastView panel that is not a filter registers FastView on the box id itself.
		if (fastView) {
			addFastView(utilRender, box.getId(), panelheight);
		}
		
		// Angle brackets in tabContent become the ${lt} and ${gt} placeholders before the text is
		// added. The property is then cleared, so a later render of the same widget adds nothing.
		String tabContent = (String)renderable.getProperty("tabContent");
		if (tabContent != null) {
			StringBuffer buf = new StringBuffer(tabContent);
			StringUtils.replaceString("<", "${lt}", buf, true);
			StringUtils.replaceString(">", "${gt}", buf, true);
			box.addContent(buf.toString());
			((AbstractWidget)renderable).setProperty("tabContent", null);
		}
		return box.getRootElement();
	}

	/**
	 * Height "300" with control 42 yields new Widget.FastView('box1', {height:300,idTela:42});
	 * A height in px or percent is quoted.
	 */
	private void addFastView(UtilRender utilRender, String id, String height) {
		StringBuffer buf = new StringBuffer("new Widget.FastView('").append(id).append("', {");
		if (height != null) {
			if (height.indexOf("%") > 0 || height.indexOf("px") > 0) {
				buf.append("height:'").append(height).append("',");
			} else {
				buf.append("height:").append(height).append(',');
			}
		}
		// The control number always closes the options, after the height when one is given.
		buf.append("idTela:").append(utilRender.getNuControle()).append("});");
		utilRender.addOnLoadAttribute(buf.toString());
	}

}
