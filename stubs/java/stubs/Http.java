package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the stand-in servers (WordPressSite, SiteDirectory): binding an
 * HttpServer to 127.0.0.1, reading query/multipart parameters and writing answers.
 */
final class Http
{
  static final String AJAX_PATH = "/wp-admin/admin-ajax.php";
  static final String JSON = "application/json; charset=UTF-8";
  static final String TEXT = "text/plain; charset=UTF-8";

  private Http() {}

  interface Handler
  {
    void handle(HttpExchange exchange) throws Exception;
  }

  /** One request parameter: a query or form field (filename null) or an uploaded file. */
  static final class Part
  {
    final String name;
    final String filename;
    final byte[] data;

    Part(String name, String filename, byte[] data)
    {
      this.name = name;
      this.filename = filename;
      this.data = data;
    }

    /** The value as text, read as the UTF-8 that form parts declare. */
    String text()
    {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  /** Starts a server on 127.0.0.1:port (0 = any free port); every exchange is answered and closed. */
  static HttpServer bind(int port, Handler handler) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", exchange -> {
      try
      {
        handler.handle(exchange);
      }
      catch (Exception e)
      {
        try
        {
          send(exchange, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | RuntimeException ignored)
        {
          // headers were already sent
        }
      }
      finally
      {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static String url(HttpServer server)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  static String readFile(String path) throws IOException
  {
    return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
    if (!noBody)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
  }

  static void json(HttpExchange exchange, int status, Object json) throws IOException
  {
    send(exchange, status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void text(HttpExchange exchange, int status, String text) throws IOException
  {
    send(exchange, status, TEXT, text.getBytes(StandardCharsets.UTF_8));
  }

  static void notFound(HttpExchange exchange) throws IOException
  {
    text(exchange, 404, "Not Found");
  }

  /**
   * Query parameters, overlaid by the body's fields (multipart/form-data or
   * application/x-www-form-urlencoded). The body is always read.
   */
  static Map<String, Part> params(HttpExchange exchange) throws IOException
  {
    Map<String, Part> params = new LinkedHashMap<>();
    parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
    if (lower.startsWith("multipart/"))
    {
      String boundary = boundary(type);
      if (boundary != null)
      {
        // File parts share this map with fields, whereas PHP puts uploads in $_FILES apart from
        // $_POST.
        parseMultipart(body, boundary, params);
      }
    }
    else if (lower.startsWith("application/x-www-form-urlencoded"))
    {
      parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), params);
    }
    return params;
  }

  static String text(Map<String, Part> params, String name)
  {
    Part part = params.get(name);
    return part == null ? null : part.text();
  }

  /** The parameter as an integer; the default when absent or blank, null when not a number. */
  static Integer integer(Map<String, Part> params, String name, int defaultValue)
  {
    String value = text(params, name);
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    try
    {
      return Integer.valueOf(value.trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  private static void parseUrlEncoded(String raw, Map<String, Part> into)
  {
    if (raw == null || raw.isEmpty())
    {
      return;
    }
    for (String pair : raw.split("&"))
    {
      if (pair.isEmpty())
      {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = decode(eq < 0 ? pair : pair.substring(0, eq));
      String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
      // Names are kept as sent, and a repeated name keeps its last value. PHP, which WordPress
      // runs on, also turns dots and spaces in names into underscores and gathers name[] fields
      // into arrays.
      into.put(name, new Part(name, null, value.getBytes(StandardCharsets.UTF_8)));
    }
  }

  private static String decode(String s)
  {
    try
    {
      return URLDecoder.decode(s, "UTF-8");
    }
    catch (IllegalArgumentException | java.io.UnsupportedEncodingException e)
    {
      return s;
    }
  }

  private static String boundary(String contentType)
  {
    Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;]*)").matcher(contentType);
    if (!m.find())
    {
      return null;
    }
    String b = m.group(2) != null ? m.group(2) : m.group(1).trim();
    return b.isEmpty() ? null : b;
  }

  /**
   * Splits a multipart body on "--boundary". Anything before the first delimiter (such as the
   * app's leading CRLF) is preamble; a part ends at the next CRLF--boundary; content is kept as
   * raw bytes. A missing closing delimiter ends the last part at the end of the body.
   */
  static void parseMultipart(byte[] body, String boundary, Map<String, Part> into)
  {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] crlf = {'\r', '\n'};
    byte[] headerEnd = {'\r', '\n', '\r', '\n'};
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0)
    {
      int after = pos + delimiter.length;
      if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-')
      {
        break; // closing delimiter
      }
      int lineEnd = indexOf(body, crlf, after);
      if (lineEnd < 0)
      {
        break;
      }
      int start = lineEnd + 2;
      int next = indexOf(body, nextDelimiter, start);
      int end = next < 0 ? body.length : next;
      int contentStart;
      String headers;
      if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n')
      {
        headers = "";
        contentStart = start + 2;
      }
      else
      {
        int h = indexOf(body, headerEnd, start);
        if (h < 0 || h > end)
        {
          pos = next < 0 ? -1 : next + 2;
          continue;
        }
        headers = new String(body, start, h - start, StandardCharsets.ISO_8859_1);
        contentStart = h + 4;
      }
      String name = headerParam(headers, "name");
      if (name != null && contentStart <= end)
      {
        byte[] data = java.util.Arrays.copyOfRange(body, contentStart, end);
        into.put(name, new Part(name, headerParam(headers, "filename"), data));
      }
      pos = next < 0 ? -1 : next + 2;
    }
  }

  /** A Content-Disposition parameter (quoted or not); "name" does not match "filename". */
  private static String headerParam(String headers, String param)
  {
    Matcher m = Pattern.compile("(?i)(?<![A-Za-z0-9_-])" + param + "\\s*=\\s*(\"([^\"]*)\"|[^;\\r\\n]*)").matcher(headers);
    if (!m.find())
    {
      return null;
    }
    return m.group(2) != null ? m.group(2) : m.group(1).trim();
  }

  static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
      {
        if (data[i + j] != pattern[j])
        {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
