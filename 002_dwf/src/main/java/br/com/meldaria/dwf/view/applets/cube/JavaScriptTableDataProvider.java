/*
 * Loads a pivot-table dataset from the surrounding web page by calling page JavaScript through a
 * JSObject on a background thread. loadData first evaluates a column-metadata function and parses
 * its XML into Coluna entries, drops some column types and appends a synthetic row-count column.
 * It then repeatedly evaluates a next-rows function until that returns blank text, parsing each
 * XML batch into Linha maps and converting each cell by its column's one-letter type code, with
 * repeated long strings replaced by hash keys into a shared cache. The finished arrays go to
 * callBackAplicar and exceptions go to the observer, and the page's informational popup is removed
 * when the thread ends; cancelExecuteQuery interrupts the thread and removes the popup as well.
 */
package br.com.meldaria.dwf.view.applets.cube;

import br.com.meldaria.dwf.view.applets.util.I18nUtils;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JavaScriptTableDataProvider extends TableDataProvider {

    /**
     * Page window on which every JavaScript call of this provider is evaluated.
     */
    private JSObject window;
    /**
     * Used only in the non-HTML5 popup-removal calls, to select the element on the workspace.
     */
    private String resourceID;
    /**
     * Set by loadData; cancelExecuteQuery interrupts it.
     */
    private Thread threadAplicar;
    /**
     * Suffix appended to each page function name, so "7" turns getNextRows into getNextRows7.
     */
    private String uid;
    /**
     * True calls page functions directly on opener; false goes through opener.getAppSWFElement().
     */
    private boolean html5;
    /**
     * When true, each cell string is re-decoded as UTF-8 before conversion.
     */
    private boolean encoded;

    /**
     * Both flags default to "N", which selects the non-HTML5 paths and no re-decoding.
     */
    public JavaScriptTableDataProvider(JSObject window, String resourceID, String uid) {
        this(window, resourceID, uid, "N", "N");
    }

    public JavaScriptTableDataProvider(JSObject window, String resourceID, String uid, String html5, String encoded) {
        super(null);
        this.window = window;
        this.resourceID = resourceID;
        this.uid = uid;
        // Only "S", in any letter case, turns a flag on; null or any other text leaves it off.
        this.html5 = "S".equalsIgnoreCase(html5);
        this.encoded = "S".equalsIgnoreCase(encoded);
    }

    /*Cria o parser sem resolver entidades externas*/
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set separately, so a parser that rejects one still gets the others, and
        // a rejected feature is skipped without error.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
            }
        }
        // A new builder is made for each parse: once for the metadata and once per row batch.
        return factory.newDocumentBuilder();
    }


    /**
     * Returns an empty string at once; columns and rows reach the caller only later through
     * callBackAplicar on the worker thread, and failures through the ERROR_LOAD_DATA observer
     * call.
     */
    public String loadData(final Element ignoreElement) throws Exception {

        // LOAD_INIT is signalled on the caller's thread before the worker starts.
        callObeserverMethod(ObserverCallType.LOAD_INIT);
        this.threadAplicar = new Thread("executeRemoteQuery") {
            public void run() {
                try {


                    Map<String, Object> result = new HashMap<String, Object>();


                    /*Obtem as colunas*/
                    StringBuilder js = new StringBuilder();
                    if (!html5) {
                        // The function name is built from uid, e.g. uid "7" gives
                        // "opener.getAppSWFElement().getMetadadosColumns7();" outside HTML5.
                        js.append("opener.getAppSWFElement().getMetadadosColumns").append(uid).append("();");
                    } else {
                        js.append("opener.getMetadadosColumns").append(uid).append("();");
                    }


                    // Expects XML text whose root has one child element per column; a null or
                    // malformed answer makes parse throw, which lands in the ERROR_LOAD_DATA
                    // catch.
                    String strColumns = (String) window.eval(js.toString());
                    Document domColumns = newDocumentBuilder().parse(new InputSource(new StringReader(strColumns)));
                    Element columnsElement = domColumns.getDocumentElement();

                    List<Coluna> colunas = getColunas(columnsElement);
                    Iterator<Coluna> iter = colunas.listIterator();
                    while (iter.hasNext()) {
                        Coluna c = iter.next();
                        // Columns typed "LP" or "L" are removed before any array is sized, so they
                        // never reach the output; the appended row-count column is type "I" and
                        // stays.
                        if ("LP".equals(c.getType()) || "L".equals(c.getType())) {
                            iter.remove();
                        }
                    }


                    String[] colLabelRet = null;
                    String[] colTypesRet = null;
                    int[] colSizeRet = null;
                    @SuppressWarnings("rawtypes")
                    Collection colValuesRet = null;


                    // Arrays are sized after filtering, so position c in each array and in each
                    // row's values matches colunas.get(c).
                    int colCount = colunas.size();
                    colLabelRet = new String[colCount];
                    colTypesRet = new String[colCount];
                    colSizeRet = new int[colCount];
                    colValuesRet = new ArrayList();
                    // stringCacheByHash maps String.hashCode() to the first string seen with that
                    // hash; cacheByColIndex only records which output columns are type "S" (its
                    // values stay null); both are returned with the result.
                    final Map<Integer, String> stringCacheByHash = new HashMap<Integer, String>();
                    final Map<Integer, Object> cacheByColIndex = new HashMap<Integer, Object>();
                    // Labels, types and sizes are filled while converting the first row only.
                    boolean ehPrimeiraIteracao = true;
                    // The formatters are created inside the worker and used only by it.
                    final SimpleDateFormat sdfDateHour = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    final SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
                    // Parses with the default locale's grouping and decimal symbols, so in a
                    // locale using '.' and ',' the text "1.234,56" gives 1234.56.
                    final NumberFormat currencyFormat = new DecimalFormat("#,##0.00");
                    final Pattern patternNumbers = Pattern.compile("\\d+");
                    // Keeps digit runs and the characters '/', space and ':' when cleaning a date
                    // value.
                    final Pattern patternDateHour = Pattern.compile("\\d+|/| |:");
                    // Maps type codes to the class names reported as column types; a code missing
                    // here gives a null type and a null value in every row.
                    final Map<String, String> types = new HashMap<String, String>();
                    types.put("S", String.class.getName());
                    types.put("F", Double.class.getName());
                    types.put("C", Double.class.getName());
                    types.put("I", Integer.class.getName());
                    types.put("H", Timestamp.class.getName());
                    types.put("D", Timestamp.class.getName());
                    types.put("T", String.class.getName());


                    /*Obtem as linhas*/
                    js = new StringBuilder();
                    if (!html5) {
                        js.append("opener.getAppSWFElement().getNextRows").append(uid).append("();");
                    } else {
                        js.append("opener.getNextRows").append(uid).append("();");
                    }

                    String strRows = null;

                    // Each evaluation returns the next batch; the loop ends on the first null or
                    // blank answer, and each non-empty batch is appended to colValuesRet in
                    // arrival order.
                    while (true) {
                        strRows = (String) window.eval(js.toString());

                        if (strRows != null && strRows.trim().length() > 0) {
                            StringReader reader = new StringReader(strRows);
                            InputSource inputSource = new InputSource(reader);
                            DocumentBuilder documentBuilder = newDocumentBuilder();
                            Document domRows = documentBuilder.parse(inputSource);


                            Element rowsElement = domRows.getDocumentElement();
                            List<Linha> linhas = getLinhas(rowsElement);

                            Iterator<Linha> iteRows = linhas.iterator();
                            while (iteRows.hasNext()) {
                                Linha linha = iteRows.next();
                                // One Object[] per row, holding the converted value of each kept
                                // column.
                                Object[] values = new Object[colCount];
                                for (int c = 0; c < colCount; c++) {
                                    Coluna coluna = colunas.get(c);
                                    int index = coluna.getIndex();
                                    Object valueSet = null;
                                    if (ehPrimeiraIteracao) {
                                        String lbl = coluna.getLabel();
                                        colLabelRet[c] = lbl;
                                        colTypesRet[c] = types.get(coluna.getType());
                                        // Every column reports the same fixed size of 1000.
                                        colSizeRet[c] = 1000;
                                        if ("S".equals(coluna.getType())) {
                                            // Marks output column c as eligible for the string
                                            // hash cache.
                                            cacheByColIndex.put(c, null);
                                        }
                                    }

                                    // Cells are looked up by element name "c" plus the source
                                    // index; the row-count column has index -1 and gets "1", so
                                    // each row carries an integer 1 there.
                                    String strValue = index >= 0 ? linha.getValueAtColumn("c" + index) : "1";

                                    if (encoded && strValue != null) {
                                        // Reinterprets text whose UTF-8 bytes were read as
                                        // ISO-8859-1; for example "Ã©" becomes "é".
                                        strValue = new String(strValue.getBytes("ISO-8859-1"), "UTF-8");
                                    }

                                    if (strValue != null && strValue.indexOf("{*}") > -1) {
                                        // "{*}" stands for a backslash in the page data, so
                                        // "a{*}b" becomes "a\b".
                                        strValue = strValue.replace("{*}", "\\");
                                    }


                                    // dataLen counts characters after trimming, so a blank cell
                                    // counts as empty.
                                    int dataLen = strValue == null ? 0 : strValue.trim().length();

                                    if ("S".equals(coluna.getType())) {
                                        // Strings of five or more trimmed characters in a marked
                                        // column are stored as their Integer hash key; if a
                                        // different string already holds that hash, the text
                                        // itself is kept so values are not mixed. Shorter strings
                                        // and null stay as they are.
                                        if (strValue != null && dataLen > 4) {
                                            if (cacheByColIndex.containsKey(c)) {
                                                int hash = strValue.hashCode();
                                                if (!stringCacheByHash.containsKey(hash)) {
                                                    stringCacheByHash.put(hash, strValue);
                                                }
                                                if (strValue.equals(stringCacheByHash.get(hash))) {
                                                    valueSet = hash;
                                                } else {
                                                    valueSet = strValue;
                                                }
                                            } else {
                                                valueSet = strValue;
                                            }
                                        } else {
                                            valueSet = strValue;
                                        }
                                    } else if ("F".equals(coluna.getType()) || "C".equals(coluna.getType())) {
                                        try {
                                            if (dataLen > 0) {
                                                // Empty numeric cells stay null; an unparseable one
                                                // prints its stack trace and also stays null.
                                                // DecimalFormat.parse stops at the first character
                                                // it cannot use, so "12abc" gives 12.0.
                                                valueSet = currencyFormat.parse(strValue).doubleValue();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("I".equals(coluna.getType())) {
                                        try {
                                            if (dataLen > 0) {
                                                try {
                                                    // When plain parsing fails, all digit runs are
                                                    // joined, so "1.234 un" becomes 1234 and "-5 un"
                                                    // becomes 5; text without digits stays null, and a
                                                    // value too large for int is printed and stays null.
                                                    valueSet = Integer.valueOf(strValue);
                                                } catch (Exception e) {
                                                    Matcher m = patternNumbers.matcher(strValue);
                                                    strValue = "";
                                                    while (m.find()) {
                                                        strValue += m.group();
                                                    }
                                                    if (strValue.trim().length() > 0) {
                                                        valueSet = Integer.valueOf(strValue);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("H".equals(coluna.getType())) {
                                        try {
                                            if (dataLen > 0) {
                                                try {
                                                    // Expects day/month/year hour:minute; on failure
                                                    // every character other than digits, '/', space and
                                                    // ':' is stripped and the parse is tried once more.
                                                    valueSet = sdfDateHour.parse(strValue.trim());
                                                } catch (Exception e) {
                                                    //Tentar limpar a string mantendo apenas digitos e separadores de data hora
                                                    Matcher m = patternDateHour.matcher(strValue);
                                                    strValue = "";
                                                    while (m.find()) {
                                                        strValue += m.group();
                                                    }
                                                    if (strValue.trim().length() > 0) {
                                                        valueSet = sdfDateHour.parse(strValue.trim());
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("D".equals(coluna.getType())) {
                                        try {
                                            if (dataLen > 0) {
                                                try {
                                                    // Date-only pattern; parsing stops after the year,
                                                    // so a trailing time of day is ignored, and failures
                                                    // get the same cleaning as hour columns.
                                                    valueSet = sdfDate.parse(strValue.trim());
                                                } catch (Exception e) {
                                                    //Tentar limpar a string mantendo apenas digitos e separadores de data hora
                                                    Matcher m = patternDateHour.matcher(strValue);
                                                    strValue = "";
                                                    while (m.find()) {
                                                        strValue += m.group();
                                                    }
                                                    if (strValue.trim().length() > 0) {
                                                        valueSet = sdfDate.parse(strValue.trim());
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("T".equals(coluna.getType())) {

                                        if (dataLen > 0) {
                                            try {
                                                // Text cells are trimmed; empty ones stay null.
                                                valueSet = strValue.trim();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    values[c] = valueSet;
                                }
                                colValuesRet.add(values);
                                // After the first converted row, the label, type and size arrays
                                // are no longer touched.
                                ehPrimeiraIteracao = false;


                            }
                        }

                        if (strRows == null || strRows.trim().length() <= 0) {
                            break;
                        }
                    }

                    // Labels come only from the first row, so when no rows arrive every label is
                    // still null and becomes "label vazia" while the types stay null; an empty
                    // label from the metadata gets the same text.
                    for (int i = 0; i < colLabelRet.length; i++) {
                        if (colLabelRet[i] == null || "".equals(colLabelRet[i])) {
                            colLabelRet[i] = "label vazia";
                        }
                    }


                    result.put("colLabels", colLabelRet);
                    result.put("colTypes", colTypesRet);
                    result.put("colValues", colValuesRet);
                    result.put("colSize", colSizeRet);
                    result.put("cache", stringCacheByHash);
                    result.put("refIndexCache", cacheByColIndex);

                    // Esse teste é para não chamar o callback quando a thread for interrompida
                    if (!Thread.currentThread().isInterrupted()) {
                        callBackAplicar(result);
                    }
                } catch (Exception e) {
                    try {
                        callObeserverMethod(ObserverCallType.ERROR_LOAD_DATA, e);
                    } catch (Exception ex) {
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, failure or cancellation, so the page's informational
                    // popup is closed in each of these cases.
                    if (html5) {
                        window.eval(String.format("opener.removePopUpInformativo%s()", uid));
                    } else {
                        window.eval(String.format("opener.workspace.getAppSWFElement('%s').removePopUpInformativo%s()", resourceID, uid));
                    }
                }
            }
        };

        threadAplicar.start();
        return "";
    }

    /**
     * Interrupts a running load and removes the popup right away; outside HTML5 it also closes the
     * opener window.
     */
    public void cancelExecuteQuery() {
        if (threadAplicar.isAlive()) {
            threadAplicar.interrupt();
        }

        if (html5) {
            window.eval(String.format("opener.removePopUpInformativo%s()", uid));
        } else {
            window.eval(String.format("opener.workspace.getAppSWFElement('%s').removePopUpInformativo%s()", resourceID, uid));
            window.eval("opener.close()");
        }
    }

    /**
     * Reads each child element of the metadata root as label, type and index attributes; a missing
     * or non-numeric index makes Integer.valueOf throw and aborts the load. The synthetic count
     * column is appended last, with index -1 and the localized "labelLinhas" label.
     */
    private List<Coluna> getColunas(Element colunasElement) throws Exception {
        List<Coluna> colunas = new ArrayList<Coluna>();
        NodeList colunasElements = colunasElement.getChildNodes();

        for (int i = 0; i < colunasElements.getLength(); i++) {
            if (colunasElements.item(i) instanceof Element) {
                Element colunaElement = (Element) colunasElements.item(i);
                String label = colunaElement.getAttribute("label");
                String type = colunaElement.getAttribute("type");
                int index = Integer.valueOf(colunaElement.getAttribute("index"));
                //Ignora a coluna Total linhas, que é adicionada ao final da lista
                if (!"TO_MEASURE".equals(colunaElement.getAttribute("id")))
                    colunas.add(new Coluna(label, type, index));
            }
        }
        colunas.add(new Coluna(I18nUtils.getString("labelLinhas"), "I", -1));
        return colunas;
    }

    /**
     * Builds one Linha per child element of the rows root, keyed by each child node's name, e.g.
     * <c3>10</c3> gives "c3" -> "10"; whitespace text nodes land under "#text" and are never
     * looked up, and a repeated name keeps the last value.
     */
    private List<Linha> getLinhas(Element linhasElement) {
        List<Linha> linhas = new ArrayList<Linha>();
        NodeList linhasElements = linhasElement.getChildNodes();


        for (int i = 0; i < linhasElements.getLength(); i++) {
            if (linhasElements.item(i) instanceof Element) {
                Element linhaElement = (Element) linhasElements.item(i);
                NodeList fields = linhaElement.getChildNodes();
                Map<String, String> linha = new HashMap<String, String>();

                for (int j = 0; j < fields.getLength(); j++) {
                    Node fieldElement = fields.item(j);
                    linha.put(fieldElement.getNodeName(), fieldElement.getTextContent());
                }
                linhas.add(new Linha(linha));
            }
        }

        return linhas;
    }


    /**
     * Column description: display label, one-letter type code and the source index used to build
     * the "c" key, or -1 for the synthetic count column.
     */
    public static class Coluna {
        private String label;
        private String type;
        private int index;

        public Coluna(String label, String type, int index) {
            this.label = label;
            this.type = type;
            this.index = index;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setIndex(int index) {
            this.index = index;
        }

    }

    /**
     * One row as a map from cell element name to text; a missing cell returns null, which the
     * conversions treat as empty.
     */
    public static class Linha {
        private Map<String, String> values;

        public Linha(Map<String, String> values) {
            this.values = values;
        }

        public String getValueAtColumn(String columnIndexName) {
            return values.get(columnIndexName);
        }
    }
}
