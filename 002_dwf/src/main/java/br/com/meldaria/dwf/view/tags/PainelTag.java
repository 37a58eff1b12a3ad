package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.PainelWidget;

/**
 * @see br.com.meldaria.dwf.view.AbstractTag
 */
public class PainelTag extends AbstractTag {

	/**
	 * These fields hold the tag attributes as given on the page and stay null when an attribute is
	 * omitted.
	 */
	private String align;
	
	/**
	 * Wrapper types let an unset border or border width stay null instead of turning into false or
	 * 0.
	 */
	private Boolean border;
    
	private String borderColor;
	
	private Integer borderWidth;
	
	private String height;
	
    private String inLineStyle;
    
    private String layout;
    
	private String styleClass;
    
	private String title;
	
    private String valign;
    
    private String width;
    
	/**
	 * The constructor sets vertical orientation first, so children stack vertically unless the
	 * page sets another orientation. Attribute setters run after construction and can override it.
	 */
	public PainelTag() {
		super();
		setOrientation("V");
	}
    
	/**
	 * @param align The align to set.
	 */
	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * @return Returns the align.
	 */
	public String getAlign() {
		return this.align;
	}

	/**
	 * @param border The border to set.
	 */
	public void setBorder(Boolean border) {
		this.border = border;
	}

	/**
	 * @return Returns the border.
	 */
	public Boolean getBorder() {
		return this.border;
	}

	/**
	 * @param borderColor The borderColor to set.
	 */
	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * @return Returns the borderColor.
	 */
	public String getBorderColor() {
		return this.borderColor;
	}

	/**
	 * @param borderWidth The borderWidth to set.
	 */
	public void setBorderWidth(Integer borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * @return Returns the borderWidth.
	 */
	public Integer getBorderWidth() {
		return this.borderWidth;
	}

	/**
	 * @param height The height to set.
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * @return Returns the height.
	 */
	public String getHeight() {
		return this.height;
	}

	/**
	 * @param inLineStyle The inLineStyle to set.
	 */
	public void setInLineStyle(String inLineStyle) {
		this.inLineStyle = inLineStyle;
	}

	/**
	 * @return Returns the inLineStyle.
	 */
	public String getInLineStyle() {
		return this.inLineStyle;
	}

	/**
	 * @param layout The layout to set.
	 */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/**
	 * @return Returns the layout.
	 */
	public String getLayout() {
		return this.layout;
	}

	/**
	 * @param styleClass The styleClass to set.
	 */
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	/**
	 * @return Returns the styleClass.
	 */
	public String getStyleClass() {
		return this.styleClass;
	}

	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * @param valign The valign to set.
	 */
	public void setValign(String valign) {
		this.valign = valign;
	}

	/**
	 * @return Returns the valign.
	 */
	public String getValign() {
		return this.valign;
	}

	/**
	 * @param width The width to set.
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * @return Returns the width.
	 */
	public String getWidth() {
		return this.width;
	}

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
	 */
	@Override
	protected AbstractWidget getDefaultWidGet() {
		// A new PainelWidget is built per call, so panels share no widget state.
		return new PainelWidget();
	}
}
