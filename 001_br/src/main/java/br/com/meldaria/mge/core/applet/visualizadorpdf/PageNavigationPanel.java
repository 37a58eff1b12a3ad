/*
 * A navigation row that drives a PageController. It has first, previous, next and last buttons, a
 * field for typing a page number, and a "de N" label with the total. Button clicks and Enter in
 * the field call the controller. The controller's notifications come back through
 * currentPageChanged and rewrite the field, so after each notification the field shows the page
 * the controller settled on. The constructor is private, and buildInstance registers the panel as
 * an observer.
 */
package br.com.meldaria.mge.core.applet.visualizadorpdf;

import br.com.meldaria.mge.core.applet.visualizadorpdf.font.Fonts;
import br.com.meldaria.mge.core.applet.visualizadorpdf.icons.IconLookup;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PageNavigationPanel extends JPanel implements PageController.PageControllerObserver {
    private static final long serialVersionUID = 3503753100592579102L;
    private JFormattedTextField pageNumberText;

    /**
     * The only way to create the panel, so every instance is registered for page changes.
     */
    public static PageNavigationPanel buildInstance(PageController pageController) {
        PageNavigationPanel navigationPanel = new PageNavigationPanel(pageController);
        pageController.addObserver(navigationPanel);
        return navigationPanel;
    }

    private PageNavigationPanel(final PageController pageController) {
        JButton first = new JButton();
        first.setIcon(IconLookup.getSmallIcon("navigation/first.png"));
        first.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pageController.first();
            }
        });
        JButton previous = new JButton();
        previous.setIcon(IconLookup.getSmallIcon("navigation/previous.png"));
        previous.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pageController.previous();
            }
        });
        JButton next = new JButton();
        next.setIcon(IconLookup.getSmallIcon("navigation/next.png"));
        next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pageController.next();
            }
        });
        JButton last = new JButton();
        last.setIcon(IconLookup.getSmallIcon("navigation/last.png"));
        last.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pageController.last();
            }
        });
        // Integer parsing for the typed page number. The focus-loss rule below keeps the field's
        // value a number or null.
        Format intFormat = NumberFormat.getIntegerInstance();
        this.pageNumberText = new JFormattedTextField(intFormat);
        this.pageNumberText.setColumns(3);
        // Leaving the field commits a valid number or restores the last valid one.
        this.pageNumberText.setHorizontalAlignment(SwingConstants.CENTER);
        this.pageNumberText.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        // Shows 0 when the controller has not moved to a page yet.
        this.pageNumberText.setValue(Integer.valueOf(pageController.getCurrentPageNumber()));
        this.pageNumberText.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs on Enter. Any numeric type is accepted through Number and reduced with
                // intValue, and null means no value is committed. An out-of-range number different
                // from the current page is not applied: the controller re-sends the current page,
                // and currentPageChanged puts that number back.
                Number pageNumber = (Number) PageNavigationPanel.this.pageNumberText.getValue();
                if (pageNumber != null) {
                    pageController.goPage(pageNumber.intValue());
                }
            }
        });
        Fonts.setFontSize(this.pageNumberText, 14);
        JLabel separatorLabel = new JLabel(" de ");
        Fonts.setFontSize(separatorLabel, 14);
        // The total is read once at construction and the label is not refreshed afterwards.
        String totalPagesStr = String.valueOf(pageController.getTotalPages());
        JLabel totalPagesLabel = new JLabel(totalPagesStr);
        Fonts.setFontSize(totalPagesLabel, 14);
        // Components are laid out left to right in the order they are added.
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(first);
        add(previous);
        add(this.pageNumberText);
        add(separatorLabel);
        add(totalPagesLabel);
        add(next);
        add(last);
    }

    @Override
    public void currentPageChanged(PageController.PageInfo info) {
        this.pageNumberText.setValue(Integer.valueOf(info.getPageNumber()));
    }
}
