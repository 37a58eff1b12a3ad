/*
 * Manual entry point for data-dictionary tooling. Each of the three private routines first
 * connects through ServiceLocator with its own DBConfig. One exports the dictionary to a
 * timestamped XML file, one prints the foreign keys of one table, and one parses a dictionary XML
 * file back in. main calls only the metadata routine, so running the other two means changing
 * main.
 */
package br.com.meldaria.dwf.model.test;

import br.com.meldaria.dwf.model.exporta.ExportToXML;
import br.com.meldaria.dwf.model.facades.ServiceLocator;
import br.com.meldaria.dwf.model.importa.ImportFromXML;
import br.com.meldaria.dwf.model.util.DBConfig;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JPATest {

    public static void main(String[] args) throws Exception {
        teteMetaData();
    }

    private static void exportXML() {
        DataOutputStream ous = null;
        try {
            // The seven-argument constructor is used here, so dataBaseName and instancia are set
            // while servico stays null. That matches what the SQL Server URL needs.
            ServiceLocator.getInstanceConection(new DBConfig(DBConfig.SQL_SERVER, DBConfig.SQL_SERVER_PORT, System.getProperty("dwf.model.host", "localhost"), "dbuser", "<password>", "SKED", "SQLEXPRESS"), null);

            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_HH-mm");
            // The name carries the current minute: an export at 14:05 writes
            // mgeDD_<dd-MM-yyyy>_14-05.xml in the working directory. Two exports in the same
            // minute therefore write to the same file, and the later one replaces the earlier.
            String fileName = new StringBuilder("mgeDD_").append(df.format(new Date())).append(".xml").toString();
            ous = new DataOutputStream(new FileOutputStream(fileName));

            System.out.println("Processo de exportação do Dicionário de Dados iniciado");
            Map<String, Object> filtro = null;
            String xml = ExportToXML.exportDBXML(filtro, null);
            // getBytes() without an argument encodes the XML with the platform default charset.
            ous.write(xml.getBytes());
            System.out.println("Processo de exportação do Dicionário de Dados terminado");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream whether or not the export failed. A failure
            // while closing is only printed.
            if (ous != null) {
                try {
                    ous.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void teteMetaData() {
        try {
            ServiceLocator.getInstanceConection(new DBConfig(DBConfig.ORACLE, DBConfig.ORACLE_PORT, System.getProperty("dwf.model.host", "localhost"), "DESJAVA", "<password>", "ORCL"), null);

            // Prints the toString() of whatever getForeignKeys returns for table TCSOSE.
            System.out.println(ServiceLocator.getInstance().getFrontFacade().getForeignKeys("TCSOSE"));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void importXML() throws Exception {
        ServiceLocator.getInstanceConection(new DBConfig(DBConfig.SQL_SERVER, DBConfig.SQL_SERVER_PORT, System.getProperty("dwf.model.host", "localhost"), "TESTEDES", "<password>", "TESTEDES", "SIADE"), null);

        // The file name is fixed and resolved against the working directory.
        FileInputStream is = new FileInputStream("mgeDD_10-01-2007_16-26.xml");
        ImportFromXML parser = new ImportFromXML();
        parser.parse(is);
    }
}
