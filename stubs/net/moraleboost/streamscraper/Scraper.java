/*
 * Stands in for streamscraper's Scraper, which no registry here serves: reads a stream server's
 * now-playing metadata.
 */
package net.moraleboost.streamscraper;

import java.net.URI;
import java.util.List;

public interface Scraper {

    List<Stream> scrape(URI uri) throws ScrapeException;
}
