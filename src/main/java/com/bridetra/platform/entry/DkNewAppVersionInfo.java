package com.bridetra.platform.entry;

/**
 * The answer of the update check, for the listeners of LoginManager.checkAppUpdateInfo.
 */
public class DkNewAppVersionInfo {
}
