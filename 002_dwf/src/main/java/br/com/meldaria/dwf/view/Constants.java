/*
 * Shared constants of the view layer: attribute keys prefixed with the package name, fixed
 * negative screen and element identifiers, session attribute names, relative script and style
 * paths, and regular expressions for event strings.
 */
package br.com.meldaria.dwf.view;

import java.math.BigDecimal;

public interface Constants {
	String PACOTE = "br.com.meldaria.dwf.view";
	/**
	 * Servlet-context attribute keys that AbstractTag.setWidget reads to configure each widget.
	 */
	String RENDER_PROVIDER_CLASS = PACOTE + "." + "widgetRenderProvider";
	String RENDER_GROUP_DEFAULT = PACOTE + "." + "defaultGenderGroup";
	String DS_PAI_CORRENTE = PACOTE + "." + "dsPaiCorrente";
	String CONTROLE_VO_THREAD = PACOTE + "." + "ControleVoThread";
	/**
	 * No "." separator here, so the value is "br.com.meldaria.dwf.viewidSessionOS"; NOME_MODULO is
	 * built the same way.
	 */
	String ID_SESSION_OS = PACOTE + "idSessionOS";
	BigDecimal IDENT_PARAM_TELA = new BigDecimal(-10);
	String ID_FILTER_SCREEN = "-20";
	BigDecimal ID_CONFIG_GRID = new BigDecimal(-30);
	BigDecimal ID_LOGIN = new BigDecimal(-40);
	BigDecimal ID_CONFIG_SCREEN = new BigDecimal(-50);
	BigDecimal ID_DEFAULT_FIELD = new BigDecimal(-60);
	BigDecimal ID_SHOW_FILTER = new BigDecimal(-70);
	BigDecimal ID_WIZARD = new BigDecimal(-550);
	BigDecimal ID_SYSTEM_PARAM = new BigDecimal(-7000);
	String NOME_SESSION_CONF_CAMPOS = "ConfiguracaoCampos";
	String NOME_SESSION_MACROS_DISPONIVEIS = "macrosDisponiveis";
	String MGE_CTX_SCRIPT_UTIL = "../mge/js/util";
	String MGE_CTX_SCRIPT_WIDGET = "../mge/js/widget";
	String MGE_CTX_THEMES = "../mge/themes";
	String MGE_CTX_CSS = "../mge/css";
	String NOME_SESSION_TELA_ATIVA = "telaAtiva";
	String NOME_SESSION_PARAM_BEAN = "parametrosTag";
	String NOME_SESSION_MGE_REPORT = "MGEReport";
	String AVAILABLE_FIELDS_FILTER = "availableFieldsFilter";
	String BEAN_AVAILABLE_FIELDS_FILTER = "beanAvailableFieldsFilter";
	String NOME_MODULO = PACOTE + "nomeModuloPrincipal";
	String ID_TELA_ALTERAR_SENHA = "-7800";
	String NOME_TABLE_MANAGER_STATIC = "mge-core";
	/**
	 * Patterns for event text: a javascript: call of lancarTela with a numeric argument, any
	 * javascript: script, and ${dynaform:...} or ${hierarchyDynaform:...} expressions.
	 */
	String EVENTO_PURAMENTE_DINAMICO = "((javascript:( )*lancarTela\\(){1})((\\d+){1})((\\)(;)*){1})";
	String EVENTO_SCRIPT = "^((\\bjavascript:{1})(( )*{1}))(.+$)";
	String EVENTO_DYNAFORM = "^(\\$\\{)(dynaform:)( *)(.+)(\\})$";
	String EVENTO_DYNAFORM_HIERARQUIA = "^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$";
	String ID_TELA_STATIC_CONFIG_MODEM = "-9456";
	String ID_TELA_STATIC_CONFIG_SMTP = "-8456";
}
