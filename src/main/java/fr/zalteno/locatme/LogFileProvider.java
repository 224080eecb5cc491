package fr.zalteno.locatme;

import androidx.core.content.FileProvider;

/**
 * The SDK's own FileProvider, so that it merges beside a host app's FileProvider:
 * it hands the log file to the mail app that Locatme.sendLog opens.
 */
public class LogFileProvider extends FileProvider {
}
