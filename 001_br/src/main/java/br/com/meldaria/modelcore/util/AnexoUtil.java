package br.com.meldaria.modelcore.util;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Pasta dos arquivos anexados: a da propriedade de sistema mge.anexos.dir (padrão ~/MeldariaW/Anexos) e, para
 * um anexo incluído numa data, a subpasta ano/mês dela (ex. 2024/05).
 */
public class AnexoUtil {

	public static File getAnexosDir(Timestamp dtInclusao) throws Exception {
		File base = new File(System.getProperty("mge.anexos.dir",
				System.getProperty("user.home") + File.separator + "MeldariaW" + File.separator + "Anexos"));
		return dtInclusao == null ? base : new File(base, new SimpleDateFormat("yyyy" + File.separator + "MM").format(dtInclusao));
	}
}
