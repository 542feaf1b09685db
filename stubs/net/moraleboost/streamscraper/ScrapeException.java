/*
 * Stands in for streamscraper's ScrapeException, which no registry here serves: the metadata
 * could not be had.
 */
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {

    public ScrapeException(String message, Throwable cause) {
        super(message, cause);
    }
}
