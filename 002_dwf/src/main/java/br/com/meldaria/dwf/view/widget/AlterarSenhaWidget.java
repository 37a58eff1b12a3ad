package br.com.meldaria.dwf.view.widget;

import br.com.meldaria.dwf.view.AbstractWidget;

/**
 * Form whose parts are all registered in the constructor under the public key constants below.
 * Each call uses the three-argument addComposite with true.
 */
public class AlterarSenhaWidget extends AbstractWidget
{
	
	/**
	 * Each value is a registration key. Changing one changes the key the child is stored under, so
	 * lookups by the old string stop matching.
	 */
	public static final String MAIN_PAINEL = "main_panel_apto";
	public static final String SENHA_ANTIGA = "senha_antiga";
	public static final String NOVA_SENHA = "nova_senha";
	public static final String REPETE_SENHA = "repete_senha";
	public static final String PAN_CAMPOS = "pam_campos_alaterarsenha";
	public static final String PAN_CAMPOS_BOTOES = "pam_campos_botoes";
	public static final String BTN_ALTERARSENHA = "btn_alterar_alterarsenha";
	public static final String BTN_CANCELAR = "btn_cancelar_alterarsenha";
	
	public AlterarSenhaWidget()
	{
		
		PanelWidget pan_raiz = new PanelWidget();		
		
		//// Adiciona o pan_raiz ao MAIN_PAINEL.
		addComposite( MAIN_PAINEL, pan_raiz, true );
		
		TextEditWidget txt_senhaAntiga = new TextEditWidget();	
		//// Adiciona o txt_senhaAntiga ao SENHA_ANTIGA.
				addComposite( SENHA_ANTIGA, txt_senhaAntiga, true );				
				
		TextEditWidget txt_novaSenha = new TextEditWidget();	
		//// Adiciona o Text novaSenha ao NOVA_SENHA.
		addComposite( NOVA_SENHA, txt_novaSenha, true );	
		
		TextEditWidget txt_repeteSenha = new TextEditWidget();	
		//// Adiciona o txt_repeteSenha ao REPETE_SENHA.
		addComposite( REPETE_SENHA, txt_repeteSenha, true );				
		
		PanelWidget pan_campos = new PanelWidget();	
		//// Adiciona o pan_campos ao PAN_CAMPOS.
		addComposite( PAN_CAMPOS, pan_campos, true );				
	
		PanelWidget pan_botoes = new PanelWidget();	
		//// Adiciona o pan_botoes ao PAN_CAMPOS_BOTOES.
		addComposite( PAN_CAMPOS_BOTOES, pan_botoes, true );	
		
		ButtonWidget btn_alterarSenha = new ButtonWidget();	
		//// Adiciona o btn_alterarSenha ao BTN_ALTERARSENHA.
		addComposite( BTN_ALTERARSENHA, btn_alterarSenha, true );	
		
		ButtonWidget btn_cancelar = new ButtonWidget();	
		//// Adiciona o btn_cancelar ao BTN_CANCELAR.
		addComposite( BTN_CANCELAR, btn_cancelar, true );	
		
		
	}

	@Override
	public String getComponentType()
	{
		// Type string reported for this composite; it differs from the class name.
		return "alterarSenha";
	}
	
	

}
