/*
 * Reads weight lines from a scale over TCP, using TLS when the address starts with https. getPeso
 * opens the socket on first use through createSocket, wraps it once in a UTF-8 reader and returns
 * one line per call. close drops both the socket and the reader, so the next getPeso reconnects.
 */
package br.com.meldaria.balancas.integracao;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class BalancaTCPIP {
	
	private Socket mSocket; //Conexao
	private BufferedReader mReader; //Leitor da conexao
	private String address;		//Endereco Visor
	private int port = -1;		//Porta Visor
	private int timeOut = 10;	//Timeout em segundos
	 
	private static final Logger log = Logger.getLogger(BalancaTCPIP.class);
	
	public BalancaTCPIP(String address, int port) {
		this.address = address;
		this.port = port;
	}
	
	public BalancaTCPIP(String address, int port, int time) {
		this.address = address;
		this.port = port;
		this.timeOut = time;
	}
	
	public String getPeso() throws Exception {
		 
		this.createSocket();
		
		if(mReader == null) {
			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
		}
		
		// Blocks until a full line arrives or the timeout passes; with the default of 10 seconds
		// the socket's 10000 ms limit makes readLine throw a timeout.
		String linha = mReader.readLine();
		// A null line means the scale closed the stream, so the connection is reset before the
		// error is raised.
		if(linha == null) {
			this.close();
			throw new IOException("Conexão encerrada pela balança");
		}
		return linha;
		
	}
	
	private void createSocket() throws Exception, IOException, UnknownHostException {
		log.info("Criando socket - "+(mSocket != null?"mSocket não estava null":"mSocket estava null"));
		if(mSocket==null) {
			if(StringUtils.isEmpty(address) || port == -1) {
				throw new Exception("Endereço e/ou porta inválidos!");
			}
			log.info("Endereço: "+address+" porta: "+port+" timeOut: "+timeOut+" https : "+(address.startsWith("https")?"Sim":"Não") );
			if(address.startsWith("https")) {
				String host = address.replaceFirst("^https(://)?", "");
				mSocket = SSLSocketFactory.getDefault().createSocket(host, port);
			}else {
				mSocket = SocketFactory.getDefault().createSocket(address, port);
			}
			
			mSocket.setSoTimeout(timeOut * 1000);
		}
	}
	
	
	public void close() {
		try {
			if(mSocket != null) {
				this.mSocket.close();
				this.mSocket = null;
				this.mReader = null;
				log.info("Fechou o socket");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
