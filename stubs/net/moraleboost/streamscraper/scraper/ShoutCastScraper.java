/*
 * Stands in for streamscraper's ShoutCastScraper, which no registry here serves. It reads the
 * ShoutCast status line, /7.html on the stream's host and port:
 * <body>listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title</body>
 */
package net.moraleboost.streamscraper.scraper;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShoutCastScraper implements Scraper {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.DOTALL);
    private static final int TIMEOUT = 10 * 1000;

    @Override
    public List<Stream> scrape(URI uri) throws ScrapeException {
        String page;
        try {
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // ShoutCast serves the status line to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new ScrapeException("Response code " + connection.getResponseCode() + " from " + url, null);
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new ScrapeException("No status line from " + uri, e);
        }
        Matcher body = BODY.matcher(page);
        // The song title is last and may hold commas.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new ScrapeException("Not a ShoutCast status line: " + page, null);
        }
        try {
            return Collections.singletonList(new Stream(Integer.parseInt(fields[0].trim()),
                    "1".equals(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]));
        } catch (NumberFormatException e) {
            throw new ScrapeException("Not a ShoutCast status line: " + page, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
