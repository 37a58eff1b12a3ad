package br.com.meldaria.mge.financeiro.applet;

import br.com.meldaria.dwf.view.applets.util.AppletBase;
import br.com.meldaria.modelcore.report.ReportPrinter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Applet responsável por imprimir os cheques. Baixa o objeto JasperPrint
 * do cheque e da cópia pela servlet impressaoCheque.mgefin e faz a
 * impressão cliente.
 */
public class ImpressaoChequeApplet extends AppletBase
{
    private static final long serialVersionUID = -6021711602729271161L;
    private Object chequeObj;
    private Object copiaObj;
    private Collection<String> printerServicesNames;
    private ImpressaoDialogFrame impressaoDialog;
    private static final String PRINT_AS_FILE = "Salvar em arquivo";
    
    private Map<String, String> standaloneParams = null;

    public ImpressaoChequeApplet()
    {
        this.printerServicesNames = new LinkedHashSet<String>();
        this.printerServicesNames.addAll(ReportPrinter.getAvailablePrinters());
        
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * @param params - Mapa contendo os parâmetros necessários para o Applet funcionar
     * em modo Standalone. Estes parâmetros são os recebidos na utilização normal do Applet no Meldaria,
     * então espera-se chave-valor para origin (URL da máquina de origem), cookie (cookie da sessão).
     */
    public ImpressaoChequeApplet(Map<String, String> params)
    {
        this();
        
        this.standaloneParams = params;
    }
    
    private boolean isStandalone()
    {
        if (this.standaloneParams != null)
            return true;
        
        return false;
    }
    
    public void imprimirCheque(final String chaveCheque, final String chaveCopia)
    {
        final Component applet = this;
        
        execOnAppletThread(new AppletThreadTask(new Runnable()
        {
            public void run()
            {
                try
                {
                    URLConnection servletConnection = sendServletRequest(chaveCheque, chaveCopia);
                    
                    Map<String, Object> jasperMap = getServletResponse(servletConnection);
                    
                    chequeObj = jasperMap.get(chaveCheque); //retorna null se não encontrar a chave
                    copiaObj = jasperMap.get(chaveCopia);
                    
                    impressaoDialog = new ImpressaoDialogFrame();
                    impressaoDialog.setVisible(true);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(applet, "Erro ao obter JasperPrint: " + e.getMessage());
                    e.printStackTrace();
                    e.printStackTrace(System.err);
                }
            }
        }));
    }
    
    /**
     * <p>Obtém o mapa de objetos JasperPrint da resposta da servlet impressaoCheque.mgefin.<br/>
     * Esta resposta sempre é compactada pelo ZipOutputStream, então temos que
     * fazer o processo reverso para obter o mapa de JasperPrint, que é
     * serializado.</p> 
     * 
     * @param servletConnection - Conexão então aberta para a servlet
     * @return map<String, Object> - Um Map que possivelmente pode ter uma referência para o objeto JasperPrint
     * @throws Exception caso a resposta não tenha conteúdo, o servidor informe um erro ou outras exceções disparadas pela JVM
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getServletResponse(URLConnection servletConnection) throws Exception
    {
    	ZipInputStream zis = new ZipInputStream(servletConnection.getInputStream());
        Map<String, Object> responseData;
        try
        {
        
    	ZipEntry entrada = zis.getNextEntry();
        
    	if (entrada == null)
            throw SKError.registry(TSLevel.ERROR, "FIN_E00474", new IllegalStateException("Erro interno: não foi possível receber a resposta do servidor."));
        
        ObjectInputStream ois = new ObjectInputStream(zis);
    	responseData = (Map<String, Object>) ois.readObject();
    	
    	zis.closeEntry();
        ois.close();
        }
        finally
        {
            zis.close();
        }
        
        /*
         * Para efeito de curiosidade, a response no normal retorna um mapa que já temos em mãos
         * com os objetos JasperPrint ou imagens do cheque e cópia.
         * Mas naturalmente, em caso de erro a exceção seria serializada e não poderíamos detectá-
         * la, então o servidor é instruído a popular a chave "erro". Se o Map conter essa chave,
         * significa que algo deu errado no servidor, então criamos uma exceção aqui.
         */
        String erro = (String) responseData.get("erro");
        if (erro != null)
            throw SKError.registry(TSLevel.ERROR, "FIN_E00475", new Exception(erro));
        
        //Retornando o Map com os objetos JaspePrint. localidades do Map: "chaveCheque" e/ou "chaveCopia"
        return responseData;
    }
    
    /**
     * Envia a URLConnection pra servlet que gera os objetos
     * JasperPrint do servidor.
     * 
     * @param chaveCheque - A chave de identificação do JasperPrint do cheque
     * @param chaveCopia - A chave de identificação do JasperPrint do cheque de "cópia"
     * @return - Retorna a URLConnection "aberta" que será usada para receber a resposta
     * da servlet para pegar o objeto JasperPrint
     * 
     * @throws Exception - Exceção lançada pela JVM 
     */
    private URLConnection sendServletRequest(final String chaveCheque, final String chaveCopia) throws Exception
    {
        String location = getCodeBase() + "impressaoCheque.mgefin?chaveCheque="+chaveCheque+"&chaveCopia=" + chaveCopia;
        URL printServlet = new URL(location);
        URLConnection servletConnection = printServlet.openConnection();
                
        if (isStandalone())
            servletConnection.setRequestProperty("Cookie", this.standaloneParams.get("cookie"));
        
        servletConnection.setDoInput(true);
        servletConnection.setDoOutput(false);
        servletConnection.setUseCaches(false);
        servletConnection.setDefaultUseCaches(false);
        servletConnection.connect();
        return servletConnection;
    }

    @Override
    public String getParameter(String name)
    {
        if (isStandalone())
            return this.standaloneParams.get(name);
        else
            return super.getParameter(name);
    }
    
    @Override
    public URL getCodeBase()
    {
        URL url = null;
        
        if (isStandalone())
        {
            try
            {
                url = new URL(this.standaloneParams.get("origin"));
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        else
            url = super.getCodeBase();
        
        return url;
    }
    
    /**
     * JFrame para exibir as opções de impressão ou arquivo de impressão.
     */
    private class ImpressaoDialogFrame extends JFrame implements ActionListener
    {
        private JButton imprimirChequeButton;
        private JButton imprimirCopiaButton;
        private JComboBox impressorasChequeCombo;
        private JComboBox impressorasCopiaCombo;
        private JLabel chequeLabel;
        private JLabel copiaLabel;
        private JPanel panel;
        private JSeparator separator;
        
        public ImpressaoDialogFrame()
        {
            setSize(500,300);
            setLocation(358,302);
            setTitle("Impressão de cheques");
            setResizable(false);
            buildGUI();
        }

        /**
         * Constrói a interface, ligando os objetos gráficos.
         */
        private void buildGUI()
        {
            chequeLabel = new JLabel("Selecione a impressora para imprimir os cheques: ");
            copiaLabel = new JLabel("Seleciona a impressora para imprimir as cópias:");

            impressorasChequeCombo = new JComboBox(printerServicesNames.toArray());
            if (chequeObj instanceof String)
            {
                // Adiciona a opção de se gravar o conteúdo do cheque em arquivo.
                impressorasChequeCombo.addItem(PRINT_AS_FILE);
            }

            imprimirChequeButton = new JButton("Imprimir cheque");
            imprimirChequeButton.addActionListener(this);

            impressorasCopiaCombo  = new JComboBox(printerServicesNames.toArray());
            impressorasCopiaCombo.setEnabled(copiaObj != null);
            if (copiaObj != null && copiaObj instanceof String)
            {
                impressorasCopiaCombo.addItem(PRINT_AS_FILE);
            }            

            imprimirCopiaButton = new JButton("Imprimir cópia");
            imprimirCopiaButton.setEnabled(copiaObj != null);
            imprimirCopiaButton.addActionListener(this);

            separator = new JSeparator(SwingConstants.HORIZONTAL);
            separator.setPreferredSize(new Dimension(this.getWidth(), 5));
            
            panel = new JPanel();
            panel.add(chequeLabel);
            panel.add(impressorasChequeCombo);
            panel.add(imprimirChequeButton);
            panel.add(separator);
            panel.add(copiaLabel);
            panel.add(impressorasCopiaCombo);
            panel.add(imprimirCopiaButton);
            
            setContentPane(panel);
        }
        
        /**
         * Imprime o JasperPrint, se estiver corretamente populado, caso contrário emite mensagem
         * informando que não há documento para imprimir.
         * @param jasperPrint - Objeto JasperPrint que servirá como modelo para a impressão
         * @param printerServiceName - Nome do serviço da impressora para qual o JasperPrint será enviado
         */
        private void printJasper(JasperPrint jasperPrint, String printerServiceName)
        {
            try
            {
                if (jasperPrint == null)
                {
                    JOptionPane.showMessageDialog(this, "Não há documento de cheque presente para imprimir");
                    return;
                }
                
                ReportPrinter reportPrinter = new ReportPrinter(jasperPrint);
                reportPrinter.printPages(printerServiceName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, "Não foi possível imprimir cheque.\n" + e.getMessage(), "Erro ao imprimir cheque", JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                impressaoDialog.setVisible(false);
                impressaoDialog.dispose();
            }
        }
        
        /**
         * Exibe o diálogo para o usuário escolher o caminho do arquivo.
         * @return Retorna o nome do arquivo que o usuário escolheu. Se nenhum arquivo
         * for escolhido ou for escolhido um diretório, retorna <code>null</code>.
         */
        private String selectFile2Save()
        {
            JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
            chooser.showSaveDialog(null);
            
            File file = chooser.getSelectedFile();
            
            if (file == null)
            {
                JOptionPane.showMessageDialog(this, "Por favor, escolha um arquivo válido para a exportação do relatório.",
                            "Arquivo escolhido inválido",
                            JOptionPane.WARNING_MESSAGE);
                return null;
            }
            
            if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(this, "Por favor, escolha um arquivo válido para a exportação do relatório. O arquivo não pode ser um diretório",
                        "Arquivo escolhido é um diretório",
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            
            return file.getAbsolutePath();
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == imprimirChequeButton)
                imprimirChequeClick();
            
            if (e.getSource() == imprimirCopiaButton)
                imprimirCopiaClick();
        }
        
        /**
         * Gerencia a impressão ou salvamento em arquivo do cheque.
         */
        private void imprimirChequeClick()
        {
            if (chequeObj instanceof JasperPrint)
            {
                printJasper((JasperPrint) chequeObj, (String)impressorasChequeCombo.getSelectedItem());
            }
            else if (chequeObj instanceof String)
            {
                // Só serve para texto puro. Os demais casos são ignorados.
                Object printerName = impressorasChequeCombo.getSelectedItem(); 
                
                if (printerName == PRINT_AS_FILE)
                {
                    printerName = selectFile2Save();
                }
                
                if (printerName == null)
                    return;
                
                try
                {
                    TextPlainPrinter printer = new TextPlainPrinter((String)chequeObj);
                    printer.setPrintInSilence(true);
                    
                    // O arquivo escolhido pelo usuário é gravado mesmo sem extensão.
                    if (impressorasChequeCombo.getSelectedItem() == PRINT_AS_FILE)
                        printer.gravaArquivo((String)printerName);
                    else
                        printer.print((String)printerName);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    StringBuilder err = new StringBuilder();
                    if (impressorasChequeCombo.getSelectedItem() == PRINT_AS_FILE)
                    {
                        err.append("Não foi possível salvar cheque em arquivo.\n");
                    }
                    else
                    {
                        err.append("Não foi possível imprimir cheque.\n");
                    }
                    
                    if (!"application/octet-stream".equals(getParameter("docflavor_mimetype")))
                        err.append("O parâmetro 'MIMETYPECHEQUE' não está com o valor padrão(application/octet-stream)\n" +
                        		"Verifique se o valor informado é um mimetype adequado.");
                    
                    JOptionPane.showMessageDialog(this, err.toString(), "Erro ao imprimir cheque", JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    impressaoDialog.setVisible(false);
                    impressaoDialog.dispose();
                }
            }
        }
        
        /**
         * Gerencia a impressão ou salvamento em arquivo da cópia do cheque.
         */
        private void imprimirCopiaClick()
        {
            if (copiaObj instanceof JasperPrint)
            {
                printJasper((JasperPrint) copiaObj, (String)impressorasCopiaCombo.getSelectedItem());
            }
            else if (copiaObj instanceof String)
            {
                Object printerName = impressorasCopiaCombo.getSelectedItem();
                
                if (printerName == PRINT_AS_FILE)
                {
                    printerName = this.selectFile2Save();
                    if (printerName == null)
                        return;
                }
                
                try
                {
                    TextPlainPrinter printer = new TextPlainPrinter((String)copiaObj);
                    printer.setPrintInSilence(true);
                    if (impressorasCopiaCombo.getSelectedItem() == PRINT_AS_FILE)
                        printer.gravaArquivo((String)printerName);
                    else
                        printer.print((String)printerName);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Erro ao tentar salvar modelo de cheque em arquivo", "Erro", JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    impressaoDialog.setVisible(false);
                    impressaoDialog.dispose();
                }
            }
        }
        
        /**
         * <p>
         * Classe para imprimir elementos no formato "texto puro". Utiliza o DocFlavor.BYTE_ARRAY.AUTOSENSE,
         * que deixa a cargo do serviço de impressão reconhecer o formato dos bytes. Isso significa que, em alguns casos,
         * acentos serão ignorados.
         * </p>
         * <br/>
         * <p>
         * ATENÇÃO PROGRAMADOR, SE OPTAR POR USAR O CHARSET "utf-8" no parâmetro "appletPrintCharSet",
         * LEMBRE-SE SEMPRE DE SE CERTIFICAR DE QUE A IMPRESSORA ESTÁ CONFIGURADA PARA QUE USE ESSE CHARSET!
         * HÁ CHANCE DO SIMBÓLO SER IDENTIFICADO INCORRETAMENTE E GERAR VÁRIOS CARACTERES INDESEJADOS NA FOLHA
         * DE IMPRESSÃO!
         * </p>
         */
        public class TextPlainPrinter
        {
            private byte[] bytesToPrint;
            private boolean printInSilence;
            
            /**
             * Construtor. Seta o conteúdo a ser impresso.
             * 
             * @param text
             *            O texto a ser impresso.
             */
            public TextPlainPrinter(String text) throws Exception
            {
                /*
                 * Sem o parâmetro "appletPrintCharSet" é usado o charset
                 * padrão da JVM.
                 */
                String charSet = getParameter("appletPrintCharSet");
                
                if (charSet == null || charSet.trim().equals(""))
                {
                    bytesToPrint = text.getBytes();
                }
                else
                {
                    bytesToPrint = text.getBytes(charSet);
                }
            }

            /**
             * Construtor. Seta um array de bytes como conteúdo à ser impresso.
             * 
             * @param bytes
             *            O array de bytes a ser impresso.
             */
            public TextPlainPrinter(byte[] bytes)
            {
                bytesToPrint = bytes;
            }

            /**
             * Se true, não emite mensagem indicando a impressão foi direcionada
             * para o arquivo.
             * 
             * @param printInSilence
             */
            public void setPrintInSilence(boolean printInSilence)
            {
                this.printInSilence = printInSilence;
            }

            /**
             * Verifica se a string informada como parâmetro é um path de gerenciador de arquivo válido.
             * 
             * @param printerName
             *            Irá verificar se o path é um nome válido
             * @return Retorna falso se não for um nome válido, caso
             *         contrário, true.
             */
            private boolean printerNameIsAFile(String printerName)
            {
            	/*
            	 * Regex para verificar se o nome é um caminho de arquivo no formato Windows ou Linux
            	 */
            	Pattern regexPathWinLinux = Pattern.compile("^(((\\w?:\\\\|\\\\\\\\)\\b\\w+\\b)|/[^/])(.+)\\.\\b\\w+\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            	Matcher matcher = regexPathWinLinux.matcher(printerName);
            	
            	return matcher.find();
            }

            private void gravaArquivo(final String printerName) throws Exception
            {
            	final File nomeArq;
                File file = new File(printerName);
                if (file.exists())
                    file.delete();
                
                nomeArq = file;
                FileOutputStream outLib = new FileOutputStream(nomeArq);
                try
                {
                    outLib.write(bytesToPrint);
                    outLib.flush();
                }
                finally
                {
                    outLib.close();
                }
                
                if (!printInSilence)
                {
	                EventQueue.invokeLater(new Runnable()
	                {
	                	public void run()
	                	{
	                		try
	                		{
			                    boolean isWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") > -1;
			                    if (!isWindows)
			                    {
			                        JOptionPane.showMessageDialog(null, "A impressão foi direcionada para o arquivo '"+nomeArq.getCanonicalPath()+"'.");
			                    }
			                    else
			                    {
			                        Object[] options = {"Sim", "Não"};
			                        int resp = JOptionPane.showOptionDialog(null, "A impressão foi direcionada para o arquivo '"+nomeArq.getCanonicalPath()+"'.\nDeseja visualizar o arquivo?",
			                                                                      "Impressão",
			                                                                      JOptionPane.YES_NO_OPTION,
			                                                                      JOptionPane.QUESTION_MESSAGE,
			                                                                      null, options, options[1]);
			                        if (resp == JOptionPane.YES_OPTION && (nomeArq.exists()) )
			                        {
			                            String cmd = "cmd.exe /c start \"Visualização de Arquivo\" \""+nomeArq.getCanonicalPath()+"\"";
			                            Runtime.getRuntime().exec(cmd);
			                        }
		                		}
	                		}
	                		catch(Exception e)
	                		{
                                    IllegalStateException error = SKError.registry(TSLevel.ERROR, "FIN_E00476", new IllegalStateException());
                                    error.initCause(e);
                                    throw error;
	                		}
	                	}
	                });
                }
            }

            /**
             * Método que executa a impressão. Se
             * printerName for um caminho para o gerenciador de arquivos, o
             * conteúdo é gravado nesse arquivo; caso contrário é enviado
             * à impressora com esse nome.
             * 
             * @param printerName
             *            Contém o caminho do gerenciador de arquivos ou o nome
             *            dentre as impressoras disponíveis.
             * @return true quando o arquivo foi gravado ou a impressão foi enviada.
             * @throws Exception
             *             Lançada no caso da impressão não ter sucesso.
             * 
             */
            @SuppressWarnings("deprecation")
			public boolean print(String printerName) throws Exception
            {
                if (printerNameIsAFile(printerName))
                {
                    gravaArquivo(printerName);
                    return true;
                }

                PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);
                PrintService printer = null;

                for (PrintService prt : printers)
                {
                    if (prt.getName().equalsIgnoreCase(printerName))
                    {
                        printer = prt;
                    }
                }

                if (printer == null)
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00477", new IllegalStateException("Impressora ou arquivo " +printerName+" não é válido para impressão"));

                PrintRequestAttributeSet printerAttributes = new HashPrintRequestAttributeSet();
                printerAttributes.add(new JobName("MeldariaW", null));
                printerAttributes.add(new Copies(1));

                // Create a print job from one of the print services
                DocPrintJob printJob = printer.createPrintJob();
                SimpleDoc textDocument = new SimpleDoc(bytesToPrint, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);

                printJob.print(textDocument, printerAttributes);
                return true;
            }

            /**
             * Retorna uma coleção com a lista de impressoras disponíveis.
             * 
             * @return Retorna uma coleção com os nomes das impressoras disponíveis.
             */
            public Collection<String> getAvailablePrinters()
            {
                Collection<String> availablePrinters = new HashSet<String>();
                PrintService[] prints = PrintServiceLookup.lookupPrintServices(null, null);

                for (PrintService print : prints)
                {
                    availablePrinters.add(print.getName());
                }

                return availablePrinters;
            }
        }
    }
}
