/*
 * Holds the per-request options for viewing one file: its key and name, protection and download
 * flags, user permissions, viewer choice and user agent. Callers get an empty instance from
 * create(), set fields through chained setters that each return the same object, and later read
 * them through the getters. Fields that are never set keep Java defaults: null for strings, false
 * for flags.
 */
package br.com.meldaria.dwf.controller.fileviewer;

public class FileViewerContext {

	private String fileKey;
	private String fileName;
	private boolean protectedFile;
	private boolean forceDownload;
	private boolean ignoreExportRule;
	private boolean canUserExportFile;
	private boolean canUserPrintFile;
	private boolean sanPdfViewer;
	private boolean coreContext;
	private boolean forceDownloadSpecific;
	private String userAgent;

	/**
	 * The private constructor makes create() the only way to obtain an instance, so every builder
	 * chain starts from all-default values.
	 */
	private FileViewerContext() {
	}

	public static FileViewerContext create() {
		return new FileViewerContext();
	}

	public FileViewerContext context(String contextPath) {
		// Calling equals on the literal gives false for a null path instead of throwing, so only
		// exactly "/mge" sets the flag; "/mge/" or "/other" leave it false. Calling this again
		// overwrites the earlier result.
		this.coreContext = "/mge".equals(contextPath);
		return this;
	}

	public FileViewerContext fileKey(String value) {
		this.fileKey = value;
		return this;
	}

	public FileViewerContext fileName(String value) {
		this.fileName = value;
		return this;
	}

	public FileViewerContext sanPdfViewer(boolean value) {
		this.sanPdfViewer = value;
		return this;
	}

	public FileViewerContext canUserExportFile(boolean value) {
		this.canUserExportFile = value;
		return this;
	}

	public FileViewerContext canUserPrintFile(boolean value) {
		this.canUserPrintFile = value;
		return this;
	}


	public FileViewerContext protectedFile(boolean value) {
		this.protectedFile = value;
		return this;
	}

	public FileViewerContext forceDownload(boolean value) {
		this.forceDownload = value;
		return this;
	}

	public FileViewerContext ignoreExportRule(boolean value) {
		this.ignoreExportRule = value;
		return this;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isCoreContext() {
		return coreContext;
	}

	public boolean isProtectedFile() {
		return protectedFile;
	}

	public boolean isForceDownload() {
		return forceDownload;
	}

	public boolean isIgnoreExportRule() {
		return ignoreExportRule;
	}

	public boolean isCanUserExportFile() {
		return canUserExportFile;
	}

	public boolean isCanUserPrintFile() {
		return canUserPrintFile;
	}

	public boolean isSanPdfViewer() {
		return sanPdfViewer;
	}

	public boolean isForceDownloadSpecific() {
		return forceDownloadSpecific;
	}

	/**
	 * Unlike most setters, this one is declared after the getters, but it chains the same way and
	 * may be called at any point in the chain.
	 */
	public FileViewerContext forceDownloadSpecific(boolean value) {
		this.forceDownloadSpecific = value;
		return this;
	}

	public FileViewerContext userAgent(String value) {
		this.userAgent = value;
		return this;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

}
