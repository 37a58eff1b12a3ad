/*
 * Builds ZIP archives either in memory, returning the archive bytes, or on disk from a directory
 * tree. It also offers helpers that add entries to a caller-owned ZipOutputStream, and helpers
 * that split an entry name into a simple name and a parent path. The in-memory methods wrap a
 * ByteArrayOutputStream in a ZipOutputStream, write each entry, and close the zip stream before
 * reading the bytes. zipDirectory gathers absolute paths with recursiveFileFind and turns each one
 * into a '/'-separated name by cutting a fixed prefix length. The File overloads of putZipEntry
 * walk a tree recursively, using each directory's name as the prefix for its children.
 */
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	
	/**
	 * Used as the initial capacity of the in-memory archive buffers and as the default copy-buffer
	 * size for putZipEntry; the byte buffers grow past it as needed.
	 */
	private final static int BUFF_SIZE = 1024;

	public static void main(String[] args) throws Exception
	{

	}

	/**
	 * Gera um pacote Zip
	 * 
	 * @param entriesNamesAndContents
	 * @return
	 * @throws Exception
	 */
	public static byte[] zip(Map<String, byte[]> entriesNamesAndContents) throws Exception
	{

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
		ZipOutputStream zos = new ZipOutputStream(byteArray);
		// Entries follow the map's iteration order, so a LinkedHashMap keeps the caller's order;
		// each key becomes the entry path exactly as given.
		Iterator<Map.Entry<String, byte[]>> mapIte = entriesNamesAndContents.entrySet().iterator();
		while (mapIte.hasNext())
		{
			Map.Entry<String, byte[]> entry = mapIte.next();
			zos.putNextEntry(new ZipEntry(entry.getKey()));
			zos.write(entry.getValue());
			zos.flush();
			zos.closeEntry();
		}
		// Closing writes the ZIP central directory into byteArray; bytes taken before this would
		// not form a complete archive.
		zos.close();

		return byteArray.toByteArray();
	}

	/**
	 * Like the map version for one entry: the result holds exactly one entry named entryName with
	 * content as its data.
	 */
	public static byte[] zip(String entryName, byte[] content) throws IOException
	{
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(BUFF_SIZE);
		ZipOutputStream zos = new ZipOutputStream(byteArray);
		zos.putNextEntry(new ZipEntry(entryName));
		zos.write(content);
		zos.flush();
		zos.closeEntry();
		zos.close();

		return byteArray.toByteArray();
	}

	/**
	 * Compacta um diretorio e todo o seu conteudo no arquivo indicado.
	 * 
	 * @param dir
	 * @param zipFilePath
	 * @param includeRoot se o proprio diretorio deve constar como raiz no zip
	 * @throws IOException
	 */
	public static void zipDirectory(File dir, String zipFilePath, boolean includeRoot) throws IOException
	{

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		InputStream in = null;
		byte[] buffer = new byte[2048];

		List<String> fileNames;

		int offset;

		// Paths come back absolute, with each directory listed before its contents, because
		// recursiveFileFind records an item before descending into it.
		fileNames = recListFiles(dir);
		fileNames.add(dir.getAbsolutePath());// incluir a raiz pra realizar devidos tratamentos posteriores

		// The offset is how many leading characters are cut from every absolute path. For dir
		// /tmp/a with includeRoot true it is len("/tmp")+1 = 5, so /tmp/a/b.txt becomes a/b.txt;
		// with includeRoot false it is len("/tmp/a")+1 = 7, giving b.txt.
		if (includeRoot)
			offset = dir.getAbsoluteFile().getParent().length() + 1;
		else
		{
			offset = dir.getAbsolutePath().length() + 1;
			// The root's own path is shorter than this offset, so leaving it in the list would
			// make substring throw below.
			fileNames.remove(dir.getAbsolutePath());
		}
		try
		{
			fos = new FileOutputStream(zipFilePath);
			zos = new ZipOutputStream(fos);

			for (String fileName : fileNames)
			{

				// Swapping the platform separator gives ZIP-style names, e.g. a\b.txt on Windows
				// becomes a/b.txt.
				String normalizedFileName = fileName.substring(offset).replace(File.separatorChar, '/');// Normaliza path

				// Only regular files get an entry; directories, the root included, are skipped, so
				// an empty directory leaves nothing in the archive.
				boolean isFile = new File(fileName).isFile();

				if (isFile)
				{
					ZipEntry ze = new ZipEntry(normalizedFileName);
					zos.putNextEntry(ze);
					in = new FileInputStream(fileName);
					int len;
					while ((len = in.read(buffer)) > 0)
					{
						zos.write(buffer, 0, len);
					}
					in.close();
				}

				zos.flush();
				zos.closeEntry();
			}
		}

		finally
		{
			if (in != null)
				in.close();

			if (zos != null)
				zos.close();

			if (fos != null)
				fos.close();
		}

		zos.flush();
		zos.close();
		fos.close();
	}

	private static void recursiveFileFind(File dir, List<String> fileList)
	{
		// listFiles returns null when dir is not a directory or cannot be read, which ends that
		// branch without error.
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File file : list)
		{
			// Directories are recorded too, before their contents, so the list mixes files and
			// directories.
			fileList.add(file.getAbsolutePath());
			if (file.isDirectory())
			{
				recursiveFileFind(file, fileList);
			}
		}
	}

	private static List<String> recListFiles(File dir)
	{
		List<String> list = new ArrayList<String>();
		recursiveFileFind(dir, list);
		return list;
	}

	public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream) throws Exception
	{
		putZipEntry(zos, entryName, entryInputStream, BUFF_SIZE);
	}

	/**
	 * Copies the stream into one new entry until read signals end of stream. Neither stream is
	 * closed here, so the caller keeps ownership and can write several entries to one zos.
	 */
	public static void putZipEntry(ZipOutputStream zos, String entryName, InputStream entryInputStream, int buffSize) throws Exception
	{
		zos.putNextEntry(new ZipEntry(entryName));
		byte[] buff = new byte[buffSize];

		int length;
		while ((length = entryInputStream.read(buff)) > 0)
		{
			zos.write(buff, 0, length);
		}

		zos.closeEntry();
	}

	public static void putZipEntry(ZipOutputStream zos, File file) throws Exception
	{
		putZipEntry(zos, file, null);
	}

	public static void putZipEntry(ZipOutputStream zos, File file, String prefix) throws Exception
	{
		putZipEntry(zos, file, prefix, BUFF_SIZE);
	}

	/**
	 * Entry names follow the prefix chain: a directory docs holding a.txt yields docs/a.txt with
	 * prefix null, and out/docs/a.txt with prefix out.
	 */
	public static void putZipEntry(ZipOutputStream zos, File file, String prefix, int buffSize) throws Exception
	{

		FileInputStream fis = null;

		try
		{
			String entryName = null;
			if (prefix == null)
			{
				entryName = file.getName();
			}
			else
			{
				entryName = prefix + "/" + file.getName();
			}

			if (file.isFile())
			{
				fis = new FileInputStream(file);
				ZipUtils.putZipEntry(zos, entryName, fis, buffSize);
				fis.close();
				return;
			}
			else if (!file.isDirectory())
			{
				return;
			}
			// A directory's name becomes the prefix for its children; it gets no entry of its own,
			// so an empty directory, or one whose listing is null, adds nothing.
			File[] children = file.listFiles();
			if (children != null)
			{

				for (File child : children)
				{
					ZipUtils.putZipEntry(zos, child, entryName, buffSize);
				}
				return;
			}
		}
		finally
		{

			if (fis != null)
			{
				fis.close();
			}
		}
	}

	/**
	 * A ideia é criar uma classe POJO, espelho de {@link ZipEntry}, com a funcionalidade de guardar também o conteúdo
	 * @see {@link ZipEntry}
	 */
	public static class ZipEntryInfo
	{
		/**
		 * The metadata passed unchanged to putNextEntry, paired with the bytes written as that
		 * entry's data.
		 */
		ZipEntry zipEntry;
		byte[] content;

		public ZipEntryInfo(ZipEntry zipEntry, byte[] content)
		{
			super();
			this.zipEntry = zipEntry;
			this.content = content;
		}
	}

	/**
	 * Processa uma lista de objetos do tipo {@link ZipEntryInfo} para gerar um {@code ZIP} e o converte em um array de bytes
	 * 
	 * @param entryList
	 * @return Zip file content, o conteúdo da .zip
	 * @throws Exception
	 */
	public static byte[] processarZipEntryInfoList(Collection<ZipEntryInfo> entryList) throws Exception
	{
		ByteArrayOutputStream output = null;
		ZipOutputStream zipOut = null;

		byte[] zipFileContent = null;

		try
		{

			output = new ByteArrayOutputStream(); // saida de memoria
			zipOut = new ZipOutputStream(output);

			// A name repeated in entryList makes putNextEntry throw a ZipException, since a ZIP
			// stream rejects duplicate entry names.
			for (ZipEntryInfo zipEntryInfo : entryList)
			{
				zipOut.putNextEntry(zipEntryInfo.zipEntry);
				zipOut.write(zipEntryInfo.content);
				zipOut.closeEntry();
			}

		}
		finally
		{
			// Closing here finishes the stream even when an entry fails, but the exception still
			// propagates, so the bytes are only returned on success.
			if (zipOut != null)
			{
				zipOut.close();
				zipFileContent = output.toByteArray();
			}
		}

		return zipFileContent;
	}
	
	/**
	 * Returns the last path segment: dir/sub/ gives sub, dir/sub/file.txt gives file.txt, and a
	 * name with no '/' is returned unchanged.
	 */
	public static String getFileNameFromZip(ZipEntry entry)
	{
		int lastSepartorPos = 0;
		
		String pathFile = entry.getName();
		
		// Dropping a directory entry's trailing slash makes the directory's own name the last
		// segment.
		if (pathFile.endsWith("/"))
		{
			//caso entre diretório
			pathFile = pathFile.substring(0, pathFile.lastIndexOf("/"));
		}
		
		lastSepartorPos = pathFile.lastIndexOf("/");
		
		if (lastSepartorPos < 0)
			return pathFile; //when we entry the root path
		else
			return pathFile.substring(lastSepartorPos+1, pathFile.length());
	}
	
	/**
	 * Returns the parent path with its trailing '/': dir/sub/file.txt gives dir/sub/ (16 - 8
	 * characters), and the directory dir/sub/ gives dir/ because its trailing slash is subtracted
	 * too (8 - 3 - 1 = 4).
	 */
	public static String getRelativePathFromZip(ZipEntry entry)
	{
		String pathFile = entry.getName();
		String simpleName = getFileNameFromZip(entry);
		
		String relativePath = pathFile.substring(0, pathFile.length() - simpleName.length() - (entry.isDirectory()? 1 : 0));
		
		// A top-level entry has an empty parent, which StringUtils.isEmpty catches and which is
		// reported as "/".
		if (StringUtils.isEmpty(relativePath))
		{
			relativePath = "/";
		}
		
		return relativePath;
	}
}
