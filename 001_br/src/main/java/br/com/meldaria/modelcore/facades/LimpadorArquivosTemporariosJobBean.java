package br.com.meldaria.modelcore.facades;

import com.meldaria.util.SessionFile;

import java.io.File;

/**
 * Limpeza dos arquivos temporários da pasta dos visualizadores (SessionFile.getTempViewerFileDir).
 */
public class LimpadorArquivosTemporariosJobBean {

	public static class TempFileUtil {

		/**
		 * O arquivo guardado com a chave na pasta temporária (fica para a limpeza), ou null se não há.
		 */
		public static File getFile(String chave) {
			if (chave == null) return null;
			File file = new File(SessionFile.getTempViewerFileDir(), chave);
			return chave != null && file.isFile() ? file : null;
		}
	}
}
