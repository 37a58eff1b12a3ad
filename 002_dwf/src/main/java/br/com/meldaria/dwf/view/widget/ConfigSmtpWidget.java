/*
 * Assembles an SMTP settings view with four panels, six text edits, one combo and two buttons.
 * Each child is added under a public constant key with the flag true, and the component type is
 * "configSmtp".
 */
package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

public class ConfigSmtpWidget extends AbstractWidget
{
	/**
	 * Panel keys come first, then the field keys (CP_*), then the button keys (BTN_*).
	 */
	public static final String PANEL_ROOT = "panel_root_smtp";
	public static final String PANEL_CP = "panel_cp_smtp";
	public static final String PANEL_BTN = "panel_btn_smtp";
	public static final String PANEL_TEST = "panel_test_smtp";
	public static final String CP_REM = "cp_rem_smtp";
	public static final String CP_SERV = "cp_serv_smtp";
	public static final String CP_PORT = "cp_port_smtp";
	public static final String CP_TYPE = "cp_type_smtp";
	public static final String CP_USR = "cp_usr_smtp";
	public static final String CP_PW = "cp_pw_smtp";
	public static final String CP_TO = "cp_to_smtp";
	public static final String BTN_SAVE = "btn_save_smtp";
	public static final String BTN_TEST = "btn_test_smtp";

	
	public ConfigSmtpWidget()
	{
		//// Cria o root
		PanelWidget panel_root = new PanelWidget();		
		addComposite( PANEL_ROOT, panel_root, true );
		
		//// Cria o panel dos campos
		PanelWidget panel_cp = new PanelWidget();		
		addComposite( PANEL_CP, panel_cp, true );
		
		///// Cria o paine de botoes
		PanelWidget panel_btn = new PanelWidget();		
		addComposite( PANEL_BTN, panel_btn, true );
		
		// Pane para teste da configuracao
		PanelWidget panel_teste = new PanelWidget();
		addComposite(PANEL_TEST, panel_teste, true);
		
		TextEditWidget txt_rem = new TextEditWidget();	
		addComposite( CP_REM, txt_rem, true );		
		
		TextEditWidget txt_serv = new TextEditWidget();
		addComposite( CP_SERV, txt_serv, true );
		
		TextEditWidget txt_port = new TextEditWidget();
		addComposite( CP_PORT, txt_port, true );
		
		// CP_TYPE is the only field backed by a ComboEditWidget; the other fields are
		// TextEditWidget instances.
		ComboEditWidget cp_type = new ComboEditWidget();
		addComposite( CP_TYPE, cp_type, true );
		
		TextEditWidget txt_usr = new TextEditWidget();	
		addComposite( CP_USR, txt_usr, true );	
		
		TextEditWidget txt_pw = new TextEditWidget();	
		addComposite( CP_PW, txt_pw, true );	
		
		// Email para teste
		TextEditWidget txt_to = new TextEditWidget();	
		addComposite( CP_TO, txt_to, true );	
		
		// Comando para salvar as configuracoes de SMTP
		ButtonWidget btn_save = new ButtonWidget();	
		addComposite( BTN_SAVE, btn_save, true );	
				
		// Comando para testar os parametros SMTP
		ButtonWidget btn_test = new ButtonWidget();	
		addComposite( BTN_TEST, btn_test, true );
				
	}

	@Override
	public String getComponentType()
	{
		return "configSmtp";
	}
}
