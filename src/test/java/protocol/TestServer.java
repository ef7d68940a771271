package protocol;

import applet.WebShow;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import static org.junit.Assert.assertTrue;

// Loopback HTTP server for the tests: answers each CGI page with the reply set for it
// (a lone status byte 0 when none is set) and logs every request as "page?query".
public class TestServer
{
 private final HttpServer server;
 /**
  * The tests and the server thread use these at the same time, hence the concurrent collections;
  * http_code is volatile for the same reason.
  */
 public final Map<String, byte[]> replies = new ConcurrentHashMap<>();
 public final List<String> requests = new CopyOnWriteArrayList<>();
 public volatile int http_code = 200;

 public TestServer() throws IOException
 {
  // Port 0 lets the system pick a free port; the server listens on loopback only.
  server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  server.createContext("/", exchange -> {
   String page = exchange.getRequestURI().getPath().substring(1);
   String query = exchange.getRequestURI().getRawQuery();
   requests.add(query == null ? page : page + "?" + query);
   // A page with no reply set answers status 0, success, so key and switch requests pass.
   byte[] reply = replies.getOrDefault(page, new byte[] {0});
   // Every page gets the current http_code, with the reply as its body even when the code is an
   // error.
   exchange.sendResponseHeaders(http_code, reply.length);
   try (OutputStream body = exchange.getResponseBody())
   {
    body.write(reply);
   }
  });
  server.start();
 }

 public void stop()
 {
  server.stop(0);
 }

 // A real WebShow whose code base is this server, initialised as an applet host does.
 public WebShow newApplet() throws IOException
 {
  URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  WebShow applet = new WebShow();
  applet.setStub(new AppletStub()
  {
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return base; }
   public URL getCodeBase() { return base; }
   public String getParameter(String name) { return null; }
   public AppletContext getAppletContext() { return null; }
   public void appletResize(int width, int height) { }
  });
  // This only runs init; each test calls start itself.
  applet.init();
  return applet;
 }

 // status, height, width, cursor_x = 3, cursor_y = 4, then the rest as given
 public static byte[] reply(int status, int height, int width, byte[]... rest)
 {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  // The cursor is always 3, 4, so a test can check that it was read.
  out.writeBytes(new byte[] {(byte) status, (byte) height, (byte) width, 3, 4});
  for (byte[] part : rest) out.writeBytes(part);
  return out.toByteArray();
 }

 // The get_compressed_buffer.cgi reply for a screen: a 4-byte size, low byte first, then the data.
 public static byte[] compressedReply(byte[] screen)
 {
  Deflater deflater = new Deflater();
  deflater.setInput(screen);
  deflater.finish();
  // The 64 spare bytes leave room if deflate grows the data, since a single deflate call must take
  // it all.
  byte[] z = new byte[screen.length + 64];
  int size = deflater.deflate(z);
  byte[] packed = new byte[size];
  System.arraycopy(z, 0, packed, 0, size);
  // Only the two low size bytes are filled, which is enough below 65536: a size of 300 gives 0x2c,
  // 0x01, 0, 0.
  return reply(0, 25, 80, new byte[] {(byte) size, (byte) (size >> 8), 0, 0}, packed);
 }

 public static byte[] screen(String text)
 {
  byte[] screen = new byte[25 * 80 * 2];
  for (int i = 0; i < text.length(); i++)
  {
   // Each char is cut to its low byte, so only single-byte text shows as written; 0x1e is yellow
   // on blue.
   screen[2 * i] = (byte) text.charAt(i);
   screen[2 * i + 1] = 0x1e;
  }
  return screen;
 }

 public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
 {
  // Polls every 20 ms for up to 5 seconds. The last check decides, so a success at the deadline
  // still passes.
  long end = System.currentTimeMillis() + 5000;
  while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
  assertTrue("timed out waiting for " + what, condition.getAsBoolean());
 }
}
