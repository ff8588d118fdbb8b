// Replacement for the download library's error report.
package com.downloader;

public class Error {
}
