package com.meldaria.util;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Mede a largura de um texto numa fonte, sem precisar de tela (funciona em modo headless).
 */
public class TextMeasurer {

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	public static int getTextLenght(String text, Font font) {
		return (int) Math.ceil(font.getStringBounds(text, FRC).getWidth());
	}
}
