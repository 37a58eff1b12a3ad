/*
 * Assembles a modem settings view with a root panel, a combo, two spin edits, a text edit and two
 * buttons. Each child is added under a public constant key with the flag true, and the component
 * type is "configModem".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ConfigModemWidget extends AbstractWidget
{
	
	/**
	 * Public key constants let other classes use the same child keys without repeating the string
	 * literals.
	 */
	public static final String MAIN_PAINEL = "main_panel_modem";
	public static final String PORTA_COM= "portaCOM_modem";
	public static final String BAUD_RATE= "baudRate_modem";
	public static final String PIN= "pin_modem";
	public static final String BTN_CONFIRMAR= "btn_confirmar_config_modem";
	public static final String CEL = "cel_modem";
	public static final String BTN_TEST = "btn_test_modem";
	
	public ConfigModemWidget()
	{
		
		//// Cria o pan_raiz.
		PanelWidget pan_raiz = new PanelWidget();		
		
		//// Adiciona o pan_raiz ao MAIN_PAINEL.
		addComposite( MAIN_PAINEL, pan_raiz, true );
		
		// The port is chosen through a ComboEditWidget, which sets its own data type code "S".
		ComboEditWidget portaCom = new ComboEditWidget();
		
		addComposite( PORTA_COM, portaCom, true );
		
		// Baud rate and PIN both use SpinEditWidget, added under separate keys.
		SpinEditWidget baudRate = new SpinEditWidget();
		
		addComposite( BAUD_RATE, baudRate, true );
		
		SpinEditWidget pin = new SpinEditWidget();
		
		addComposite( PIN, pin, true );
		
		
		ButtonWidget btn_confirmar_config = new ButtonWidget();
		
		//// Adiciona o btn_confirmar_config ao BTN_CONFIRMAR.
		addComposite( BTN_CONFIRMAR, btn_confirmar_config, true );
		
		// The CEL key gets a plain TextEditWidget.
		TextEditWidget cel = new TextEditWidget();
		
		addComposite( CEL, cel, true );
		
		ButtonWidget btn_Test = new ButtonWidget();
		
		//// Adiciona o btn_Test ao BTN_TEST.
		addComposite( BTN_TEST, btn_Test, true );
		
		
	}

	@Override
	public String getComponentType()
	{
		return "configModem";
	}
	
	

}
