// Stand-in for the downloader library's com.downloader.Error (not served): what a failed download reports.
package com.downloader;

/**
 * Empty here; the library's Error tells server failures from connection failures.
 */
public class Error {
}
