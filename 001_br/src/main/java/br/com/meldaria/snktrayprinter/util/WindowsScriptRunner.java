/*
 * Runs VBScript text through cscript and returns the first line it prints.
 * writeReloadEnvironmentVariable builds a script that sets a SYSTEM environment variable and
 * echoes it back, then hands it to runScript.
 */
package br.com.meldaria.snktrayprinter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.UUID;

public class WindowsScriptRunner {

	private static String eol = System.getProperty("line.separator");

	public static String runScript(String script) {
		String result = "";
		String scriptName = UUID.randomUUID().toString();
		try {
			// The UUID only prefixes the file name, and createTempFile still adds its own unique
			// part. deleteOnExit removes the file when the JVM exits, not after the script
			// finishes.
			File file = File.createTempFile(scriptName, ".vbs");
			file.deleteOnExit();
			FileWriter fw = new FileWriter(file);
			fw.write(script);
			fw.close();
			Process p = Runtime.getRuntime().exec(new String[] { "cscript", "//NoLogo", file.getPath() });
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Only the first output line is read, and a script that prints nothing gives null. On
			// any exception the stack trace is printed and "" is returned.
			result = input.readLine();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	public static void writeReloadEnvironmentVariable( String key , String value){

		StringBuilder builder = new StringBuilder();
		
		builder.append("Set wshShell = CreateObject( \"WScript.Shell\" )"+eol);
		builder.append("Set wshSystemEnv = wshShell.Environment( \"SYSTEM\" )"+eol);
		// Key and value pass through escapeVbs so an embedded quote cannot end the VBScript string
		// literal early.
		builder.append("wshSystemEnv( \""+escapeVbs(key)+"\" ) = \""+escapeVbs(value)+"\""+eol);
		builder.append("WScript.Echo wshSystemEnv( \""+escapeVbs(key)+"\" )"+eol);
		
		runScript(builder.toString());
		
	}

	// VBScript string literals escape a double quote by doubling it
	private static String escapeVbs(String text) {
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		return String.valueOf(text).replace("\"", "\"\"");
	}
}
