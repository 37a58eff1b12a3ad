/*
 * Tag for a grid configuration screen rendered through ConfigGridScreenWidget, with Portuguese
 * defaults for its three button labels. The attribute labelBtnApply reads and writes the field
 * holding "Salvar e Aplicar". The attribute labelBtnSaveAndApply reads and writes the field
 * holding "Salvar". The name accessors use a field inherited from AbstractTag.
 */
package br.com.meldaria.dwf.view.tags;

import br.com.meldaria.dwf.view.AbstractTag;
import br.com.meldaria.dwf.view.AbstractWidget;
import br.com.meldaria.dwf.view.widget.ConfigGridScreenWidget;

public class ConfigGridScreenTag extends AbstractTag {

		private String labelBtnCancel = "Cancelar";
		
		private String labelBtnSave = "Salvar";
		
		private String labelBtnSaveAndApply = "Salvar e Aplicar";
		
		/**
		 * Writes labelBtnSaveAndApply, the field that starts as "Salvar e Aplicar".
		 */
		public void setLabelBtnApply( String labelBtnApply ) {
			this.labelBtnSaveAndApply = labelBtnApply;
		}
		
		
		public String getLabelBtnApply() {
			return this.labelBtnSaveAndApply;
		}
		
		
		public void setLabelBtnCancel( String labelBtnCancel ) {
			this.labelBtnCancel = labelBtnCancel;
		}
		
		
		public String getLabelBtnCancel() {
			return this.labelBtnCancel;
		}
		
		
		/**
		 * Writes labelBtnSave, the field that starts as "Salvar".
		 */
		public void setLabelBtnSaveAndApply( String labelBtnSaveAndApply ) {
			this.labelBtnSave = labelBtnSaveAndApply;
		}
		
		
		public String getLabelBtnSaveAndApply() {
			return this.labelBtnSave;
		}
		
		
		public void setName(String name) {
			this.name = name;
		}
		
		
		public String getName() {
			return this.name;
		}

	
		protected AbstractWidget getDefaultWidGet() {
			return new ConfigGridScreenWidget();
		}

	}
