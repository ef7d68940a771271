/*
 * Exercises WebShowProtocol on its own against one TestServer shared by every test. Each test sets
 * the reply for the page it calls, since the replies map outlives a single test.
 */
package protocol;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

// WebShowProtocol's error paths, and the two public calls the applet itself does not use.
public class WebShowProtocolTest
{
 private static TestServer server;
 private static WebShowProtocol protocol;

 @BeforeClass
 public static void startServer() throws Exception
 {
  server = new TestServer();
  protocol = new WebShowProtocol(server.newApplet());
 }

 @AfterClass
 public static void stopServer()
 {
  server.stop();
 }

 /**
  * Serves the given reply for the compressed page and expects the fetch to throw exactly that
  * exception type.
  */
 private static void assertCompressedFails(Class<? extends WSException> type, byte[] reply)
 {
  server.replies.put("get_compressed_buffer.cgi", reply);
  assertThrows(type, protocol::getCompressedBuffer);
 }

 @Test
 public void badRepliesAreRejected()
 {
  // Status 1 is a refusal. Status 2 alone, and each header or size mismatch below, is a protocol
  // error.
  assertCompressedFails(WSCGIException.class, new byte[] {1});
  assertCompressedFails(WSProtocolException.class, new byte[] {2});
  // The header gives 24 rows instead of 25.
  assertCompressedFails(WSProtocolException.class, TestServer.reply(0, 24, 80, new byte[] {16, 0, 0, 0}));
  // The packed size is 0.
  assertCompressedFails(WSProtocolException.class, TestServer.reply(0, 25, 80, new byte[] {0, 0, 0, 0}));
  // 4001, one more than a whole console
  assertCompressedFails(WSProtocolException.class, TestServer.reply(0, 25, 80, new byte[] {(byte) 0xa1, 0x0f, 0, 0}));
  // Only 100 screen bytes follow, short of a whole 25x80 console.
  server.replies.put("get_buffer.cgi", TestServer.reply(0, 25, 80, new byte[100]));
  assertThrows(WSProtocolException.class, protocol::getBuffer);
 }

 @Test
 public void getBufferReadsTheScreenAndCursor() throws Exception
 {
  byte[] screen = TestServer.screen("tty1");
  server.replies.put("get_buffer.cgi", TestServer.reply(0, 25, 80, screen));
  ConsoleBuffer b = protocol.getBuffer();
  // Cursor values 3 and 4 come from the header that TestServer.reply writes.
  assertEquals(3, b.cursor_x);
  assertEquals(4, b.cursor_y);
  assertArrayEquals(screen, b.data);
 }

 @Test
 public void keyPressedSendsOneKey() throws Exception
 {
  server.requests.clear();
  protocol.keyPressed(0x8100);
  // The key code goes out in decimal, and 0x8100 is 33024.
  assertEquals(List.of("key_pressed.cgi?key=33024"), server.requests);
 }
}
