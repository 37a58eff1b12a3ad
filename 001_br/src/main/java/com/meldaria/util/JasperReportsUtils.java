/*
 * Compiles JasperReports designs, by default with one JDT compiler shared across calls. For JIVA
 * profiles whose page has room below the bands, it first stamps a small grey text into the
 * background band. That step changes the design passed in, not a copy: it may grow or create the
 * page footer and undoes the growth if JRVerifier reports any issue. getHeightValidBands walks
 * every band, found by reflection plus the group sections, and maps a subreport key or band type
 * name to its height.
 */
package com.meldaria.util;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

public class JasperReportsUtils {

  public static class JasperReportProfile {
    public static enum Environment {
      JIVA,
      MELDARIA;
    }

    public Environment environment;
    public int totalHeightBands = 0;
  }

  /**
   * Built once at class initialisation and used by every compileReport call that gets no compiler
   * of its own.
   */
  private static final JRJdtCompiler comp = getJRJdtCompiler();

  /**
   * The same height sizes the watermark text box and sets how much the page footer grows.
   */
  public static final int WATERMARK_HEIGHT = 10;
  private static final int WATERMARK_WIDTH = 200;
  private static final int WATERMARK_FONT_SIZE = 7;
  private static final Color WATERMARK_COLOR = new Color(160, 160, 160);

  public static JRJdtCompiler getJRJdtCompiler() {
    JRJdtCompiler comp = null;
    
    Thread currentThread = Thread.currentThread();
    ClassLoader currentClassLoader = currentThread.getContextClassLoader();
    // The context class loader is swapped only while the compiler is constructed, and it is
    // restored in finally even if construction throws.
    try {
      // Cria o compilador usando o classLoader da propria classe JRJdtCompiler como classLoader de contexto
      currentThread.setContextClassLoader( JRJdtCompiler.class.getClassLoader() );
      comp = new JRJdtCompiler(DefaultJasperReportsContext.getInstance());
    } finally {
      currentThread.setContextClassLoader( currentClassLoader );
    }
    
    return comp;
  }

  public static JasperReport compileReport(JasperDesign design) throws JRException {
    return compileReport(design, null);
  }

  public static JasperReport compileReport(JasperDesign design, JasperReportProfile reportProfile) throws JRException {
    return compileReport(design, reportProfile, null);
  }

  public static JasperReport compileReport(JasperDesign design, JasperReportProfile reportProfile, JRCompiler comp) throws JRException {
    System.out.println("compilando relatÃ³rio: " + design.getName() + "...");
    int designHeight = design.getPageHeight();

    if (reportProfile != null) {
      // Example: pageHeight 842, bands 700 and margins of 20 each give 700 + 20 + 20 + 10 = 750.
      // Since 842 > 750 and 842 > 550, a paginated JIVA report gets the watermark, while a
      // 500-high page never does.
      int totalHeight = reportProfile.totalHeightBands + design.getBottomMargin() + design.getTopMargin() + WATERMARK_HEIGHT;
      if (designHeight > totalHeight && designHeight > 550 && reportProfile.environment == JasperReportProfile.Environment.JIVA && design.isIgnorePagination() != true) {
        design = addWatermark(design, reportProfile);
      }
    }

    JasperReport jasperReport;
    if (comp == null) {
      jasperReport = getComp().compileReport(design);
    } else {
      jasperReport = comp.compileReport(design);
    }
    System.out.println("OK");
    return jasperReport;
  }

  public static Map<String, Integer> getHeightValidBands(JasperDesign design) {

    List<JRDesignBand> bands = getAllBands(design);
    Map<String, Integer> validBands = new HashMap<String, Integer>();

    // The background band is skipped. A band holding a subreport is keyed by that subreport's key
    // and any other by its band type name; a later band with the same key overwrites the earlier
    // height.
    for (JRDesignBand band : bands) {
      if (!band.getOrigin().getBandTypeValue().equals(BandTypeEnum.BACKGROUND)) {
        String childKey = getDesignSubReportKey(band);
        // null quando não for banda de subrelatório
        if (childKey == null) {
          childKey = band.getOrigin().getBandTypeValue().getName();
        }
        validBands.put(childKey, band.getHeight());
      }
    }

    return validBands;
  }

  public static class Band {
    public int heigth;
    public String child;

    public Band(int heigth, String child) {
      this.heigth = heigth;
      this.child = child;
    }
  }

  // retorna todas as bandas do relatorio (detail, groups, background, columnheaders, etc...)
  @SuppressWarnings("unchecked")
  private static List<JRDesignBand> getAllBands(JasperDesign design) {

    List<JRDesignBand> bands = new ArrayList<JRDesignBand>();

    // Calls each public method whose declared return type is exactly JRBand, with no arguments.
    // Methods that need arguments throw IllegalArgumentException, which is printed and skipped,
    // and null results are dropped.
    for (Method method : design.getClass().getMethods()) {
      if (method.getReturnType().equals(JRBand.class)) {
        JRDesignBand band = null;
        try {
          band = (JRDesignBand) method.invoke(design);
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
        if (band != null) {
          bands.add(band);
        }
      }
    }

    // Trata grupos
    for (JRGroup group : (List<JRGroup>) design.getGroupsList()) {
      // Group bands are only reachable through getGroupsList, so each group's footer bands and
      // then its header bands are appended here.
      for (JRBand band : group.getGroupFooterSection().getBands()) {
        bands.add((JRDesignBand) band);
      }
      for (JRBand band : group.getGroupHeaderSection().getBands()) {
        bands.add((JRDesignBand) band);
      }
    }

    return bands;
  }
  
  /**
   * Returns the key of the first subreport among the band's direct children, or null when there is
   * none. A subreport without a key also yields null, and the caller then falls back to the band
   * type name.
   */
  private static String getDesignSubReportKey(JRDesignBand band) {
    for (Object o : band.getChildren()) {
      if (o instanceof JRDesignSubreport) {
        JRDesignSubreport designSubreport = (JRDesignSubreport) o;
        return designSubreport.getKey();
      }
    }

    return null;
  }

  private static JRJdtCompiler getComp() {
    return comp;
  }

  private static JasperDesign addWatermark(JasperDesign design, JasperReportProfile reportProfile) {
    // A parameter named no_watermark, in any letter case, turns the whole step off and leaves the
    // design unchanged.
    Iterator iterator = design.getParametersMap().keySet().iterator();
    while (iterator.hasNext()) {
      Object o = iterator.next();
      String key = (String) o;
      if (key.equalsIgnoreCase("no_watermark")) {
        return design;
      }
    }

    String waterMarkLabel;
    boolean addFooter;
    if (reportProfile.environment == JasperReportProfile.Environment.JIVA) {
      // The footer is grown only for JIVA reports without groups; in every other case just the
      // background text is added.
      addFooter = design.getGroupsList().size() == 0;
      waterMarkLabel = "gerado por relatorios.example";
    } else {
      addFooter = false;
      waterMarkLabel = "gerado por erp.example";
    }

    JRDesignBand footerBand = (JRDesignBand) design.getPageFooter();
    JRDesignBand lastFooterBand = (JRDesignBand) design.getLastPageFooter();
    if (addFooter) {
      int lastFooterBandHeight = 0;
      int footerBandHeight = 0;

      boolean hasBandFooter = footerBand != null;
      boolean hasLastFooterBand = lastFooterBand != null;

      // An existing footer grows by the watermark height, for example from 30 to 40; without one,
      // a 10-high footer is created.
      if (hasBandFooter) {
        footerBandHeight = footerBand.getHeight() + WATERMARK_HEIGHT;
        footerBand.setHeight(footerBandHeight);
      } else {
        footerBand = new JRDesignBand();
        footerBand.setHeight(WATERMARK_HEIGHT);
        design.setPageFooter(footerBand);
      }

      if (hasLastFooterBand) {
        lastFooterBandHeight = lastFooterBand.getHeight() + WATERMARK_HEIGHT;
        lastFooterBand.setHeight(lastFooterBandHeight);
      }

      // Desfaz o aumento dos rodapés se o design ficar inválido
      if (JRVerifier.verifyDesign(design).size() > 0) {
        // Reached when verifyDesign lists any problem: footer heights go back, for example from 40
        // to 30, and a footer created above is removed.
        if (hasBandFooter) {
          footerBand.setHeight(footerBandHeight - WATERMARK_HEIGHT);
        } else {
          design.setPageFooter(null);
        }

        if (hasLastFooterBand) {
          lastFooterBand.setHeight(lastFooterBandHeight - WATERMARK_HEIGHT);
        }
      }
    }

    JRDesignBand backgroundBand = (JRDesignBand) design.getBackground();

    if (backgroundBand == null) {
      backgroundBand = new JRDesignBand();
    }

    // The background spans the page between the top and bottom margins, for example 842 - 20 - 20
    // = 802, and this overwrites the height of an existing background band.
    backgroundBand.setHeight(design.getPageHeight() - design.getBottomMargin() - design.getTopMargin());

    // Anexa o texto da marca d'água.
    JRDesignStaticText textElement = new JRDesignStaticText();

    backgroundBand.addElement(textElement);
    textElement.setForecolor(WATERMARK_COLOR);
    textElement.setHeight(WATERMARK_HEIGHT);
    textElement.setWidth(WATERMARK_WIDTH);
    textElement.setFontSize((float) WATERMARK_FONT_SIZE);
    textElement.setText(waterMarkLabel);
    // Aligns the 200-wide box to the right margin: a 595 page with margins of 20 and 20 gives x =
    // 355, and y = 802 - 10 = 792 puts it at the bottom of the background.
    textElement.setX(design.getPageWidth() - design.getLeftMargin() - design.getRightMargin() - WATERMARK_WIDTH);
    textElement.setY(backgroundBand.getHeight() - WATERMARK_HEIGHT);
    textElement.setVerticalTextAlign(VerticalTextAlignEnum.BOTTOM);
    textElement.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);

    // Needed when the background band was created above; for an existing band it sets the same
    // object back.
    design.setBackground(backgroundBand);

    return design;
  }
}
