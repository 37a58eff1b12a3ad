/*
 * Holds the application's settings in one static text map and keeps that map in step with a
 * launcher options file that has one JVM option per line. The single instance is created lazily by
 * getInstance. Its constructor picks the options file and the reload path for the operating
 * system, reads the build version resource, loads defaults and then parses the file, so values in
 * the file replace the defaults. Getters and setters read and replace map entries by the
 * ConfigKeys strings. Changes stay in memory until saveConfigurations rewrites the file in the
 * format the parser reads. DefaultConfigs supplies the default values, file names and the fixed
 * JVM flags written on every save.
 */
package br.com.meldaria.snktrayprinter.server;

import br.com.meldaria.snktrayprinter.WebConnectionMain;
import br.com.meldaria.snktrayprinter.install.InstallUtils;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SnkLocalAppConfig
{
      /**
       * Options file name for the detected operating system, set by the constructor and joined
       * with the embedded path to build CONFIG_FILE.
       */
      private static String CONFIG_FILE_PATH;
      /**
       * File read at construction, rewritten by saveConfigurations and appended to by
       * addConfigLine; it stays null until the first instance is built.
       */
      private static File CONFIG_FILE;
      /**
       * Every setting lives here as text, keyed by ConfigKeys strings. The map is static, so the
       * static parser, the static helpers and every getter and setter share the same entries.
       */
      private static Map<String, String> configurations = new HashMap<String, String>();
      /**
       * Lazily created single instance returned by getInstance.
       */
      private static SnkLocalAppConfig skwLocalAppConfig;
      /**
       * Reload marker path chosen per operating system by the constructor and used by
       * createReloadFile; it is null before construction.
       */
      public static String DO_RELOAD_FILE;
      /**
       * Process working directory captured at construction from user.dir.
       */
      private static String WORKING_FOLDER;
      /**
       * Build version read from the bundled resource, not from the options file;
       * saveConfigurations writes it out as -Dversao.
       */
      private String fullVersion;
      /**
       * Held only on the instance: it is neither stored in the map nor written to the options
       * file.
       */
      private String databaseFolder;
      private Boolean webConnectionEmbarcado = false;
      /**
       * Text prefixed to the options file name, empty by default.
       */
      private String pathWCEmbedded = new String();
      
      /**
       * Delegates with an empty embedded path, so the options file name is resolved relative to
       * the working directory.
       */
      private SnkLocalAppConfig()
      {
            this( "" );
      }
      
      /**
       * Order matters here: the statics and file location are set first, then the version is read,
       * then defaults are loaded, then the file is parsed over them.
       */
      private SnkLocalAppConfig( String pathWC )
      {
            this.pathWCEmbedded = pathWC;
            
            WORKING_FOLDER = System.getProperty( "user.dir" );
            
            InstallUtils.OperationalSystem os = InstallUtils.getOS();
            
            // Codes 1, 2 and 3 are the only cases. Codes 2 and 3 share the same options file name
            // and reload path. For any other code neither static is assigned here.
            switch ( os.getInt() )
            {
                  case 1:
                        CONFIG_FILE_PATH = DefaultConfigs.WINDOWS_CONF.getValue();
                        // On Windows the reload path is the user profile text joined directly to
                        // whatever createWebConnectionTempFolder returns for reload, with no
                        // separator added here.
                        DO_RELOAD_FILE = InstallUtils.getUserProfile() + InstallUtils.createWebConnectionTempFolder( "reload" );
                        break;
                  case 2:
                        CONFIG_FILE_PATH = DefaultConfigs.MAC_CONF.getValue();
                        // A relative path, which File resolves against the process working
                        // directory, the same directory recorded in WORKING_FOLDER.
                        DO_RELOAD_FILE = "reload";
                        break;
                  case 3:
                        CONFIG_FILE_PATH = DefaultConfigs.MAC_CONF.getValue();
                        DO_RELOAD_FILE = "reload";
                        break;
            }
            
            // The prefix is joined as plain text with no separator added, so a non-empty prefix
            // has to end with one: "/opt/wc/" and "web_conn.conf" give "/opt/wc/web_conn.conf".
            // With the default "" the file is relative to the working directory.
            CONFIG_FILE = new File( this.pathWCEmbedded + CONFIG_FILE_PATH );
            // Independent of the map; it only fills fullVersion, falling back to a fixed value if
            // the resource cannot be read.
            loadWebConnectionVerion();
            
            // Defaults go in before the file is parsed, so readPropertiesFile only overwrites the
            // keys the file actually sets. Swapping the two steps would let defaults replace
            // values from the file.
            loadDefaultConfigs();
            try
            {
                  readPropertiesFile();
            }
            catch ( Exception e )
            {
                  // A missing or unreadable file is only printed. The instance is still created
                  // and holds the defaults plus any lines parsed before the failure.
                  e.printStackTrace();
            }
      }
      
      /**
       * Routes each line of the options file to at most one key. Each test is a substring contains
       * on the whole line, not a parse of the option name, and the first matching branch wins, so
       * the order of the branches decides which key a line feeds. Keys with no branch, such as
       * modoTS and timeBuffer, are never taken from the file.
       */
      private static void readPropertiesFile() throws Exception
      {
            BufferedReader reader = new BufferedReader( new FileReader( CONFIG_FILE ) );
            if ( reader != null )
            {
                  String fileLine = null;
                  while ( ( fileLine = reader.readLine() ) != null )
                  {
                        // Lines that StringUtils.getEmptyAsNull maps to null are skipped before
                        // any matching.
                        if ( StringUtils.getEmptyAsNull( fileLine ) == null )
                        { continue; }
                        // porta is tested together with its "=" so that longer names starting with
                        // porta do not land here: neither -DportaWebSocket=9098 nor
                        // -Dporta_comunicacao_balanca_pdv=COM22 contains "porta=".
                        if ( fileLine.contains( ConfigKeys.PORTA.getKey() + "=" ) )
                        {
                              readConfValue( fileLine, ConfigKeys.PORTA.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.PORTA_WEBSOCKET.getKey() ) )
                        {
                              // This test has no "=", so it matches any line mentioning
                              // portaWebSocket that the porta= test above did not take.
                              readConfValue( fileLine, ConfigKeys.PORTA_WEBSOCKET.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.EMPRESA.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.EMPRESA.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.SHOW_INIT_SCREEN.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.SHOW_INIT_SCREEN.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.DATA_TYPE.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.DATA_TYPE.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.SSL_KEY.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.SSL_KEY.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.SSL_FILE.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.SSL_FILE.getKey() );
                        }
                        else if ( fileLine.contains( "Xms" ) )
                        {
                              // Heap options are stored as the whole line, for example
                              // "-Xms1024m", because saveConfigurations writes these entries back
                              // verbatim and getMemoryValue strips them down to digits.
                              configurations.put( ConfigKeys.JVM_XMS.getKey(), fileLine );
                        }
                        else if ( fileLine.contains( "Xmx" ) )
                        {
                              // Same whole-line storage as the minimum heap: "-Xmx512m" is kept as
                              // written.
                              configurations.put( ConfigKeys.JVM_XMX.getKey(), fileLine );
                        }
                        else if ( fileLine.contains( ConfigKeys.SKW_HOST.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.SKW_HOST.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.DIR_ECF.getKey() ) )
                        {
                              // saveConfigurations writes dirECF inside double quotes, so the
                              // quotes are stripped here: -DdirECF="C:/x" is stored as C:/x.
                              readConfValue( fileLine, ConfigKeys.DIR_ECF.getKey(), true );
                        }
                        else if ( fileLine.contains( ConfigKeys.TIPO_EXEC.getKey() ) )
                        {
                              // tipoExec is also quoted on save, and its default value contains
                              // spaces; the quotes are removed so the stored text matches the
                              // setter's form.
                              readConfValue( fileLine, ConfigKeys.TIPO_EXEC.getKey(), true );
                        }
                        else if ( fileLine.contains( ConfigKeys.USA_SPED_ECF.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.USA_SPED_ECF.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.USA_MULT_BAL.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.USA_MULT_BAL.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.INTEGR_BALANCA.getKey() ) )
                        {
                              // integrBalanca is written quoted by saveConfigurations, so it is
                              // read with quote removal as well.
                              readConfValue( fileLine, ConfigKeys.INTEGR_BALANCA.getKey(), true );
                        }
                        else if ( fileLine.contains( ConfigKeys.PORTA_BALANCA.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.PORTA_BALANCA.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.QTD_DIGITOS.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.QTD_DIGITOS.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.FREQUENCIA.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.FREQUENCIA.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.TIMEOUT_PRINT.getKey() ) )
                        {
                              // timeout_print is tested before timeout because every timeout_print
                              // line also contains timeout. In the other order, -Dtimeout_print=10
                              // would be stored under timeout.
                              readConfValue( fileLine, ConfigKeys.TIMEOUT_PRINT.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.TIMEOUT.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.TIMEOUT.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.NOME.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.NOME.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.IS_PRODUCTION.getKey() + "=" ) )
                        {
                              // The production key already carries the -D prefix and is matched
                              // together with its "=", because saveConfigurations writes it as
                              // key=value with no prefix of its own.
                              readConfValue( fileLine, ConfigKeys.IS_PRODUCTION.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.IMPRESSAO_PACOTES.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.IMPRESSAO_PACOTES.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey() );
                        }		              	
                        else if ( fileLine.contains( ConfigKeys.ANO_IMPORT_ECF.getKey() ) )
                        {
                              // anoImportacaoSpedECF is the fourth key written inside quotes, so
                              // it too is read with quote removal.
                              readConfValue( fileLine, ConfigKeys.ANO_IMPORT_ECF.getKey(), true );
                        }
                        else if ( fileLine.contains( ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey() );
                        }
                        else if ( fileLine.contains( ConfigKeys.IS_DESFAZ_TEF.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.IS_DESFAZ_TEF.getKey() );
                        }	
                        else if ( fileLine.contains( ConfigKeys.IS_USAR_NOVO_SITEF.getKey() ) )
                        {
                              readConfValue( fileLine, ConfigKeys.IS_USAR_NOVO_SITEF.getKey() );
                        }	
                  }
            }
            reader.close();
      }
      
      /**
       * Picks one of two bundled icons. In embedded mode, the lower-cased empresa_webConnection
       * value is compared with the configured empresa. Otherwise the default
       * DefaultConfigs.EMPRESA is compared with it. A match gives MELDARIA_ICON and anything else
       * gives JIVA_ICON. With defaults outside embedded mode, empresa equals the default and
       * MELDARIA_ICON is returned.
       */
      public String getIconPath()
      {
            String iconPath = "";
            if ( getInstance().getWebConnectionEmbarcado() )
            {
                  // In embedded mode empresa_webConnection must have been set before this call,
                  // because toLowerCase is called on it directly.
                  if ( getInstance().getEmpresaWebConnectionEmbarcado().toLowerCase().equals( getInstance().getEmpresa() ) )
                  {
                        iconPath = DefaultConfigs.MELDARIA_ICON.getValue();
                  }
                  else
                  {
                        iconPath = DefaultConfigs.JIVA_ICON.getValue();
                  }
            }
            else
            {
                  if ( DefaultConfigs.EMPRESA.getValue().equals( getInstance().getEmpresa() ) )
                  {
                        iconPath = DefaultConfigs.MELDARIA_ICON.getValue();
                  }
                  else
                  {
                        iconPath = DefaultConfigs.JIVA_ICON.getValue();
                  }
            }
            return iconPath;
      }
      
      /**
       * Uses exactly the same decision as getIconPath, so the name and the icon stay paired. A
       * change to one condition should be made in both methods.
       */
      public String getAppName()
      {
            String appName = "";
            if ( getInstance().getWebConnectionEmbarcado() )
            {
                  if ( getInstance().getEmpresaWebConnectionEmbarcado().toLowerCase().equals( getInstance().getEmpresa() ) )
                  {
                        appName = DefaultConfigs.MELDARIA_APP_NAME.getValue();
                  }
                  else
                  {
                        appName = DefaultConfigs.JIVA_APP_NAME.getValue();
                  }
            }
            else
            {
                  if ( DefaultConfigs.EMPRESA.getValue().equals( getInstance().getEmpresa() ) )
                  {
                        appName = DefaultConfigs.MELDARIA_APP_NAME.getValue();
                  }
                  else
                  {
                        appName = DefaultConfigs.JIVA_APP_NAME.getValue();
                  }
            }
            return appName;
      }
      
      /**
       * Stores the value with any double quotes left in place.
       */
      private static void readConfValue( String line, String confName )
      {
            readConfValue( line, confName, false );
      }
      
      private static void readConfValue( String line, String confName, boolean removeQuotes )
      {
            // Only lines with a non-empty value after the first "=" are taken, and anything else
            // keeps the default. "-Dporta=9096" gives "9096". "-Dporta=" has an empty value. A
            // value that itself contains "=" is kept whole. The text before "=" is not checked
            // against confName, so the branch chosen in readPropertiesFile decides where the
            // value goes.
            String[] parts = line.split( "=", 2 );
            if ( parts.length == 2 && parts[1].length() > 0 )
            {
                  String value = parts[1];
                  if ( removeQuotes )
                  {
                        // Removes every double quote anywhere in the value, not only the outer
                        // ones: "a"b" becomes ab.
                        value = value.replaceAll( "\"", "" );
                  }
                  configurations.put( confName, value );
            }
      }
      
      /**
       * Seeds the map before parsing. skwHost, anoImportacaoSpedECF, nome, empresa_webConnection
       * and the production flag get no default here, so their getters return null until the file
       * or a setter supplies a value.
       */
      private static void loadDefaultConfigs()
      {
            configurations.put( ConfigKeys.EMPRESA.getKey(), DefaultConfigs.EMPRESA.getValue() );
            configurations.put( ConfigKeys.PORTA.getKey(), DefaultConfigs.PORTA.getValue() );
            configurations.put( ConfigKeys.PORTA_WEBSOCKET.getKey(), DefaultConfigs.PORTA_WEBSOCKET.getValue() );
            configurations.put( ConfigKeys.IS_MODO_TS.getKey(), DefaultConfigs.IS_MODO_TS.getValue() );
            configurations.put( ConfigKeys.JVM_XMS.getKey(), DefaultConfigs.JVM_XMS.getValue() );
            configurations.put( ConfigKeys.JVM_XMX.getKey(), DefaultConfigs.JVM_XMX.getValue() );
            configurations.put( ConfigKeys.SHOW_INIT_SCREEN.getKey(), DefaultConfigs.SHOW_INIT_SCREEN.getValue() );
            configurations.put( ConfigKeys.DATA_TYPE.getKey(), DefaultConfigs.DATA_TYPE.getValue() );
            configurations.put( ConfigKeys.SSL_KEY.getKey(), DefaultConfigs.SSL_KEY.getValue() );
            configurations.put( ConfigKeys.SSL_FILE.getKey(), DefaultConfigs.SSL_FILE.getValue() );
            configurations.put( ConfigKeys.DIR_ECF.getKey(), DefaultConfigs.DIR_ECF.getValue() );
            configurations.put( ConfigKeys.TIPO_EXEC.getKey(), DefaultConfigs.TIPO_EXEC.getValue() );
            configurations.put( ConfigKeys.USA_SPED_ECF.getKey(), DefaultConfigs.USA_SPED_ECF.getValue() );
            configurations.put( ConfigKeys.USA_MULT_BAL.getKey(), DefaultConfigs.USA_MULT_BAL.getValue() );
            configurations.put( ConfigKeys.INTEGR_BALANCA.getKey(), DefaultConfigs.INTEGR_BALANCA.getValue() );
            configurations.put( ConfigKeys.PORTA_BALANCA.getKey(), DefaultConfigs.PORTA_BALANCA.getValue() );
            configurations.put( ConfigKeys.QTD_DIGITOS.getKey(), DefaultConfigs.QTD_DIGITOS.getValue() );
            configurations.put( ConfigKeys.FREQUENCIA.getKey(), DefaultConfigs.FREQUENCIA.getValue() );
            configurations.put( ConfigKeys.TIMEOUT.getKey(), DefaultConfigs.TIMEOUT.getValue() );
            configurations.put( ConfigKeys.TIMEOUT_PRINT.getKey(), DefaultConfigs.TIMEOUT_PRINT.getValue() );
            configurations.put( ConfigKeys.IMPRESSAO_PACOTES.getKey(), DefaultConfigs.IMPRESSAO_PACOTES.getValue() );
            configurations.put( ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey(), DefaultConfigs.IGNORE_DEFAULT_PRINTER.getValue() );
            configurations.put( ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey(), DefaultConfigs.TENTATIVAS_REIMPRESSAO.getValue() );
            configurations.put( ConfigKeys.TIMEBUFFER.getKey(), DefaultConfigs.TIMEBUFFER.getValue() );
            configurations.put( ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey(), DefaultConfigs.IMPRESSORA_ABERTURA_PDV.getValue() );
            configurations.put( ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey(), DefaultConfigs.PORTA_COMUNICAO_BALANCA_PDV.getValue() );
            // These two defaults are literals rather than DefaultConfigs entries, so isDesfazTef
            // starts true and isUsarNovoSiTef starts false.
            configurations.put( ConfigKeys.IS_DESFAZ_TEF.getKey(), "true" );
            configurations.put( ConfigKeys.IS_USAR_NOVO_SITEF.getKey(), "false" );
      }
      
      /**
       * The first call constructs the instance with pathWC. Later calls return that same object
       * and ignore their argument, so an embedded path only takes effect if it is passed on the
       * very first call.
       */
      public static SnkLocalAppConfig getInstance( String pathWC )
      {
            if ( skwLocalAppConfig == null )
            {
                  skwLocalAppConfig = new SnkLocalAppConfig( pathWC );
            }
            return skwLocalAppConfig;
      }
      
      /**
       * Passes an empty path, so calling this before getInstance(pathWC) fixes the options file
       * relative to the working directory for the rest of the run.
       */
      public static SnkLocalAppConfig getInstance()
      {
            return getInstance( "" );
      }
      
      /**
       * Like every setter here, this changes only the in-memory map; nothing reaches the file
       * until saveConfigurations runs.
       */
      public void setSkwHost( String host )
      {
            configurations.put( ConfigKeys.SKW_HOST.getKey(), host );
      }
      
      /**
       * Returns null until a value is set, because skwHost has no default. In that case
       * saveConfigurations leaves its line out.
       */
      public String getSkwHost()
      {
            return configurations.get( ConfigKeys.SKW_HOST.getKey() );
      }
      
      /**
       * Stored without quotes; saveConfigurations adds them around the value and the parser strips
       * them again.
       */
      public void setDirECF( String dir )
      {
            configurations.put( ConfigKeys.DIR_ECF.getKey(), dir );
      }
      
      public String getDirECF()
      {
            return configurations.get( ConfigKeys.DIR_ECF.getKey() );
      }
      
      /**
       * Stored as given; on save the value is wrapped in quotes like dirECF.
       */
      public void setTipExec( String tipoExec )
      {
            configurations.put( ConfigKeys.TIPO_EXEC.getKey(), tipoExec );
      }
      
      public String getTipExec()
      {
            return configurations.get( ConfigKeys.TIPO_EXEC.getKey() );
      }
      
      // integracoes -- configuracao para usar SPED ECF
      public void setUsaSPEDECF( String usaSPEDECF )
      {
            configurations.put( ConfigKeys.USA_SPED_ECF.getKey(), usaSPEDECF );
      }
      
      public String getUsaSPEDECF()
      {
            return configurations.get( ConfigKeys.USA_SPED_ECF.getKey() );
      }

      public void setUsaPESMULT( String usaPESMULT )
      {
            configurations.put( ConfigKeys.USA_MULT_BAL.getKey(), usaPESMULT );
      }

      public String getUsaPESMULT()
      {
            return configurations.get( ConfigKeys.USA_MULT_BAL.getKey() );
      }
      
      public void setSSLKey( String key )
      {
            configurations.put( ConfigKeys.SSL_KEY.getKey(), key );
      }
      
      public String getSSLKey()
      {
            return configurations.get( ConfigKeys.SSL_KEY.getKey() );
      }
      
      public void setSSLFile( String sslFile )
      {
            configurations.put( ConfigKeys.SSL_FILE.getKey(), sslFile );
      }
      
      public String getSSLFile()
      {
            return configurations.get( ConfigKeys.SSL_FILE.getKey() );
      }
      
      /**
       * Kept as text with no range or format check; saveConfigurations writes it out as -Dporta.
       */
      public void setPort( String port )
      {
            configurations.put( ConfigKeys.PORTA.getKey(), port );
      }
      
      /**
       * Comes from the bundled version resource read at construction, never from the options file.
       */
      public String getVersao()
      {
            return fullVersion;
      }
      
      public String getPorta()
      {
            return configurations.get( ConfigKeys.PORTA.getKey() );
      }
      
      public String getEmpresa()
      {
            return configurations.get( ConfigKeys.EMPRESA.getKey() );
      }

      /**
       * Returns the whole option line, such as -Xms256m, not a bare number.
       */
      public String getMinHeap()
      {
            return configurations.get( ConfigKeys.JVM_XMS.getKey() );
      }

      public String getMaxHeap()
      {
            return configurations.get( ConfigKeys.JVM_XMX.getKey() );
      }
      
      /**
       * Derives megabytes from the minimum heap entry by deleting every non-digit: "-Xms256m"
       * gives 256 and "-Xms1024m" gives 1024. Units are not converted, so "-Xms2g" yields 2. An
       * entry with no digits becomes "" and new Integer throws NumberFormatException.
       */
      public int getMemoryValue()
      {
            String confValue = configurations.get( ConfigKeys.JVM_XMS.getKey() ).replaceAll( "\\D+", "" );
            return new Integer( confValue );
      }
      
      /**
       * Boolean.parseBoolean ignores case and gives false for null or for any text other than
       * true.
       */
      public boolean showInitScreen()
      {
            String showString = configurations.get( ConfigKeys.SHOW_INIT_SCREEN.getKey() );
            return Boolean.parseBoolean( showString );
      }
      
      /**
       * Stored as the text true or false, which showInitScreen parses back.
       */
      public void setShowInitScreen( boolean show )
      {
            Boolean doShow = new Boolean( show );
            configurations.put( ConfigKeys.SHOW_INIT_SCREEN.getKey(), doShow.toString() );
      }
      
      /**
       * Sets the minimum and maximum heap to the same size, with a floor of 256 megabytes. 128
       * gives -Xms256m and -Xmx256m; 1024 gives -Xms1024m and -Xmx1024m. The entries use the same
       * whole-line form that the parser stores, so saveConfigurations writes them verbatim.
       */
      public void setMemoryUse( int value )
      {
            if ( value < 256 )
            {
                  value = 256;
            }
            Integer memSize = new Integer( value );
            configurations.put( ConfigKeys.JVM_XMS.getKey(), "-Xms" + memSize.toString() + "m" );
            configurations.put( ConfigKeys.JVM_XMX.getKey(), "-Xmx" + memSize.toString() + "m" );
      }
      
      public String getDataType()
      {
            return configurations.get( ConfigKeys.DATA_TYPE.getKey() );
      }
      
      /**
       * An exact, case-sensitive match on database; the default ram and any other value count as
       * false.
       */
      public boolean isDataBase()
      {
            return "database".equals( this.getDataType() );
      }
      
      public void setDataType( String dataType )
      {
            configurations.put( ConfigKeys.DATA_TYPE.getKey(), dataType );
      }
      
      // inicio -- integracao via serial
      public String getPortaBalanca()
      {
            return configurations.get( ConfigKeys.PORTA_BALANCA.getKey() );
      }
      
      /**
       * Written on save as -DbalancaPort; the default is COM1.
       */
      public void setPortaBalanca( String port )
      {
            configurations.put( ConfigKeys.PORTA_BALANCA.getKey(), port );
      }
      
      public Object getQtdDigDisplay()
      {
            return configurations.get( ConfigKeys.QTD_DIGITOS.getKey() );
      }
      public void setQtdDigDisplay( String qtdDigDisplay )
      {
            configurations.put( ConfigKeys.QTD_DIGITOS.getKey(), qtdDigDisplay );
      }
      public String getFrequencia()
      {
            return configurations.get( ConfigKeys.FREQUENCIA.getKey() );
      }
      public void setFrequencia( String frequencia )
      {
            configurations.put( ConfigKeys.FREQUENCIA.getKey(), frequencia );
      }
      public String getIntegrBalanca()
      {
            return configurations.get( ConfigKeys.INTEGR_BALANCA.getKey() );
      }
      public void setIntegrBalanca( String integrBalanca )
      {
            configurations.put( ConfigKeys.INTEGR_BALANCA.getKey(), integrBalanca );
      }
      /**
       * Timeouts are kept as text; callers must parse them, and the defaults are 30 for timeout
       * and 10 for timeout_print.
       */
      public String getTimeOut()
      {
      	return configurations.get( ConfigKeys.TIMEOUT.getKey() );
      }
      
      /**
       * timeBuffer has a default but no branch in the parser and no line on save, so it holds the
       * default unless setTimeBuffer changes it during this run.
       */
      public String getTimeBuffer()
      {
      	return configurations.get( ConfigKeys.TIMEBUFFER.getKey() );
      }
      
      public String getTimeOutPrint()
      {
      	return configurations.get( ConfigKeys.TIMEOUT_PRINT.getKey() );
      }
      public String getNome()
      {
            return configurations.get( ConfigKeys.INTEGR_BALANCA.getKey() );
      }
      public void setNome( String integrBalanca )
      {
            configurations.put( ConfigKeys.INTEGR_BALANCA.getKey(), integrBalanca );
      }
      /**
       * @return the impressaoPacotes
       */
      public String getImpressaoPacotes()
      {
      	return configurations.get( ConfigKeys.IMPRESSAO_PACOTES.getKey() );
      }
      /**
       * Indica se deve ignorar a impressora padrao
       */
      public boolean getIgnoreDefaultPrinter()
      {
      	String value = configurations.get( ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey() );
      	// null counts as false. Otherwise the value is trimmed and compared ignoring case, so "
      	// TRUE " gives true and "yes" gives false.
      	return value == null ? false : "true".equalsIgnoreCase( value.trim() );
      }
      /**
       * Indica o numero de tentativas de reimpressao
       */
      public String getTentativasReimpressao()
      {
      	return configurations.get( ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey() );
      }
      
      // fim -- integracao via serial
      
      public void setTimeOut( String timeOut )
      {
      	configurations.put( ConfigKeys.TIMEOUT.getKey(), timeOut );      	
      }
      
      public void setTimeBuffer( String timeBuffer )
      {
      	configurations.put( ConfigKeys.TIMEBUFFER.getKey(), timeBuffer );      	
      }
      
      public void setTimeOutPrint( String timeOut )
      {
      	configurations.put( ConfigKeys.TIMEOUT_PRINT.getKey(), timeOut );      	
      }
      /**
       * @param impPacotes the impressaoPacotes to set
       */
      public void setImpressaoPacotes( String impPacotes )
      {
      	configurations.put( ConfigKeys.IMPRESSAO_PACOTES.getKey(), impPacotes );      	
      }
      
      /**
       * Stored as the text true or false, which the getter above reads back.
       */
      public void setIgnoreDefaultPrinter( boolean value )
      {
      	configurations.put( ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey(), String.valueOf( value ) );
      }
      
      public void setTentativasReimpressao( String tentativas )
      {
      	configurations.put( ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey(), tentativas );      	
      }
      
      /**
       * Kept on the instance rather than in the map, so the options file never reads or writes it;
       * it starts false.
       */
      public Boolean getWebConnectionEmbarcado()
      {
            return this.webConnectionEmbarcado;
      }
      
      public void setWebConnectionEmbarcado( boolean embarcado )
      {
            this.webConnectionEmbarcado = embarcado;
      }
      
      /**
       * empresa_webConnection has no default and no parser branch, so this stays null until
       * setEmpresaWebConnectionEmbarcado is called.
       */
      public String getEmpresaWebConnectionEmbarcado()
      {
            return configurations.get( ConfigKeys.EMPRESA_WEBCONNECTION.getKey() );
      }
      
      public void setEmpresaWebConnectionEmbarcado( String empresa )
      {
            configurations.put( ConfigKeys.EMPRESA_WEBCONNECTION.getKey(), empresa );
      }
      
      public String getPortaWebSocket()
      {
            return configurations.get( ConfigKeys.PORTA_WEBSOCKET.getKey() );
      }
      
      public void setPortaWebSocket( String port )
      {
            configurations.put( ConfigKeys.PORTA_WEBSOCKET.getKey(), port );
      }
      
      /**
       * modoTS lives only in memory: the parser has no branch for it and saveConfigurations writes
       * no line for it, so each start begins from the default false.
       */
      public void setModoTS( Boolean isModoTS )
      {
            configurations.put( ConfigKeys.IS_MODO_TS.getKey(), ( isModoTS ? "true" : "false" ) );
      }
      
      /**
       * Parses the stored text; a value other than true, in any case, gives false.
       */
      public boolean isModoTS()
      {
            return Boolean.parseBoolean( configurations.get( ConfigKeys.IS_MODO_TS.getKey() ) );
      }
      
      public String getPathWCEmbedded()
      {
            return pathWCEmbedded;
      }
      
      /**
       * Debug is derived from the production flag and is true only when that flag is exactly
       * false. When the file has no -Dwc.production.version line the key is absent and this
       * returns false.
       */
      public Boolean isDebug()
      {
            return "false".equals( configurations.get( ConfigKeys.IS_PRODUCTION.getKey() ) );
      }
      
      /**
       * Inverts the value: debug true stores production false, and debug false stores production
       * true.
       */
      public void setIsDebug( Boolean isDebug )
      {
            configurations.put( ConfigKeys.IS_PRODUCTION.getKey(), ( isDebug ? "false" : "true" ) );
      }
      
      /**
       * An exact, case-sensitive match on true, unlike getIgnoreDefaultPrinter, which trims and
       * ignores case.
       */
      public Boolean isDesfazTef()
      {
            return "true".equals( configurations.get( ConfigKeys.IS_DESFAZ_TEF.getKey() ) );
      }
      
      public void setIsDesfazTef( Boolean isDesfazTef )
      {
            configurations.put( ConfigKeys.IS_DESFAZ_TEF.getKey(), ( isDesfazTef ? "true" : "false" ) );
      }
      
      /**
       * Same exact match on true as isDesfazTef; the default is false.
       */
      public Boolean isUsarNovoSiTef()
      {
            return "true".equals( configurations.get( ConfigKeys.IS_USAR_NOVO_SITEF.getKey() ) );
      }
      
      public void setIsUsarNovoSiTef( Boolean isUsarNovoSiTef )
      {
            configurations.put( ConfigKeys.IS_USAR_NOVO_SITEF.getKey(), ( isUsarNovoSiTef ? "true" : "false" ) );
      }
      
      //integracoes - configuracao do ano para importacao do SPED ECF
      public void setAnoImportacaoSpedECF( String anoImportacaoSpedECF )
      {
      	configurations.put( ConfigKeys.ANO_IMPORT_ECF.getKey(), anoImportacaoSpedECF );
      }
      
      /**
       * No default, so this returns null until the file or the setter supplies a value.
       */
      public String getAnoImportacaoSpedECF()
      {
            return configurations.get( ConfigKeys.ANO_IMPORT_ECF.getKey() );
      }
      
      public String getImpressoraBalancaPdv()
      {
            return configurations.get( ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey() );
      }
      
      public void setImpressoraBalancaPdv( String impressoraBalancaPdv )
      {
            configurations.put( ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey(), impressoraBalancaPdv );
      }
      
      public String getPortaComunicaoBalancaPdv()
      {
            return configurations.get( ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey() );
      }
      
      public void setPortaComunicacaoBalancaPdv( String portaComunicacaoBalancaPdv )
      {
            configurations.put( ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey(), portaComunicacaoBalancaPdv );
      }
      
      /**
       * Rewrites the options file from the map in a fixed order: heap lines, then -D options, then
       * the fixed JVM flags, then the conditional lines. The option names match what
       * readPropertiesFile looks for, apart from -Dversao and the fixed flags, which the parser
       * passes over. Returns true only when every write and the close succeed; an IOException is
       * printed and gives false.
       */
      public boolean saveConfigurations()
      {
            boolean success = false;
            String eol = System.getProperty( "line.separator" );
            Writer output = null;
            try
            {
                  // Opening a PrintWriter on the file truncates it, and the empty print simply
                  // closes it again before the file is reopened in append mode. If a later write
                  // fails, the file keeps only the lines written before the failure.
                  PrintWriter writer = new PrintWriter( CONFIG_FILE );
                  writer.print( "" );
                  writer.close();
                  output = new BufferedWriter( new FileWriter( CONFIG_FILE, true ) );
                  // Heap entries already hold the whole option line, so they are written without a
                  // name prefix.
                  output.write( configurations.get( ConfigKeys.JVM_XMS.getKey() ) + eol );
                  output.write( configurations.get( ConfigKeys.JVM_XMX.getKey() ) + eol );
                  output.write( "-DdataType=" + configurations.get( ConfigKeys.DATA_TYPE.getKey() ) + eol );
                  output.write( "-Dempresa=" + configurations.get( ConfigKeys.EMPRESA.getKey() ) + eol );
                  output.write( "-Dporta=" + configurations.get( ConfigKeys.PORTA.getKey() ) + eol );
                  // skwHost is written only when it is set. The other keys are written
                  // unconditionally, and string concatenation writes a missing value as the text
                  // null, which the parser reads back as that text.
                  if ( configurations.get( ConfigKeys.SKW_HOST.getKey() ) != null )
                  {
                        output.write( "-DskwHost=" + configurations.get( ConfigKeys.SKW_HOST.getKey() ) + eol );
                  }
                  // Quotes are written only around dirECF, tipoExec, anoImportacaoSpedECF and
                  // integrBalanca. Those are exactly the keys that readPropertiesFile reads with quote
                  // removal.
                  output.write( "-DdirECF=\"" + configurations.get( ConfigKeys.DIR_ECF.getKey() ) + "\"" + eol );
                  output.write( "-DsslKey=" + configurations.get( ConfigKeys.SSL_KEY.getKey() ) + eol );
                  output.write( "-DsslFile=" + configurations.get( ConfigKeys.SSL_FILE.getKey() ) + eol );
                  // The parser has no branch for versao, so this line is not read back into the
                  // map.
                  output.write( "-Dversao=" + fullVersion + eol );
                  output.write( "-DtipoExec=\"" + configurations.get( ConfigKeys.TIPO_EXEC.getKey() ) + "\"" +  eol );
                  // integracoes
                  output.write( "-DusaSPEDECF=" + configurations.get( ConfigKeys.USA_SPED_ECF.getKey() ) + eol );
                  output.write( "-DanoImportacaoSpedECF=\"" + configurations.get( ConfigKeys.ANO_IMPORT_ECF.getKey() ) + "\"" + eol );
                  output.write( "-DusaPESMULT=" + configurations.get( ConfigKeys.USA_MULT_BAL.getKey() ) + eol );
                  // inicio -- integracao via serial
                  output.write( "-DintegrBalanca=\"" + configurations.get( ConfigKeys.INTEGR_BALANCA.getKey() ) + "\"" + eol );
                  output.write( "-DbalancaPort=" + configurations.get( ConfigKeys.PORTA_BALANCA.getKey() ) + eol );
                  output.write( "-Dfrequencia=" + configurations.get( ConfigKeys.FREQUENCIA.getKey() ) + eol );
                  output.write( "-DqtdDigDisplay=" + configurations.get( ConfigKeys.QTD_DIGITOS.getKey() ) + eol );
                  output.write( "-Dtimeout=" + configurations.get( ConfigKeys.TIMEOUT.getKey() ) + eol );
                  output.write( "-Dtimeout_print=" + configurations.get( ConfigKeys.TIMEOUT_PRINT.getKey() ) + eol );
                  output.write( "-Dtentativas_reimpressao=" + configurations.get( ConfigKeys.TENTATIVAS_REIMPRESSAO.getKey() ) + eol );
                  // fim -- integracao via serial
                  output.write( "-Dimpressao_pacotes=" + configurations.get( ConfigKeys.IMPRESSAO_PACOTES.getKey() ) + eol );
                  output.write( "-Dignorar_impressora_padrao=" + configurations.get( ConfigKeys.IGNORE_DEFAULT_PRINTER.getKey() ) + eol );
                  output.write( "-DportaWebSocket=" + configurations.get( ConfigKeys.PORTA_WEBSOCKET.getKey() ) + eol );
                  output.write( "-Dimpressora_abertura_pdv=" + configurations.get( ConfigKeys.IMPRESSORA_ABERTURA_PDV.getKey() ) + eol );
                  output.write( "-Dporta_comunicacao_balanca_pdv=" + configurations.get( ConfigKeys.PORTA_COMUNICAO_BALANCA_PDV.getKey() ) + eol );
                  output.write( "-DisDesfazTef=" + configurations.get( ConfigKeys.IS_DESFAZ_TEF.getKey() ) + eol );
                  output.write( "-DisUsarNovoSiTef=" + configurations.get( ConfigKeys.IS_USAR_NOVO_SITEF.getKey() ) + eol );
                  // These flags come from DefaultConfigs and are written on every save, whatever
                  // the map holds.
                  output.write( DefaultConfigs.PERM_SIZE.getValue() + eol );
                  output.write( DefaultConfigs.MAX_PERM_SIZE.getValue() + eol );
                  output.write( DefaultConfigs.MARK_SWEEP.getValue() + eol );
                  output.write( DefaultConfigs.CLASS_UNLOADING.getValue() + eol );
                  output.write( DefaultConfigs.PERM_GEN_SWEEP.getValue() + eol );
                  output.write( DefaultConfigs.USE_TLAB.getValue() + eol );
                  // -server is added unless sun.arch.data.model reports exactly 32, so a JVM that
                  // does not set the property also gets it.
                  if ( !"32".equals( System.getProperty( "sun.arch.data.model" ) ) )
                  {
                        output.write( DefaultConfigs.SERVER.getValue() + eol );
                  }
                  // The init-screen setting is saved only on Mac, as mostraIniciais=value with no
                  // -D prefix; the parser finds it by substring either way. On other systems it
                  // returns to the default on the next start.
                  if ( InstallUtils.isMac() )
                  {
                        output.write( ConfigKeys.SHOW_INIT_SCREEN.getKey() + "=" + configurations.get( ConfigKeys.SHOW_INIT_SCREEN.getKey() ) + eol );
                  }
                  // Written as key=value on every successful save, because the key string already
                  // includes -D. If the flag was never set the line reads =null, and isDebug
                  // treats that as not debug.
                  output.write( ConfigKeys.IS_PRODUCTION.getKey() + "=" + configurations.get( ConfigKeys.IS_PRODUCTION.getKey() ) + eol );
                  output.flush();
                  output.close();
                  success = true;
            }
            catch ( IOException e )
            {
                  e.printStackTrace();
            }
            return success;
      }
      
      /**
       * Appends the text to the options file exactly as given, with no line separator, so the
       * caller has to supply one. An instance must exist first, because CONFIG_FILE is set only by
       * the constructor. The map is not updated, and the next saveConfigurations truncates the
       * file, dropping any appended line it does not write itself.
       */
      public static void addConfigLine( String line )
      {
            Writer output = null;
            try
            {
                  output = new BufferedWriter( new FileWriter( CONFIG_FILE, true ) );
                  output.write( line );
                  output.flush();
                  output.close();
            }
            catch ( IOException e )
            {
                  e.printStackTrace();
            }
      }
      
      /**
       * Appends the marker text do reload to the reload path chosen by the constructor, so an
       * instance must exist before this is called. Each call appends again rather than replacing
       * the file, and failures are only printed.
       */
      public static void createReloadFile()
      {
            String path = DO_RELOAD_FILE;
            File reloadFile = new File( path );
            Writer output = null;
            try
            {
                  output = new BufferedWriter( new FileWriter( reloadFile, true ) );
                  output.write( "do reload" );
                  output.flush();
                  output.close();
            }
            catch ( IOException e )
            {
                  e.printStackTrace();
            }
            finally
            {
                  if ( output != null )
                  {
                        try
                        {
                              output.close();
                        }
                        catch ( IOException e )
                        {
                              e.printStackTrace();
                        }
                  }
            }
      }
      
      /**
       * Each string serves both as a map key and as the substring that readPropertiesFile searches
       * for. Renaming one therefore changes which file lines it picks up, and can make it shadow,
       * or be shadowed by, another key that contains it.
       */
      private static enum ConfigKeys
      {
            /**
             * IS_PRODUCTION's string includes the -D prefix because saveConfigurations writes it
             * as key=value with no prefix of its own.
             */
            EMPRESA( "empresa" ), PORTA( "porta" ), PORTA_WEBSOCKET( "portaWebSocket" ), IS_MODO_TS( "modoTS" ), JVM_XMS( "minHeap" ), JVM_XMX( "maxHeap" ), SHOW_INIT_SCREEN( "mostraIniciais" ), DATA_TYPE( "dataType" ), SKW_HOST( "skwHost" ), DIR_ECF( "dirECF" ), SSL_KEY( "sslKey" ), SSL_FILE( "sslFile" ), TIPO_EXEC( "tipoExec" ), USA_SPED_ECF( "usaSPEDECF" ), USA_MULT_BAL( "usaPESMULT" ), INTEGR_BALANCA( "integrBalanca" ), PORTA_BALANCA( "balancaPort" ), QTD_DIGITOS( "qtdDigDisplay" ), FREQUENCIA( "frequencia" ), TIMEOUT( "timeout" ), NOME( "nome" ), TIMEOUT_PRINT( "timeout_print" ), IMPRESSAO_PACOTES( "impressao_pacotes" ), IGNORE_DEFAULT_PRINTER( "ignorar_impressora_padrao" ), TENTATIVAS_REIMPRESSAO( "tentativas_reimpressao" ), EMBARCADO( "embarcado" ), EMPRESA_WEBCONNECTION( "empresa_webConnection" ), IS_PRODUCTION( "-Dwc.production.version" ), ANO_IMPORT_ECF( "anoImportacaoSpedECF" ), TIMEBUFFER( "timeBuffer" ),  IMPRESSORA_ABERTURA_PDV( "impressora_abertura_pdv" ), IS_DESFAZ_TEF( "isDesfazTef" ), IS_USAR_NOVO_SITEF( "isUsarNovoSiTef" ), PORTA_COMUNICAO_BALANCA_PDV( "porta_comunicacao_balanca_pdv" );
            
            private String value;
            
            private ConfigKeys( String value )
            {
                  this.value = value;
            }
            
            public String getKey()
            {
                  return value;
            }
      }
      
      /**
       * Holds default map values, resource and options file names, app names, and the JVM flags
       * written on every save. Only the entries named in loadDefaultConfigs become map defaults.
       */
      public static enum DefaultConfigs
      {
            /**
             * WINDOWS_CONF and MAC_CONF are the options file names the constructor picks by
             * operating system code.
             */
            EMPRESA( "meldaria" ), PORTA( "9096" ), PORTA_WEBSOCKET( "9098" ), IS_MODO_TS( "false" ), JVM_XMS( "-Xms256m" ), JVM_XMX( "-Xmx512m" ), CONFIG_BALANCA( "ini.txt" ), MELDARIA_ICON( "media/sankhyasmall.png" ), JIVA_ICON( "media/jivasmall.png" ), WINDOWS_CONF( "web_connection.l4j.ini" ), MAC_CONF( "web_conn.conf" ), MELDARIA_APP_NAME( "Meldaria web connection" ), JIVA_APP_NAME( "Jiva web connection" ), SHOW_INIT_SCREEN( "true" ), DATA_TYPE( "ram" ), PERM_SIZE( "-XX:PermSize=256m" ), MAX_PERM_SIZE( "-XX:MaxPermSize=256m" ), MARK_SWEEP( "-XX:+UseConcMarkSweepGC" ), CLASS_UNLOADING( "-XX:+CMSClassUnloadingEnabled" ), PERM_GEN_SWEEP( "-XX:+CMSPermGenSweepingEnabled" ), USE_TLAB( "-XX:+UseTLAB" ), SERVER( "-server" ), SSL_KEY( "meldaria" ), SSL_FILE( "meldaria.jks" ), DIR_ECF( "C:/Arquivos de Programas RFB/Programas SPED/ECF/recursos/tabelas" ), TIPO_EXEC( "Ao iniciar web connection" ), FOLDER_ICON( "media/folder_close_menu.png" ), 
            // integracoes
            USA_SPED_ECF( "false" ), USA_MULT_BAL( "false" ), INTEGR_BALANCA( "Nao usa" ), PORTA_BALANCA( "COM1" ), QTD_DIGITOS( "5" ), FREQUENCIA( "9600" ), TIMEOUT( "30" ), NOME( "" ), TIMEOUT_PRINT( "10" ), IMPRESSAO_PACOTES( "false" ), IGNORE_DEFAULT_PRINTER( "false" ), TENTATIVAS_REIMPRESSAO( "0" ), TIMEBUFFER( "1" ),  IMPRESSORA_ABERTURA_PDV( "Emulador" ), PORTA_COMUNICAO_BALANCA_PDV( "COM22" );
            
            private String value;
            
            private DefaultConfigs( String value )
            {
                  this.value = value;
            }
            
            public String getValue()
            {
                  return value;
            }
      }
      
      public static enum DefaultJVMConfigs
      {
            JVM_XMS( "-Xms256m" ), JVM_XMX( "-Xmx512m" ), MELDARIA_APP_NAME( "Meldaria web connection" ), JIVA_APP_NAME( "Jiva web connection" ), PERM_SIZE( "-XX:PermSize=256m" ), MAX_PERM_SIZE( "-XX:MaxPermSize=256m" ), MARK_SWEEP( "-XX:+UseConcMarkSweepGC" ), CLASS_UNLOADING( "-XX:+CMSClassUnloadingEnabled" ), PERM_GEN_SWEEP( "-XX:+CMSPermGenSweepingEnabled" ), USE_TLAB( "-XX:+UseTLAB" ), SERVER( "-server" );
            
            private String value;
            
            private DefaultJVMConfigs( String value )
            {
                  this.value = value;
            }
            
            public String getValue()
            {
                  return value;
            }
      }
      
      public String getIconFolder()
      {
            return DefaultConfigs.FOLDER_ICON.getValue();
      }
      
      /**
       * Reads the version and build.number properties from the webconnection.ivb resource, looked
       * up relative to WebConnectionMain's package, and joins them with b: version 3.1 with build
       * 42 gives 3.1b42. Any exception falls back to 2.0b1, including a missing resource, for
       * which load receives null and throws.
       */
      private void loadWebConnectionVerion()
      {
            InputStream in = null;
            try
            {
                  in = WebConnectionMain.class.getResourceAsStream( "webconnection.ivb" );
                  Properties properties = new Properties();
                  properties.load( in );
                  // A property missing from the resource is joined as the text null rather than
                  // causing a failure.
                  fullVersion = properties.getProperty( "version" ) + "b" + properties.getProperty( "build.number" );
            }
            catch ( Exception e )
            {
                  fullVersion = "2.0b1";
            }
            finally
            {
                  if ( in != null )
                  {
                        try
                        {
                              in.close();
                        }
                        catch ( IOException e )
                        {
                              e.printStackTrace();
                        }
                  }
            }
      }
      
      public static void main( String[] args ) throws Exception
      {
      
      }
      
      /**
       * Returns null until the first instance is constructed and records user.dir.
       */
      public static String getWorkingFolder()
      {
            return WORKING_FOLDER;
      }
      
      /**
       * Set only through setDatabaseFolder during the run; the options file never stores it.
       */
      public String getDatabaseFolder()
      {
            return databaseFolder;
      }
      
      public void setDatabaseFolder( String databaseFolder )
      {
            this.databaseFolder = databaseFolder;
      }
      
}
