package br.com.meldaria.dwf.model.util;

/**
 * Holds the connection settings for Oracle, SQL Server or H2. The JDBC URL and the driver class both
 * come from banco. The setting dwf.model.banco (-D) replaces the kind passed in, so code written for
 * Oracle or SQL Server can be pointed at H2 on this machine.
 */
public class DBConfig {
    
    /**
     * These are the valid values of banco. getURL and getDriverClassName switch on them.
     */
    public static final int ORACLE = 0;
    public static final int SQL_SERVER = 1;
    public static final int H2 = 2;
    
    /**
     * Default listener ports for each database.
     */
    public static final int SQL_SERVER_PORT = 1433;
    public static final int ORACLE_PORT = 1521;
    
    private int banco;
    private int porta;
    private String host;
    private String usuario;
    private String senha;
    private String servico;
    private String instancia;
    private String dataBaseName;
    
    /**
     * Construtor básico da classe
     */
    public DBConfig() {
    }
    
    
    
    
    /**
	 * Construtor básico da classe
	 * @param banco
	 * @param porta 
	 * @param host
	 * @param usuario
	 * @param senha
	 * @param servico
	 */
	public DBConfig(int banco, int porta, String host, String usuario, String senha, String servico) {
		// Oracle form: servico becomes the service name in the URL, and dataBaseName and instancia
		// stay null.
		super();
		this.banco = banco;
		this.porta = porta;
		this.host = host;
		this.usuario = usuario;
		this.senha = senha;
		this.servico = servico;
	}




	/**
	 * Construtor básico da classe
	 * @param banco
	 * @param porta 
	 * @param host
	 * @param usuario
	 * @param senha
	 * @param dataBaseName
	 * @param instancia
	 */
	public DBConfig(int banco, int porta, String host, String usuario, String senha, String dataBaseName, String instancia) {
		// SQL Server form: servico stays null. instancia may be null.
		super();
		this.banco = banco;
		this.porta = porta;
		this.host = host;
		this.usuario = usuario;
		this.senha = senha;
		this.dataBaseName = dataBaseName;
		this.instancia = instancia;
	}



	public String getURL(){
        
        StringBuilder url = new StringBuilder();
        
        switch (getBanco()) {
            case ORACLE:
                url.append("jdbc:oracle:thin:@");
                url.append(host); 
                url.append(":");
                url.append(porta);
                url.append("/");
                url.append(servico);
                break;
            case H2:
                // H2 in Oracle mode. The database is named after the user, because the code passes
                // the user as catalog and schema: host "mem" keeps it in memory, any other host is
                // an H2 server (org.h2.tools.Server -tcp). Missing tables come from dwf-schema.sql.
                String user = usuario.toUpperCase();
                url.append("jdbc:h2:");
                if ("mem".equals(host)) {
                	url.append("mem:").append(user).append(";DB_CLOSE_DELAY=-1");
                } else {
                	url.append("tcp://").append(host).append(":").append(porta).append("/").append(user);
                }
                url.append(";MODE=Oracle;INIT=CREATE SCHEMA IF NOT EXISTS ").append(user);
                url.append("\\;SET SCHEMA ").append(user).append("\\;RUNSCRIPT FROM 'classpath:sql/dwf-schema.sql'");
                break;
            case SQL_SERVER:
                url.append("jdbc:jtds:sqlserver://");
                url.append(host);
                url.append(":");
                url.append(porta);
                url.append(";DatabaseName=");
                url.append(dataBaseName);
                
                // The instance part is left out entirely when instancia is null.
                if(instancia != null){
                	url.append(";instance=");
                	url.append(instancia);
                }
                
                url.append(";useLOBs=false;");
                break;
        }
        
        return url.toString();
    }
    
    /**
     * Returns null when banco is neither ORACLE, SQL_SERVER nor H2.
     */
    public String getDriverClassName(){
    	
    	String result = null;
    	
    	switch (getBanco()) {
        case ORACLE:
        	result = "oracle.jdbc.driver.OracleDriver";
            break;
        case SQL_SERVER:
        	result = "net.sourceforge.jtds.jdbc.Driver";
            break;
        case H2:
        	result = "org.h2.Driver";
            break;
    	}
    	
    	return result;
    }
    
    
    public int getBanco() {
		return Integer.getInteger("dwf.model.banco", banco);
	}

	public void setBanco(int banco) {
		this.banco = banco;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getDataBaseName() {
		return dataBaseName;
	}

	public void setDataBaseName(String dataBaseName) {
		this.dataBaseName = dataBaseName;
	}

	public String getInstancia() {
		return instancia;
	}

	public void setInstancia(String instancia) {
		this.instancia = instancia;
	}
	
	

	
}
