package fileserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for the server of the songs, which can't be had here: it serves the files of one folder
 * (stubs/audio in the start) over HTTP on this machine's loopback, typed by their names. A file
 * that isn't there answers 404. Port 0 takes a free port.
 */
public final class FileServer
{
	public static HttpServer start(int port, final File directory) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange ->
		{
			final File file = new File(directory, exchange.getRequestURI().getPath());
			if (!file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			final String type = URLConnection.guessContentTypeFromName(file.getName());
			exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		return server;
	}
}
