/*
 * On Windows, calls InstallUtils to create a script in the executar folder under the current
 * directory and runs it with the Startup special folder path. It then creates a shortcut using the
 * favicon icon and reports success in a dialog.
 */
package br.com.meldaria.snktrayprinter.winstaller;

import br.com.meldaria.snktrayprinter.install.InstallUtils;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class WindowsInstaller {

	public static void main(String[] args) {

		try {
			// A look-and-feel failure is only printed, and installation continues with the default
			// look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String rootFolder = System.getProperty("user.dir");
		String workingFolder = rootFolder + "\\executar";
		String iconPath = workingFolder + "\\media\\favicon.ico";

		// On any other operating system the program ends without doing anything.
		if (InstallUtils.getOS().equals(InstallUtils.OperationalSystem.WINDOWS)) {
			InstallUtils.createWindowsScript(workingFolder);
			String scriptPath = InstallUtils
					.getWindowsSpecialFolder(InstallUtils.SpecialFolders.SF_STARTUP.getFolder());
			try {
				InstallUtils.runWindowsScript(scriptPath, InstallUtils.FileNames.WINDOWS_SCRIPT.getFileName());
				InstallUtils.createWindowsShortcut(workingFolder,
						InstallUtils.FileNames.WINDOWS_RELAUNCHER.getFileName(), iconPath);
				JOptionPane.showMessageDialog(null, "Instalação concluída com sucesso",
						"Web Connection", JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				// If running the script or creating the shortcut throws, the error is printed and
				// no success dialog appears.
				e.printStackTrace();
			}

		}
	}
}
