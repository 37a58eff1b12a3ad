/*
 * A JasperReports viewer window whose button row can be edited. removeButton drops a component by
 * index, and addSendEmail inserts an email button that opens a SendEmailForm. Both treat the first
 * child of the inherited viewer as a JPanel holding the buttons.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.mge.core.applet.visualizadorpdf.icons.IconLookup;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public class SanJasperViewer extends JasperViewer {
    public SanJasperViewer(JasperPrint jasperPrint, boolean isXMLFile) throws JRException {
        super(jasperPrint, isXMLFile);
    }

    public void removeButton(int index) {
        // Any failure, such as a bad index or a first child that is not a JPanel, is rethrown as
        // the exception SKError.registry returns around an IllegalStateException.
        try {
            ((JPanel) this.viewer.getComponent(0)).remove(index);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00082", new IllegalStateException(e));
        }
    }

    /**
     * The button goes to position 2 of the button panel and shifts later components one place
     * right, so removeButton indices differ after this call.
     */
    public void addSendEmail(final SanPDFViewer.EmailSender sender, final String emailUsuLog, final String assunto, final String mensagem, final String url, final String sessionId) {
        // Fixed 23 by 23 size with 2-pixel margins, set as minimum, preferred and maximum.
        JButton button = new JButton();
        button.setIcon(IconLookup.getSmallIcon("misc/emailIcon.png"));
        button.setToolTipText("Enviar Email");
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setMaximumSize(new Dimension(23, 23));
        button.setMinimumSize(new Dimension(23, 23));
        button.setPreferredSize(new Dimension(23, 23));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Each click builds a new form from the values captured when the button was added.
                SendEmailForm form = new SendEmailForm(emailUsuLog, assunto, mensagem, url, sessionId);
                form.setEmailSender(sender);
                form.setVisible(true);
                form.setLocationRelativeTo(null);
            }
        });
        ((JPanel) this.viewer.getComponent(0)).add(button, 2);
    }
}
