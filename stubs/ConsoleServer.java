/*
 * STAND-IN, not part of the product: the server machine's text consoles and the CGI pages that
 * read and drive them, which this machine does not have. It keeps six 25x80 consoles in memory,
 * echoes the keys it is sent as a terminal would, and answers on loopback only.
 *
 *   java stubs/ConsoleServer.java [port]      (port 8080 when none is given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

public class ConsoleServer
{
 static final int ROWS = 25, COLUMNS = 80, CONSOLES = 6;
 // Arrows as KeyAction sends them: the console code shifted into the high byte.
 static final int UP = 0xa1 << 8, DOWN = 0xa9 << 8, LEFT = 0xa4 << 8, RIGHT = 0xa6 << 8;

 static class Screen
 {
  final byte[] cells = new byte[ROWS * COLUMNS * 2];
  int position = 0; // the cursor, as row * COLUMNS + column

  Screen(int number)
  {
   blank(0, ROWS * COLUMNS);
   for (byte b : ("tty" + number).getBytes()) key(b);
   key(13);
  }

  void blank(int from, int to)
  {
   for (int i = from; i < to; i++) { cells[2 * i] = ' '; cells[2 * i + 1] = 0x07; }
  }

  void key(int code)
  {
   if (code >= 32 && code <= 255)
   {
    cells[2 * position] = (byte) code;
    cells[2 * position + 1] = 0x07;
    position++;
   }
   else if (code == 13) position = (position / COLUMNS + 1) * COLUMNS;
   else if (code == 8 && position > 0) blank(--position, position + 1);
   else if (code == UP && position >= COLUMNS) position -= COLUMNS;
   else if (code == DOWN && position < (ROWS - 1) * COLUMNS) position += COLUMNS;
   else if (code == LEFT && position % COLUMNS > 0) position--;
   else if (code == RIGHT && position % COLUMNS < COLUMNS - 1) position++;
   // Past the last row the screen scrolls up one row.
   if (position == ROWS * COLUMNS)
   {
    System.arraycopy(cells, COLUMNS * 2, cells, 0, (ROWS - 1) * COLUMNS * 2);
    blank((ROWS - 1) * COLUMNS, ROWS * COLUMNS);
    position -= COLUMNS;
   }
  }

  // 0 (done); height, width, cursor_x, cursor_y
  ByteArrayOutputStream header()
  {
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   out.writeBytes(new byte[] {0, ROWS, COLUMNS, (byte) (position % COLUMNS), (byte) (position / COLUMNS)});
   return out;
  }
 }

 static final Screen[] screens = new Screen[CONSOLES];
 static int active = 0;

 static List<Integer> numbers(String query, String name)
 {
  List<Integer> list = new ArrayList<>();
  if (query != null)
   for (String parameter : query.split("&"))
    if (parameter.startsWith(name + "="))
     list.add(Integer.parseInt(parameter.substring(name.length() + 1)));
  return list;
 }

 // One handler for every path: requests are served one at a time, so the consoles need no lock.
 static void serve(HttpExchange exchange) throws IOException
 {
  String page = exchange.getRequestURI().getPath().substring(1);
  String query = exchange.getRequestURI().getRawQuery();
  Screen screen = screens[active];
  byte[] reply = {1};
  try
  {
   switch (page)
   {
   case "get_buffer.cgi":
    ByteArrayOutputStream plain = screen.header();
    plain.writeBytes(screen.cells);
    reply = plain.toByteArray();
    break;
   case "get_compressed_buffer.cgi":
    Deflater deflater = new Deflater();
    deflater.setInput(screen.cells);
    deflater.finish();
    byte[] z = new byte[screen.cells.length + 64];
    int size = deflater.deflate(z);
    deflater.end();
    ByteArrayOutputStream packed = screen.header();
    packed.writeBytes(new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
    packed.write(z, 0, size);
    reply = packed.toByteArray();
    break;
   case "switch_console.cgi":
    List<Integer> console = numbers(query, "console");
    if (console.size() == 1 && console.get(0) >= 1 && console.get(0) <= CONSOLES)
    {
     active = console.get(0) - 1;
     reply[0] = 0;
    }
    break;
   case "key_pressed.cgi":
    // Every key is read before any is applied, so a bad key changes nothing.
    for (int key : numbers(query, "key")) screen.key(key);
    reply[0] = 0;
    break;
   default:
    reply = null;
   }
  }
  catch (NumberFormatException e)
  {
   // not a number: the server refuses, reply stays {1}
  }
  System.out.println(exchange.getRequestURI() + " -> " + (reply == null ? "404" : "status " + reply[0]));
  exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
  try (OutputStream body = exchange.getResponseBody())
  {
   if (reply != null) body.write(reply);
  }
 }

 public static void main(String[] args) throws IOException
 {
  int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
  for (int i = 0; i < CONSOLES; i++) screens[i] = new Screen(i + 1);
  HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
  server.createContext("/", ConsoleServer::serve);
  server.start();
  System.out.println("Console server on http://localhost:" + port + "/");
 }
}
