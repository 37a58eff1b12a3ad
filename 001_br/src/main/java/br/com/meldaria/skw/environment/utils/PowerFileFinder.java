/*
 * Walks a file tree from a start file and reports, through an OutputProgress callback, every file
 * name and every archive entry name in which the regular expression finds a match. Files whose
 * names end in .zip, .war, .jar or .ear (case-insensitive) are opened and their entries scanned.
 * Archive entries with those suffixes are read into memory and scanned recursively. Matches inside
 * archives are printed as the archive path, "::", then the entry name. Callers construct it,
 * optionally set the output callback and the recursive and zip flags, then call find.
 */
package br.com.meldaria.skw.environment.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PowerFileFinder {

	private boolean recursive;
	private boolean verifyZipEntries;
	/**
	 * Suffixes compared case-insensitively by isZipFileNamed, so "LIB.JAR" counts as an archive.
	 */
	private String[] sufixZippedFiles;
	private OutputProgress outputProgress;
	private Pattern pattern;
	private File startFind;

	public PowerFileFinder(File startFind, Pattern pattern) {
		this.startFind = startFind;
		this.pattern = pattern;

		this.recursive = true;
		this.verifyZipEntries = true;
		sufixZippedFiles = new String[] { ".zip", ".war", ".jar", ".ear" };
	}

	public static void main(String[] args) {
		// Argumentos: pasta inicial e expressão do nome (padrão: pasta atual e W3CDomHandler.class).
		Pattern pattern = Pattern.compile(args.length > 1 ? args[1] : "W3CDomHandler\\.class");
		// With no arguments the search starts at the working directory and looks for
		// W3CDomHandler.class.
		File dirLocalFind = new File(args.length > 0 ? args[0] : ".");
		PowerFileFinder ff = new PowerFileFinder(dirLocalFind, pattern);

		ff.setOuputProgress(new OutputProgress() {
			@Override
			public void append(String text) {
				System.out.println(text);
			}
		});

		ff.find();
	}

	public void setOuputProgress(OutputProgress outputProgress) {
		this.outputProgress = outputProgress;
	}

	/**
	 * determina se a busca deve ou nao iniciar o processamento dentro dos arquivos
	 * zipados.
	 */
	public void setVerifyZipEntries(boolean verifyZipEntries) {
		this.verifyZipEntries = verifyZipEntries;
	}

	/**
	 * determina se a busca deve ou nao iniciar uma nova busca por sub diretorios
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Synchronized so two threads cannot run the same walk at once, since the walk reads the flags
	 * and the callback. The default callback prints without a newline because every report appends
	 * its own "\n" fragment.
	 */
	public synchronized void find() {
		if (outputProgress == null) {
			outputProgress = new OutputProgress() {
				@Override
				public void append(String text) {
					System.out.print(text);
				}
			};
		}

		recursiveFind(startFind);
	}

	private void recursiveFind(File file) {
		// The start file is tested too, not only its children. Matcher.find matches any substring,
		// so the pattern "Handler" matches "W3CDomHandler.class".
		if (match(file.getName())) {
			outputProgress.append(file.getAbsolutePath());
			outputProgress.append("\n");
		}

		if (recursive && file.isDirectory()) {
			// listFiles returns null on an I/O error, and that directory is then skipped.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					recursiveFind(child);
				}
			}
		}

		// The archive scan is independent of the recursive flag and also applies to the start file
		// itself.
		if (verifyZipEntries) {
			if (isZipFileNamed(file.getName())) {
				String prefix = file.getAbsolutePath();
				try {
					// findZip closes this stream in its finally block. A directory whose name ends
					// in an archive suffix makes FileInputStream throw FileNotFoundException,
					// which is reported as an access error.
					findZip(prefix, new ZipInputStream(new FileInputStream((file))));
				} catch (FileNotFoundException e) {
					outputProgress.append("Erro ao acessar arquivo: ");
					outputProgress.append(file.getAbsolutePath());
					outputProgress.append("\n");
				}
			}
		}
	}

	private boolean match(String name) {
		Matcher m = pattern.matcher(name);
		return m.find();
	}

	private boolean isZipFileNamed(String name) {
		name = name.toUpperCase();
		for (String sufix : sufixZippedFiles) {
			if (name.endsWith(sufix.toUpperCase())) {
				return true;
			}
		}

		return false;
	}

	private void findZip(String parentPrefix, ZipInputStream zin) {
		try {
			ZipEntry entry = null;
			byte[] buff = new byte[4098];
			// Nested entries chain the separator, for example a.ear::lib/b.jar::X.class.
			String currentPrefix = parentPrefix + "::";

			while ((entry = zin.getNextEntry()) != null) {
				if (match(entry.getName())) {
					outputProgress.append(currentPrefix);
					outputProgress.append(entry.getName());
					outputProgress.append("\n");
				}

				// Each nested archive is buffered whole in memory before its entries are scanned.
				if (isZipFileNamed(entry.getName())) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int read = 0;
					// On a ZipInputStream, read returns only the current entry's bytes and gives
					// -1 at the end of that entry.
					while ((read = zin.read(buff)) > 0) {
						bos.write(buff, 0, read);
					}
					bos.flush();

					ByteArrayInputStream entryBin = new ByteArrayInputStream(bos.toByteArray());
					ZipInputStream entryZin = new ZipInputStream(entryBin);
					findZip(currentPrefix + entry.getName(), entryZin);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			outputProgress.append("\nErro ao acessar o conteúdo de ");
			outputProgress.append(parentPrefix);
			outputProgress.append("\n");
		} finally {
			try {
				zin.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Receives text in fragments. Line breaks arrive as separate "\n" calls.
	 */
	public static interface OutputProgress {
		public void append(String text);
	}
}
