/*
 * A mutable, fluent holder of the options for showing one file. An instance comes from create()
 * and is filled through chained setters that each return this, then read back through getters.
 * Every flag starts false and every string starts null until a setter is called. context is the
 * only setter that derives a value: it sets coreContext from the context path. No setter validates
 * its input.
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
	 * Private, so instances come only from create().
	 */
	private FileViewerContext() {

	}

	public static FileViewerContext create() {
		return new FileViewerContext();
	}

	public FileViewerContext context(String contextPath) {
		// True only for an exact match with "/mge". A null path, "/mge/" or "/MGE" all give false.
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
		// The user's own permission: ignoreExportRule only lets a PDF or Jasper file go straight
		// to the response, it does not grant export.
		return this.canUserExportFile;
	}

	public boolean isCanUserPrintFile() {
		return canUserPrintFile;
	}

	public boolean isSanPdfViewer() {
		return sanPdfViewer;
	}

	/**
	 * Kept separately from forceDownload; setting one flag does not change the other.
	 */
	public boolean isForceDownloadSpecific() {
		return forceDownloadSpecific;
	}
	
	public FileViewerContext forceDownloadSpecific(boolean value) {
		forceDownloadSpecific = value;
		return this;
	}

	/**
	 * Stored as given, with no parsing.
	 */
	public FileViewerContext userAgent(String value) {
		userAgent = value;
		return this;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
}
