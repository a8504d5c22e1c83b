package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.IOException;

/**
 * Base of the stand-in servers: one listens on 127.0.0.1, started and stopped by a test in-process
 * or by main as its own process.
 */
public abstract class StandInServer
{
  /** Reads a stand-in's state from its data file. */
  interface Loader
  {
    StandInServer load(String path) throws IOException, JSONException;
  }

  private HttpServer server;

  abstract void handle(HttpExchange ex) throws IOException, JSONException;

  /** Listens on 127.0.0.1:port (0 = any free port) and returns getUrl(). */
  public synchronized String start(int port) throws IOException
  {
    if (server != null)
    {
      throw new IllegalStateException("already started");
    }
    server = Http.bind(port, this::handle);
    return getUrl();
  }

  /** "http://127.0.0.1:PORT", or null when not started. */
  public synchronized String getUrl()
  {
    return server == null ? null : Http.url(server);
  }

  /** Stops outside the lock: a request still being handled needs it to finish, and stop waits for it. */
  public void stop()
  {
    HttpServer running;
    synchronized (this)
    {
      running = server;
      server = null;
    }
    if (running != null)
    {
      running.stop(0);
    }
  }

  /** For main: args are the data file and the port (default 0); prints the URL it listens on. */
  static void serve(String[] args, String usage, Loader loader) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: " + usage);
      System.exit(2);
    }
    System.out.println(loader.load(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
  }
}
