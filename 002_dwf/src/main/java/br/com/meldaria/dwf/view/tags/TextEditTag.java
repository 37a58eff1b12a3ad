/*
 * Holds a text edit field's attributes as plain properties and supplies a TextEditWidget as its
 * default widget. The accessors only store and return values, and rendering is left to the widget.
 * The Boolean and Integer properties stay null until the page sets them, except size and
 * selonfocus, so code reading them must handle null.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.TextEditWidget;

public class TextEditTag extends AbstractTag
{
	private Boolean required;
	private Boolean showMax;
	private Boolean selonfocus;
	private Integer labelSpacing;
	private Integer labelWidth;
	/**
	 * Default size is 55 when the page sets none.
	 */
	private Integer size = new Integer(55);

	private String cols;
	private String dimensions;
	private String hint;
	private String inLineStyle;
	private String labelAlign;
	private String labelPosition;
	private String mask;
	private String onChange;
	private String passWd;
	private String rows;
	private String showCancel;
	private String styleClass;
	private String type;
	private String value;

	/**
	 * Selection on focus is on and the input type is "text" unless the page overrides them.
	 */
	public TextEditTag() 
	{
		this.selonfocus = true;
		this.type = "text";
	}
	
	public void setCols(String cols) 
	{
		this.cols = cols;
	}

	public String getCols() 
	{
		return cols;
	}

	public void setDimensions(String dimensions) 
	{
		this.dimensions = dimensions;
	}

	public String getDimensions() 
	{
		return dimensions;
	}

	public void setHint(String hint) 
	{
		this.hint = hint;
	}

	public String getHint() 
	{
		return hint;
	}

	public void setInLineStyle(String inLineStyle) 
	{
		this.inLineStyle = inLineStyle;
	}

	public String getInLineStyle() 
	{
		return inLineStyle;
	}

	public void setLabelAlign(String labelAlign) 
	{
		this.labelAlign = labelAlign;
	}

	public String getLabelAlign() 
	{
		return labelAlign;
	}

	public void setLabelPosition(String labelPosition) 
	{
		this.labelPosition = labelPosition;
	}

	public String getLabelPosition() 
	{
		return labelPosition;
	}

	public void setLabelSpacing(Integer labelSpacing) 
	{
		this.labelSpacing = labelSpacing;
	}

	public Integer getLabelSpacing() 
	{
		return labelSpacing;
	}

	public void setLabelWidth(Integer labelWidth) 
	{
		this.labelWidth = labelWidth;
	}

	public Integer getLabelWidth() 
	{
		return labelWidth;
	}

	public void setMask(String mask) 
	{
		this.mask = mask;
	}

	public String getMask() 
	{
		return mask;
	}

	public void setOnChange(String onChange) 
	{
		this.onChange = onChange;
	}

	public String getOnChange() 
	{
		return onChange;
	}

	public void setPassWd(String passWd) 
	{
		this.passWd = passWd;
	}

	public String getPassWd() 
	{
		return passWd;
	}

	public void setRequired(Boolean required) 
	{
		this.required = required;
	}

	public Boolean getRequired() 
	{
		return required;
	}

	public void setRows(String rows) 
	{
		this.rows = rows;
	}

	public String getRows() 
	{
		return rows;
	}

	public void setShowCancel(String showCancel) 
	{
		this.showCancel = showCancel;
	}

	public String getShowCancel() 
	{
		return showCancel;
	}

	public void setShowMax(Boolean showMax) 
	{
		this.showMax = showMax;
	}

	public Boolean getShowMax() 
	{
		return showMax;
	}

	public void setSize(Integer size) 
	{
		this.size = size;
	}

	public Integer getSize() 
	{
		return size;
	}

	public void setStyleClass(String styleClass) 
	{
		this.styleClass = styleClass;
	}

	public String getStyleClass() 
	{
		return styleClass;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public String getType() 
	{
		return type;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue() 
	{
		return value;
	}

	/**
	 * The accessors use the name SelOnFocus while the field is lowercase selonfocus; the page
	 * attribute follows the accessor name.
	 */
	public Boolean getSelOnFocus() 
	{
		return selonfocus;
	}

	public void setSelOnFocus(Boolean selOnFocus)
	{
		this.selonfocus = selOnFocus;
	}
	
    /**
     * Returns a new TextEditWidget on each call.
     */
    protected AbstractWidget getDefaultWidGet() {
        return new TextEditWidget();
    }


}
