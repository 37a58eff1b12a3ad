/*
 * Gives Java methods for a SAT fiscal device by forwarding each call to a FuncoesDllSat
 * implementation. The constructor picks that implementation, either a class named by a system
 * property or a native library loaded through JNA for the given model, and stores it in a static
 * field. The public methods add a random session number and pass the call through. The field is
 * static, so the most recent construction decides which implementation every instance uses.
 */
package br.com.meldaria.sat;

import com.sun.jna.Native;

import java.io.File;
import java.math.BigDecimal;
import java.util.Random;

import org.apache.log4j.Logger;

public class ComunicacaoSat {

	/**
	 * Shared by all instances and replaced by each successful construction.
	 */
	static FuncoesDllSat dllSat;
	private String modelo;

	private static Logger log = Logger.getLogger(ComunicacaoSat.class.getName());
	
	/**
	 * Throws if the model is not accepted or loading fails; when the property is absent, a null
	 * modelo makes the string switch throw NullPointerException.
	 */
	public ComunicacaoSat(String modelo) throws Throwable {
		this.modelo = modelo;
		
		obtemDllByModelo();
	}

	private void obtemDllByModelo() throws Exception{

		// The setting "sat.implementacao" names a Java class implementing FuncoesDllSat that answers
		// in place of the device library (the stand-in br.com.meldaria.sat.SatEmulado).
		String implementacao = System.getProperty("sat.implementacao");
		if (implementacao != null) {
			// The named class needs an accessible no-argument constructor; any reflection failure
			// leaves the constructor with an exception.
			dllSat = (FuncoesDllSat) Class.forName(implementacao).getDeclaredConstructor().newInstance();
			return;
		}

		// Used only for the library suffix: 64 selects "x64" and any other value selects "x86".
		BigDecimal arquitetura = new BigDecimal(System.getProperty("sun.arch.data.model"));

		String dirDll = "";
		
		// Built with Windows separators under the working directory, so a working directory of
		// C:\app gives C:\app\satLib\win32-x86-64.
		dirDll = new File(".").getCanonicalPath()+ "\\satLib\\win32-x86-64";
				
		log.info("DllDIrectoryWithCanonicalPath: "+dirDll);		
		
		// JNA reads jna.library.path while loading, so this has to be set before any
		// Native.loadLibrary call.
		System.setProperty("jna.library.path", dirDll);
		
		switch (modelo) {

		case "DIMEP":
			// On a 64-bit JVM this loads "dimep_dllsat_x64", and on a 32-bit one
			// "dimep_dllsat_x86".
			dllSat = Native.loadLibrary("dimep_dllsat_x"  + (arquitetura.intValue() == 64 ? "64" : "86"), FuncoesDllSat.class);
			break;
		case "ELGIN":
			dllSat = Native.loadLibrary("elgin_dllsat_x"  + (arquitetura.intValue() == 64 ? "64" : "86"), FuncoesDllSat.class);
			break;
		case "TANCA":
			dllSat = Native.loadLibrary("tanca_dllsat_x"  + (arquitetura.intValue() == 64 ? "64" : "86"), FuncoesDllSat.class);
			break;
		// All three MFE models load the same library, "mfe", with no architecture suffix.
		case "MFE_DIMEP":
		case "MFE_ELGIN":	
		case "MFE_TANCA":
			dllSat = Native.loadLibrary("mfe", FuncoesDllSat.class );
			break;

		default:
			throw new Exception("A marca do aparelho informada não é aceita!");
		}
	}

	/**
	 * Returns a number from 0 to 999999 inclusive, using a new Random on each call.
	 */
	private static Integer GetNuSessaoSat()
	{
		Random radom = new Random();

		return radom.nextInt(1000000);
	}


	/**
	 * Draws the session number itself; use the overload below to choose it.
	 */
	public String EnviarDadosVenda(String codAtivacao, String dadosVenda) throws Exception {

		return EnviarDadosVenda(GetNuSessaoSat(),codAtivacao, dadosVenda);

	}

	public String EnviarDadosVenda(int nuSessao, String codAtivacao, String dadosVenda) throws Exception {

		return dllSat.EnviarDadosVenda(nuSessao,codAtivacao, dadosVenda);

	}

	public String CancelarUltimaVenda(String codAtivacao, String chaveCFe, String dadosCancelamento) throws Exception {
		return dllSat.CancelarUltimaVenda(GetNuSessaoSat(), codAtivacao, chaveCFe, dadosCancelamento);
	}

	public String ConsultarSAT() throws Exception {
		return dllSat.ConsultarSAT(GetNuSessaoSat());
	}

	public String AtivarSat(String codAtivacao, String CNPJ, String UF) throws Exception {
		// The certificate number is fixed at 2, and UF must be numeric: "35" becomes 35, while
		// "SP" makes parseInt throw NumberFormatException.
		Integer nuCertificado = 2;
		return dllSat.AtivarSAT(GetNuSessaoSat(), nuCertificado, codAtivacao, CNPJ, Integer.parseInt(UF));
	}

	public String ConsultarStatusOperacional(String codAtivacao) throws Exception {
		return dllSat.ConsultarStatusOperacional(GetNuSessaoSat(), codAtivacao);
	}

	public String AssociarAssinatura(String codAtivacao, String cnpjSoftHouseEmitente, String assinaturaCNPJs) throws Exception {
		return dllSat.AssociarAssinatura(GetNuSessaoSat(), codAtivacao, cnpjSoftHouseEmitente, assinaturaCNPJs);
	}

	public String AtualizarSoftwareSAT(String codAtivacao) throws Exception {
		return dllSat.AtualizarSoftwareSAT(GetNuSessaoSat(), codAtivacao);
	}

	public String ExtrairLogs(String codAtivacao) throws Exception {
		return dllSat.ExtrairLogs(GetNuSessaoSat(), codAtivacao);
	}

	public String TesteFimAFim(String codAtivacao, String dadosVenda) throws Exception {
		return dllSat.TesteFimAFim(GetNuSessaoSat(), codAtivacao, dadosVenda);
	}

	public String ConsultarUltimaSessaoFiscal(String codAtivacao) throws Exception {
		return dllSat.ConsultarUltimaSessaoFiscal(GetNuSessaoSat(), codAtivacao);
	}

}
