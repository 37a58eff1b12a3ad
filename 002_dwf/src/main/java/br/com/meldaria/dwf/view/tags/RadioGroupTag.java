package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.RadioGroupWidget;

/**
 * Tag para criar um grupo de botão de escolha.
 */
public class RadioGroupTag extends AbstractTag {

	/**
	 * @see br.com.meldaria.dwf.view.AbstractTag#getDefaultWidGet()
	 */
	@Override
	protected AbstractWidget getDefaultWidGet() {
		// A new RadioGroupWidget is built per call, so groups share no widget state.
		return new RadioGroupWidget();
	}

}
