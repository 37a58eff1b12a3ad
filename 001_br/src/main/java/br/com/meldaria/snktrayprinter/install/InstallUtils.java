/*
 * Install and launch helpers for the web connection application across operating systems. OS
 * detection reads os.name on every call, and isWin, isMac, isUnix and the log-path choice build on
 * it. On Windows, folder lookups and desktop shortcuts are done by generating VBScript text and
 * handing it to WindowsScriptRunner, and a batch file in the Startup folder starts the relauncher
 * at login. On macOS, a launchd plist under /Library/LaunchAgents runs the install directory's
 * shell script, and osascript brings this process to the front.
 */
package br.com.meldaria.snktrayprinter.install;

import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.snktrayprinter.server.SnkLocalAppConfig;
import br.com.meldaria.snktrayprinter.util.WindowsScriptRunner;

import com.install4j.api.InstallerContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.Scanner;

public class InstallUtils {
	
	/**
	 * Platform line separator that ends every generated script and XML line.
	 */
	private static String eol = System.getProperty("line.separator");
	
	/**
	 * Holds fixed file names, and also the plist folder and launchd label, all read through
	 * getFileName. WINDOWS_SCRIPT starts with a backslash so it can be appended directly to a
	 * folder path; WINDOWS_SCRIPT_2 is the same name without it.
	 */
	public static enum FileNames {
		EXECUTABLE_NAME("web_connection.exe"), WINDOWS_SCRIPT(
				"\\iniciar_web_connection.bat"), WINDOWS_SCRIPT_2(
				"iniciar_web_connection.bat"), WINDOWS_RELAUNCHER(
				"iniciar_web_connection.exe"), UNIX_SCRIPT(
				"iniciar_web_connection.sh"),

		UNIX_PLIST_PATH("/Library/LaunchAgents/"), UNIX_PLIST_LABEL(
				"br.com.meldaria.webconnlauncher"),

		// web_connection_temp
		OUTPUT_FILE("web_conn_output.log"), ERROR_FILE("web_conn_error.log");

		private String fileName;

		FileNames(String s) {
			this.fileName = s;
		}

		public String getFileName() {
			return fileName;
		}
	}

	/**
	 * Names accepted by WScript.Shell SpecialFolders; getFolder returns the string placed into the
	 * generated script.
	 */
	public static enum SpecialFolders {
		SF_ALLUSERSDESKTOP("AllUsersDesktop"), SF_ALLUSERSSTARTMENU(
				"AllUsersStartMenu"), SF_ALLUSERSPROGRAMS("AllUsersPrograms"), SF_ALLUSERSSTARTUP(
				"AllUsersStartup"), SF_DESKTOP("Desktop"), SF_FAVORITES(
				"Favorites"), SF_MYDOCUMENT("MyDocuments"), SF_PROGRAMS(
				"Programs"), SF_RECENT("Recent"), SF_SENDTO("SendTo"), SF_STARTMENU(
				"StartMenu"), SF_STARTUP("Startup");

		private String folder;

		SpecialFolders(String f) {
			this.folder = f;
		}

		public String getFolder() {
			return folder;
		}
	}

	/**
	 * toString gives the display name and getInt a numeric code from 1 to 3.
	 */
	public static enum OperationalSystem {
		WINDOWS("Windows", 1), MAC_OS("Mac", 2), UNIX("Linux", 3);

		private int inteiro;
		private String string;

		OperationalSystem(String string, int inteiro) {
			this.string = string;
			this.inteiro = inteiro;
		}

		public String toString() {
			return string;
		}

		public int getInt() {
			return this.inteiro;
		}
	}

	/**
	 * Matching is by substring on the lower-cased os.name, tested in the order win, mac, then
	 * nix/nux/aix; a name matching none of them falls back to WINDOWS. For example "Mac OS X"
	 * becomes "mac os x", contains "mac" and yields MAC_OS.
	 */
	public static OperationalSystem getOS() {
		String OS = System.getProperty("os.name").toLowerCase(); // operating
																	// system

		OperationalSystem result = OperationalSystem.WINDOWS;

		if (OS.indexOf("win") >= 0) {
			result = OperationalSystem.WINDOWS;
		} else if (OS.indexOf("mac") >= 0) {
			result = OperationalSystem.MAC_OS;
		} else if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0
				|| OS.indexOf("aix") >= 0) {
			result = OperationalSystem.UNIX;
		}

		return result;
	}

	private static String getProcessId() {
		// The runtime name is commonly of the form pid@host, so the text before the first '@' is
		// taken as the process id.
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		try {
			return jvmName.split("@")[0];
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void forceFocusOnMacOS() {
		try{
			
			String processID = getProcessId();
	
			if (processID == null) {
				throw new Error("Não foi possível resolver o processID do WebConnection");
			}
			
			Runtime runtime = Runtime.getRuntime();
			// AppleScript run through osascript asks System Events to make the process with this
			// unix id frontmost; exec starts it without waiting for it to finish.
			String[] args = {
					"osascript",
					"-e",
					"tell application \"System Events\" to set frontmost of the first process whose unix id is "
							+ processID + " to true" };
			runtime.exec(args);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates only the web_connection_temp folder under the profile from getUserProfile, not the
	 * subfolder, and returns a path relative to a home directory that getFilePath prefixes with
	 * user.home. With subFolder "web_conn_error.log" the result is
	 * "\web_connection_temp\web_conn_error.log".
	 */
	public static String createWebConnectionTempFolder(String subFolder) {
		File tempFolder = new File(getUserProfile(), "\\web_connection_temp");
		if (!tempFolder.exists()) {
			tempFolder.mkdir();
		}
		return "\\web_connection_temp\\" + subFolder;
	}

	/**
	 * Builds and runs a VBScript that saves a .lnk on the current user's desktop, named and
	 * described after the application name, targeting folder\executable with the given icon and
	 * with folder as working directory. Arguments are inserted between quotes exactly as given.
	 */
	public static void createWindowsShortcut(String folder,
			String executable, String iconPath) throws Exception {
		String description = "Web connection";
		// A missing "empresa" property counts as "meldaria".
		if ("meldaria".equals(System.getProperty("empresa", "meldaria"))) {
			description = SnkLocalAppConfig.DefaultConfigs.MELDARIA_APP_NAME.getValue();
		} else {
			description = SnkLocalAppConfig.DefaultConfigs.JIVA_APP_NAME.getValue();
		}
		StringBuilder builder = new StringBuilder();
		builder.append("Set wsc = WScript.CreateObject(\"WScript.Shell\")"
				+ eol);
		builder.append("Set lnk = wsc.CreateShortcut(wsc.SpecialFolders(\"desktop\") & \"\\");
		builder.append(description);
		builder.append(".lnk\")");
		builder.append(eol);
		builder.append("lnk.targetpath = \"");
		builder.append(folder);
		builder.append("\\");
		builder.append(executable);
		builder.append("\"");
		builder.append(eol);
		builder.append("lnk.IconLocation = \"" + iconPath + "\"" + eol);
		builder.append("lnk.description = \"" + description + "\"" + eol);
		builder.append("lnk.workingdirectory = \"" + folder + "\"" + eol);
		builder.append("lnk.save" + eol);

		WindowsScriptRunner.runScript(builder.toString());
	}

	/**
	 * Returns whatever WindowsScriptRunner.runScript yields for the echoed, expanded
	 * %PROGRAMFILES% value.
	 */
	public static String getProgramFilesFolder() {
		StringBuilder builder = new StringBuilder();
		builder.append("Set wshShell = CreateObject(\"WScript.Shell\")" + eol);
		builder.append("WScript.Echo wshShell.ExpandEnvironmentStrings(\"%PROGRAMFILES%\")"
				+ eol);

		return WindowsScriptRunner.runScript(builder.toString());
	}

	/**
	 * Same approach as getProgramFilesFolder for %USERPROFILE%; createWebConnectionTempFolder
	 * builds on this value.
	 */
	public static String getUserProfile() {
		StringBuilder builder = new StringBuilder();
		builder.append("Set wshShell = CreateObject(\"WScript.Shell\")" + eol);
		builder.append("WScript.Echo wshShell.ExpandEnvironmentStrings(\"%USERPROFILE%\")"
				+ eol);

		return WindowsScriptRunner.runScript(builder.toString());
	}

	/**
	 * The folder name, such as a SpecialFolders value, is placed inside quotes in the script, and
	 * the echoed path comes back through WindowsScriptRunner.
	 */
	public static String getWindowsSpecialFolder(String folder) {
		StringBuilder builder = new StringBuilder();
		builder.append("Set WshShell = WScript.CreateObject(\"WScript.Shell\")"
				+ eol);
		builder.append("wscript.echo WshShell.SpecialFolders(\"" + folder
				+ "\")" + eol);
		builder.append("Set WSHShell = Nothing" + eol);

		return WindowsScriptRunner.runScript(builder.toString());
	}

	/**
	 * Runs the file at path+file, joined without a separator so path must end with one, passing
	 * fixed -i/-o arguments, then prints its exit code and output.
	 */
	public static void runWindowsScript(String path, String file)
			throws Exception {
		File pathToExecutable = new File(path + file);
		ProcessBuilder builder = new ProcessBuilder(
				pathToExecutable.getAbsolutePath(), "-i", "input", "-o",
				"output");
		builder.directory(new File(".").getAbsoluteFile()); // this is where you
															// set the root
															// folder for the
															// executable to run
															// with
		builder.redirectErrorStream(true);
		Process process = builder.start();

		// All output is read before waitFor, so the child cannot stall on a full pipe while this
		// thread waits.
		Scanner s = new Scanner(process.getInputStream());
		StringBuilder text = new StringBuilder();
		while (s.hasNextLine()) {
			text.append(s.nextLine());
			text.append("\n");
		}
		s.close();

		int result = process.waitFor();

		System.out.printf("Process exited with result %d and output %s%n",
				result, text);
	}

	/**
	 * Writes a launchd property list that runs the install directory's shell script through
	 * /bin/sh at load, keeps it alive, sends stdout and stderr to the same /var/log file named
	 * after the label, and uses the install directory as working directory. Returns true once the
	 * file is written, false if writing throws IOException.
	 */
	public static boolean writePlistXML(InstallerContext context) {
		boolean success = false;

		String scriptRoot = context.getInstallationDirectory()
				.getAbsolutePath();
		String scriptPath = scriptRoot + File.separator
				+ FileNames.UNIX_SCRIPT.getFileName();

		// nome do arquivo, plist
		StringBuilder builder = new StringBuilder();
		String label = FileNames.UNIX_PLIST_LABEL.getFileName();

		// XML
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + eol);
		builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" + eol);
		builder.append("<plist version=\"1.0\">" + eol);
		builder.append("\t<dict>" + eol);

		// Label
		builder.append("    \t<key>Label</key>" + eol);
		builder.append("    \t<string>" + label + "</string>" + eol);

		// ProgramArguments
		builder.append("\t\t<key>ProgramArguments</key>" + eol);
		builder.append("\t    \t<array>" + eol);
		builder.append("\t        \t<string>/bin/sh</string>" + eol);
		builder.append("\t        \t<string>" + scriptPath + "</string>" + eol);
		builder.append("\t    \t</array>" + eol);

		// StandardOutPath
		builder.append("\t\t<key>StandardOutPath</key>" + eol);
		builder.append("\t\t\t<string>/var/log/" + label + ".log</string>" + eol);

		// StandardErrorPath
		builder.append("\t\t<key>StandardErrorPath</key>" + eol);
		builder.append("\t\t\t<string>/var/log/" + label + ".log</string>" + eol);

		// Debug
		builder.append("\t\t<key>Debug</key>" + eol);
		builder.append("\t\t\t<true/>" + eol);

		// RunAtLoad
		builder.append("    \t<key>RunAtLoad</key>" + eol);
		builder.append("\t    \t<true/>" + eol);

		// KeepAlive
		builder.append("    \t<key>KeepAlive</key>" + eol);
		builder.append("\t    \t<true/>" + eol);

		// WorkingDirectory
		builder.append("\t\t<key>WorkingDirectory</key>" + eol);
		builder.append("\t\t\t<string>" + scriptRoot + "</string>" + eol);

		// Final XML
		builder.append("\t</dict>" + eol);
		builder.append("</plist>" + eol);

		String plistPath = FileNames.UNIX_PLIST_PATH.getFileName();
		String plistFileName = plistPath + label + ".plist";

		try {
			File plistFile = new File(plistFileName);

			// cria o arquivo plist
			FileUtil.writeFile(builder.toString(), plistFile);

			// Seta o arquivo como executável
			plistFile.setExecutable(true, false);
			// Passing false for ownerOnly applies each permission to all users; the boolean
			// results of these calls are ignored.
			plistFile.setReadable(true, false);
			plistFile.setWritable(true, false);

			success = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Grants execute, read and write to all users on the install directory's shell script and
	 * returns true regardless of what those calls report.
	 */
	public static boolean makeScriptExecutable(InstallerContext context) {
		boolean success = false;

		String scriptRoot = context.getInstallationDirectory()
				.getAbsolutePath();
		String scriptPath = scriptRoot + File.separator
				+ FileNames.UNIX_SCRIPT.getFileName();

		// set the file as executable
		File script = new File(scriptPath);
		script.setExecutable(true, false);
		script.setReadable(true, false);
		script.setWritable(true, false);

		success = true;

		return success;
	}

	public static boolean createWindowsScript(InstallerContext context) {
		String launcherPath = context.getInstallationDirectory()
				.getAbsolutePath();

		return createWindowsScript(launcherPath);
	}

	/**
	 * Writes iniciar_web_connection.bat into the Windows Startup folder so that at login it starts
	 * the relauncher from launcherPath if that executable exists. With launcherPath C:\App the
	 * batch reads: if exist "C:\App\iniciar_web_connection.exe" ( start /d "C:\App"
	 * iniciar_web_connection.exe ).
	 */
	public static boolean createWindowsScript(String launcherPath) {
		boolean success = false;

		String folder = SpecialFolders.SF_STARTUP.getFolder();
		String autostart = getWindowsSpecialFolder(folder);
		String eol = System.getProperty("line.separator");

		String relauncher = FileNames.WINDOWS_RELAUNCHER.getFileName();

		try {
			// Cria o script para iniciar o web connection

			String scriptFileName = autostart
					+ FileNames.WINDOWS_SCRIPT.getFileName();
			File scriptFile = new File(scriptFileName);
			Writer output = null;

			// Opening a PrintWriter truncates any earlier script to empty, so the append-mode
			// writer below leaves only the new content.
			PrintWriter writer = new PrintWriter(scriptFileName);
			writer.print("");
			writer.close();

			// string final
			StringBuilder builder = new StringBuilder();
			builder.append("if exist \"" + launcherPath + "\\" + relauncher
					+ "\" (" + eol);
			builder.append("\tstart /d \"" + launcherPath + "\" "
					+ relauncher + eol);

			builder.append(")" + eol);

			// escreve o arquivo
			try {
				output = new BufferedWriter(new FileWriter(scriptFile, true));
				output.write(builder.toString());
				output.flush();

				// Set only after the content is written and flushed without an IOException.
				success = true;

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					output.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Joins with a Windows backslash and creates only the last folder level; the File is returned
	 * whether or not mkdir succeeded, including when the folder already existed.
	 */
	public static File createFolder(String path, String folder) {
		File file = new File(path + "\\" + folder);
		file.mkdir();

		return file;
	}

	public static boolean isMac() {
		return getOS() == OperationalSystem.MAC_OS;
	}

	public static boolean isWin() {
		return getOS() == OperationalSystem.WINDOWS;
	}

	public static boolean isUnix() {
		return getOS() == OperationalSystem.UNIX;
	}

	public static String createOutputPath() {
		return getFilePath(FileNames.OUTPUT_FILE.getFileName());
	}

	public static String createErrorPath() {
		return getFilePath(FileNames.ERROR_FILE.getFileName());
	}

	/**
	 * Outside Windows the bare file name is returned, so the log lands relative to the working
	 * directory; on Windows it goes under user.home in web_connection_temp, which this call also
	 * creates.
	 */
	private static String getFilePath(String name) {
		String output = null;

		if (!isWin()) {
			output = name;
		} else {
			output = System.getProperty("user.home")
					+ createWebConnectionTempFolder(name);
		}

		return output;
	}
}
