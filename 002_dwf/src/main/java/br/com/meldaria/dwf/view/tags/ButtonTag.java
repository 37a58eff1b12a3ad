/*
 * JSP tag for a button rendered through ButtonWidget. Its HTML attributes and event handler
 * scripts are public fields with matching bean accessors, so a page can set them as tag attributes
 * and other code can also reach them directly. The constructor sets styleClass to "button", and
 * type starts as "button". Every other field stays null until the page sets it, which lets the
 * attribute count as not given.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ButtonWidget;

public class ButtonTag extends AbstractTag {

	/**
	 * Boxed so it can stay null when the page gives no disabled attribute.
	 */
	public Boolean	disabled;

	/**
	 * Boxed like disabled, so null means no tab index was given.
	 */
	public Integer	tabindex;

	public String	inLineStyle;

	public String	onblur;

	public String	onchange;

	public String	ondblclick;

	public String	onfocus;

	public String	onkeydown;

	public String	onkeypress;

	public String	onkeyup;

	public String	onmousedown;

	public String	onmousemove;

	public String	onmouseout;

	public String	onmouseover;

	public String	onmouseup;

	public String	styleClass;

	public String	title;
	
	public String	alt;

	/**
	 * Default button type, replaced only by setType.
	 */
	public String	type	= "button";

	/**
	 * styleClass is preset here, so a page that sets styleClass replaces "button" rather than
	 * adding to it.
	 */
	public ButtonTag() {
		styleClass = "button";
	}

	public void setDisabled( Boolean disabled ) {
		this.disabled = disabled;
	}

	public Boolean getDisabled() {
		return this.disabled;
	}

	public void setInLineStyle( String inLineStyle ) {
		this.inLineStyle = inLineStyle;
	}

	public String getInLineStyle() {
		return this.inLineStyle;
	}

	public void setOnblur( String onblur ) {
		this.onblur = onblur;
	}

	public String getOnblur() {
		return this.onblur;
	}

	public void setOnchange( String onchange ) {
		this.onchange = onchange;
	}

	public String getOnchange() {
		return this.onchange;
	}

	public void setOndblclick( String ondblclick ) {
		this.ondblclick = ondblclick;
	}

	public String getOndblclick() {
		return this.ondblclick;
	}

	public void setOnfocus( String onfocus ) {
		this.onfocus = onfocus;
	}

	public String getOnfocus() {
		return this.onfocus;
	}

	public void setOnkeydown( String onkeydown ) {
		this.onkeydown = onkeydown;
	}

	public String getOnkeydown() {
		return this.onkeydown;
	}

	public void setOnkeypress( String onkeypress ) {
		this.onkeypress = onkeypress;
	}

	public String getOnkeypress() {
		return this.onkeypress;
	}

	public void setOnkeyup( String onkeyup ) {
		this.onkeyup = onkeyup;
	}

	public String getOnkeyup() {
		return this.onkeyup;
	}

	public void setOnmousedown( String onmousedown ) {
		this.onmousedown = onmousedown;
	}

	public String getOnmousedown() {
		return this.onmousedown;
	}

	public void setOnmousemove( String onmousemove ) {
		this.onmousemove = onmousemove;
	}

	public String getOnmousemove() {
		return this.onmousemove;
	}

	public void setOnmouseout( String onmouseout ) {
		this.onmouseout = onmouseout;
	}

	public String getOnmouseout() {
		return this.onmouseout;
	}

	public void setOnmouseover( String onmouseover ) {
		this.onmouseover = onmouseover;
	}

	public String getOnmouseover() {
		return this.onmouseover;
	}

	public void setOnmouseup( String onmouseup ) {
		this.onmouseup = onmouseup;
	}

	public String getOnmouseup() {
		return this.onmouseup;
	}

	public void setStyleClass( String styleClass ) {
		this.styleClass = styleClass;
	}

	public String getStyleClass() {
		return this.styleClass;
	}

	public void setTabindex( Integer tabindex ) {
		this.tabindex = tabindex;
	}

	public Integer getTabindex() {
		return this.tabindex;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Supplies a new ButtonWidget each time it is asked for the default widget.
	 */
	protected AbstractWidget getDefaultWidGet() {
		return new ButtonWidget();
	}

}
