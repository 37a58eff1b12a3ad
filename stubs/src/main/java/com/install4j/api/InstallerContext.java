package com.install4j.api;

import java.io.File;

/**
 * Stand-in for the context the installer builder hands to installer actions (not here): the one
 * member the project's install actions read.
 */
public interface InstallerContext {

	File getInstallationDirectory();
}
