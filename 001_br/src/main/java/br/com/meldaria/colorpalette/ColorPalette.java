/*
 * Loads colour swatches of four strings each (main, light, dark, text) from a palette element and
 * hands them out in a cycle. The default constructor reads resources/DefaultPalette.xml relative
 * to this class. getNextSwatche and getNextColor share one iterator, so mixing calls shifts both
 * sequences.
 */
package br.com.meldaria.colorpalette;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ColorPalette
{
	private Collection<String[]> colors;
	private Iterator<String[]> colorIterator;
	private int toneIndex = 0;
	
	public ColorPalette() throws Exception
	{
		SAXBuilder builder = new SAXBuilder();

		
		Document palettDoc = builder.build( this.getClass().getResourceAsStream("resources/DefaultPalette.xml") );
		loadPalett(palettDoc.getRootElement() );
	}
	
	public ColorPalette(Element paletteElem) throws  Exception
	{
		loadPalett(paletteElem);
	}
	
	private void loadPalett(Element paletteElem) throws  Exception
	{
		colors = new ArrayList<String[]>();
		
		// Only direct "color" children are read, in document order.
		List<Element> colorList = paletteElem.getChildren("color");
		for(Element colorElem: colorList)
		{
			String mainColor =  XMLUtils.getRequiredAttributeAsString(colorElem, "mainColor");
			String lightColor =  XMLUtils.getRequiredAttributeAsString(colorElem, "lightColor");
			String darkColor =  XMLUtils.getRequiredAttributeAsString(colorElem, "darkColor");
			String textColor =  XMLUtils.getRequiredAttributeAsString(colorElem, "textColor");
			
			addColor(mainColor, lightColor, darkColor, textColor);
		}
	}
	
	private void addColor(String main, String light, String dark, String text)
	{
		colors.add(new String[]{main, light, dark, text});
	}
	
	/**
	 * Retorna o próximo conjunto de cores da paleta
	 * @return
	 */
	public String [] getNextSwatche()
	{
		if(colorIterator == null || !colorIterator.hasNext())
			colorIterator = colors.iterator();
		// An empty palette makes next() throw NoSuchElementException.
		return colorIterator.next();
	}
	
	public String getNextColor()
	{
		// The tone advances only when the iterator is exhausted. With swatches A, B and C, calls
		// give A[0], B[0], C[0], then A[1], B[1], C[1], then A[2], B[2], C[2], then tone 0 again.
		// The text colour at index 3 is never returned.
		if(colorIterator != null && !colorIterator.hasNext())
		{
			if(toneIndex < 2)
			{
				toneIndex++;
			}
			else
			{
				toneIndex = 0;
			}
		}
		return getNextSwatche()[toneIndex];
	}

}
