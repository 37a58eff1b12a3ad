/*
 * Writes one line of text, with a newline added, to a file, opening and closing it on every call.
 * recordLog puts the file under the relative "log/" directory. Write errors are printed, not
 * thrown.
 */
package br.com.meldaria.balancas.integracao;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class WriterFile {


	public void recordLog(String nome, String text) {
		 recordFile("log/" + nome, text);
	}

	public void recordFile(String caminhoArquivo, String text) {
		recordFile(caminhoArquivo, text, true);
	}

	public void recordFile(String caminhoArquivo, String text, boolean append) {

		BufferedWriter buffWrite = null;

		try {
			// When append is false the file is truncated first.
			buffWrite = new BufferedWriter(new FileWriter(caminhoArquivo, append));
			text += "\n";
			buffWrite.append(text);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buffWrite != null) {
				try {
					buffWrite.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
