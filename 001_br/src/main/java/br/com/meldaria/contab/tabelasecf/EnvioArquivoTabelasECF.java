/*
 * Zips the dynamic ECF table files from the configured directory into a temporary zip, uploads it
 * through UploadArquivos and, on success, rewrites the list file lista.tabelas.ecf.conf.
 * mapTablesFile carries the list between these steps: its lines are keyed by table, and each file
 * sent replaces the entry with its key. The host, directory and year setters must be called before
 * sending. enviarAgora reports the outcome in a dialog.
 */
package br.com.meldaria.contab.tabelasecf;

import com.meldaria.util.DadosNomeArquivoECF;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class EnvioArquivoTabelasECF {

	private String skwHost;

	private String dirPath;
	
	/**
	 * A TreeMap keeps the keys sorted, so the list file is rewritten in key order.
	 */
	private Map<String, String> mapTablesFile = new TreeMap<String, String>();
	
	private File LIST_TABLES_ECF_FILE = new File("lista.tabelas.ecf.conf");
	
	private static final String LIST_TABLES_ECF_PATH = "lista.tabelas.ecf.conf";

	private String anoImportacaoECF;

	/**
	 * With enviarAgora true the list file is not read, so a later rewrite lists only the files
	 * just sent. A missing list file makes this constructor throw.
	 */
	public EnvioArquivoTabelasECF(boolean enviarAgora) throws Exception {
		if(!enviarAgora) {
			readListTablesFile();
		}
	}
	
	public String getSkwHost() {
		return skwHost;
	}

	public void setSkwHost(String skwHost) {
		this.skwHost = skwHost;
	}

	public String getDiretorio() {
		return dirPath;
	}

	public void setDirPath(String path) {
		this.dirPath = path;
	}

	public String getAnoImportacaoECF() {
		return anoImportacaoECF;
	}

	public void setAnoImportacaoECF(String anoImportacaoECF) {
		this.anoImportacaoECF = anoImportacaoECF;
	}
	
	private void readListTablesFile() throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(LIST_TABLES_ECF_FILE));
		try {
		if(reader != null) {
			String fileLine = null;
			while((fileLine = reader.readLine()) != null) {
				// Lines for which getEmptyAsNull gives null are skipped.
				if(StringUtils.getEmptyAsNull(fileLine) != null) {
					String key;
					// The key comes from fixed columns. When the character at index 43 is '_', it
					// is the six characters from index 39 to 44; otherwise it is the four
					// characters from index 39 to 42. A line shorter than 44 characters throws
					// StringIndexOutOfBoundsException.
					if(fileLine.substring(0, 44).charAt(43) == '_') {
						key = fileLine.substring(39, 45);
					} else {
						key = fileLine.substring(39, 43);
					}
					mapTablesFile.put(key, fileLine);
				}
			}
		}
		} finally {
			reader.close();
		}
	}

	public void enviarAgora() throws Exception {
		try {
			DadosProcesso dadosProcesso = enviarArquivoTabelasECF();
			if (dadosProcesso.isSucesso()) {
				JOptionPane.showMessageDialog(null, "O envio do arquivo foi realizado com sucesso.");
			} else {
				JOptionPane.showMessageDialog(null, "Falha no envio das tabelas dinâmicas da ECF.\nMotivo: " + dadosProcesso.getMsgErro());
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Falha no envio das tabelas dinâmicas da ECF.\nMotivo: " + e.getMessage());
		}
	}

	public DadosProcesso enviarArquivoTabelasECF() throws Exception {

		UploadArquivos upload = new UploadArquivos();
		upload.setUrlPath(StringUtils.getEmptyAsNull(skwHost));
		upload.setDirPath(StringUtils.getEmptyAsNull(dirPath));

		DadosProcesso dadosProcesso = null;

		File zipFile = null;
		ZipOutputStream out = null;

		try {

			// A failed validation is returned before any zip is created.
			dadosProcesso = upload.validacoes();

			if (!dadosProcesso.isSucesso()) {
				return dadosProcesso;
			}

			File dirFile = new File(dirPath);

			// The zip is created in the scanned directory. Its "tabelaECF_" name lacks
			// SPEDECF_DINAMICO, so montarListaArquivos does not pick it up.
			zipFile = File.createTempFile("tabelaECF_", ".zip", dirFile);

			out = new ZipOutputStream(new FileOutputStream(zipFile));

			byte[] buf = new byte[1024];

			Map<String, File> mapArquivos = montarListaArquivos(dirFile);

			// With no matching files the error is returned, and the finally block closes the
			// stream and deletes the empty zip.
			if (mapArquivos.size() == 0) {
				dadosProcesso.setErro("Não foram encontradas tabelas para o ano selecionado, selecione outra opção.");
				return dadosProcesso;
			}

			for (Map.Entry<String, File> map : mapArquivos.entrySet()) {
				File file = map.getValue();
				adicionarArquivo(file, out, buf);
				mapTablesFile.put(map.getKey(), file.getName());
			}

			// The stream is closed before the upload so the zip is complete on disk.
			out.close();

			// A failed upload returns an error and leaves the list file as it was.
			if (!upload.sendFile(zipFile.getPath())) {
				dadosProcesso.setErro("Não foi possível fazer upload do arquivo zipado.");
				return dadosProcesso;
			}

			// Após enviar o arquivo atualizo a lista das tabelas enviadas
			updateListTable();

		} catch (Exception e) {
			// Exceptions become an error result instead of being thrown. dadosProcesso is still
			// null only when validacoes itself threw.
			if (dadosProcesso == null) {
				dadosProcesso = new DadosProcesso();
			}
			dadosProcesso.setErro(e.getMessage());
			return dadosProcesso;
		} finally {
			if (out != null) {
				out.close();
			}
			// The temporary zip is deleted whether or not it was sent.
			if (zipFile != null) {
				zipFile.delete();
			}
		}

		return dadosProcesso;

	}

	private Map<String, File> montarListaArquivos(File dir) throws Exception {
		DadosNomeArquivoECF arquivoNovo;
		Map<String, File> mapFiles = new TreeMap<String, File>();
		
		// listFiles returns null when dirPath is not a readable directory, and the resulting
		// exception becomes the caller's error result.
		for (File file : dir.listFiles()) {
			String nomeArquivo = file.getName();
			
			// Files are taken when the name has SPEDECF_DINAMICO and the selected year but not
			// REGRAS, or has SPEDECF_LOCAL$SPEDECF_PARTEB_PADRAO in any year. Files with a null
			// key are skipped, and a later file with the same key replaces an earlier one.
			if((!nomeArquivo.contains("REGRAS") && nomeArquivo.contains("SPEDECF_DINAMICO") && nomeArquivo.contains(anoImportacaoECF)) 
			|| (nomeArquivo.contains("SPEDECF_LOCAL$SPEDECF_PARTEB_PADRAO"))) {
					arquivoNovo = new DadosNomeArquivoECF(nomeArquivo);
					if (arquivoNovo.getKey() != null) {
						mapFiles.put(arquivoNovo.getKey(), file);
					}
			}
		}
		return mapFiles;
	}

	private void adicionarArquivo(File file, ZipOutputStream out, byte[] buf) throws Exception {

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			out.putNextEntry(new ZipEntry(file.getName()));
			int len;
			// read returns -1 at end of file, so the data is copied in chunks of up to 1024 bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}
	
	/**
	 * This rewrites the list from mapTablesFile in key order: the lines read at construction, with
	 * the files just sent in place of those with the same key.
	 */
	private void updateListTable() throws Exception  {
		Writer output = null;
		String eol = System.getProperty("line.separator");
		try {
			// Limpa o arquivo
			PrintWriter writer;
			// Opening a PrintWriter empties the file; it is then reopened in append mode to write
			// the map's lines.
			writer = new PrintWriter(LIST_TABLES_ECF_FILE);
			writer.print("");
			writer.close();
			
			output = new BufferedWriter(new FileWriter(LIST_TABLES_ECF_FILE, true));
			for(Map.Entry<String, String> map: mapTablesFile.entrySet()) {
				output.write(map.getValue() + eol);
			}
			
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}


}
