/*
 * Modal dialog that tells the user a printer was not found and lets them pick a substitute from
 * the names passed in. The constructor builds and packs the components. The caller then shows it
 * with setVisible(true), which blocks until OK or Cancel hides it, and reads
 * getImpressoraSelecionada and isLembrarConfiguracao afterwards. OK stores the combo selection and
 * the checkbox state, Cancel clears both, and closing the window only hides it, leaving the fields
 * unchanged.
 */
package br.com.meldaria.mge.core.applet.impressao;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public class SelecaoImpressoraDialog extends JDialog {

    /**
     * Null after Cancel, or if the window is closed before any button is pressed. Also null when
     * OK is pressed on an empty list, since the combo then has no selected item.
     */
    private String impressoraSelecionada;
    /**
     * True only when OK was pressed with the save checkbox ticked.
     */
    private boolean lembrarConfiguracao;
    
    /**
     * The true argument makes the dialog modal, which is what lets callers read the result as soon
     * as setVisible returns.
     */
    public SelecaoImpressoraDialog( JFrame frame, String impressoraAtual, Collection<String> impressorasDisponiveis ) {
        super( frame, "Seleção de Impressora", true );
        initComponents( impressoraAtual, impressorasDisponiveis );
    }

    /**
     * Monta os componentes do dialogo com a impressora nao encontrada e as
     * impressoras disponiveis.
     */
    private void initComponents( String impressoraAtual, Collection<String> impressorasDisponiveis ) {

        cancelButton = new JButton();
        info1Label = new JLabel();
        impressoraLabel = new JLabel();
        info2Label = new JLabel();
        salvarCheck = new JCheckBox();
        okButton = new JButton();

        // The combo box is created by its field initializer, which runs before this method. Names
        // appear in the collection's iteration order, so an unordered set gives no fixed order.
        impressorasComboBox.setModel( new DefaultComboBoxModel( impressorasDisponiveis.toArray() ) );

        cancelButton.setText( "Cancelar Impressão" );
        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                cancelButtonActionPerformed( evt );
            }
        } );

        info1Label.setText( "Impressora não encontrada:" );

        // Shows the name that could not be found, as passed to the constructor.
        impressoraLabel.setText( impressoraAtual );

        info2Label.setText( "Selecione uma impressora substituta:" );

        salvarCheck.setText( "Salvar seleção?" );
        salvarCheck.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        salvarCheck.setMargin( new Insets( 0, 0, 0, 0 ) );

        okButton.setText( "OK" );
        okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                okButtonActionPerformed( evt );
            }
        } );

        GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        // All rows share one column with a preferred width of 338 that stretches with the dialog;
        // OK is fixed at 73 wide and sits beside Cancel at the trailing edge.
        layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
                layout.createSequentialGroup().addContainerGap().addGroup(
                        layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent( info2Label,
                                GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE ).addComponent( impressoraLabel,
                                        GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE ).addComponent( info1Label,
                                        GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE ).addComponent(
                                        impressorasComboBox, 0, 338, Short.MAX_VALUE ).addComponent( salvarCheck ).addGroup(
                                        GroupLayout.Alignment.TRAILING,
                                        layout.createSequentialGroup().addComponent( okButton,
                                                GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE ).addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED ).addComponent( cancelButton ) ) ).addContainerGap() ) );
        // Rows stack as message, missing name, prompt, combo, checkbox, buttons; the stretchable
        // gap above the buttons keeps them at the bottom when the dialog grows taller.
        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent( info1Label ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED ).addComponent( impressoraLabel ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED ).addComponent( info2Label ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED ).addComponent( impressorasComboBox,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED ).addComponent( salvarCheck ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addGroup(
                        layout.createParallelGroup( GroupLayout.Alignment.BASELINE ).addComponent( cancelButton ).addComponent(
                                okButton ) ).addContainerGap() ) );

        // Hiding instead of disposing means the getters can still be read, and the dialog shown
        // again, after the window's close box is used.
        setDefaultCloseOperation( javax.swing.WindowConstants.HIDE_ON_CLOSE );
        pack();
    }

    private void cancelButtonActionPerformed( ActionEvent evt ) {
        impressoraSelecionada = null;
        lembrarConfiguracao = false;
        
        setVisible( false );
    }

    private void okButtonActionPerformed( ActionEvent evt ) {
        // The cast relies on the model holding the String names passed to the constructor.
        impressoraSelecionada = (String) impressorasComboBox.getSelectedItem();
        lembrarConfiguracao = salvarCheck.isSelected();
        
        setVisible( false );
    }

    public String getImpressoraSelecionada() {
        return impressoraSelecionada;
    }

    public boolean isLembrarConfiguracao() {
        return lembrarConfiguracao;
    }
    
    private JButton cancelButton;
    private JLabel impressoraLabel;
    private JComboBox impressorasComboBox = new JComboBox();
    private JLabel info1Label;
    private JLabel info2Label;
    private JButton okButton;
    private JCheckBox salvarCheck;
}
