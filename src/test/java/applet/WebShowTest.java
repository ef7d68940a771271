/*
 * Drives a real WebShow against a TestServer and checks the HTTP requests it makes and the state
 * its widgets show. Key, button and choice events are delivered by calling the registered
 * listeners directly. waitFor polls for up to five seconds, so each test waits for the background
 * exchange to have acted rather than timing it. Each test gets a fresh server and applet, with the
 * screen reply already set.
 */
package applet;

import java.awt.Button;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import protocol.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The jobs, through a real WebShow whose code base is a loopback server.
public class WebShowTest {
	/**
	 * The screen is tty1 in yellow on blue at the top left, with every other byte zero. It is both
	 * what the server sends and what the console is compared against.
	 */
	private final byte[] screen = TestServer.screen("tty1");
	private TestServer server;
	private WebShow web_show;
	
	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		// The reply is in place before the applet is built and initialised.
		server.replies.put("get_compressed_buffer.cgi", TestServer.compressedReply(screen));
		web_show = server.newApplet();
	}
	
	@After
	public void stopAll() {
		web_show.stop();
		server.stop();
	}
	
	private void startAndWaitForScreen() throws InterruptedException {
		web_show.start();
		// Equal data means the reply was fetched, inflated and handed to the console.
		TestServer.waitFor("the served screen", () -> Arrays.equals(screen, web_show.console.data));
	}
	
	private void type(char key_char, int key_code, int modifiers) {
		// Listeners are called directly, so neither focus nor the AWT event queue is involved.
		KeyEvent event = new KeyEvent(web_show.console, KeyEvent.KEY_PRESSED, 0, modifiers, key_code, key_char);
		for (KeyListener listener : web_show.console.getKeyListeners()) {
			listener.keyPressed(event);
		}
	}
	
	private void press(Button button) {
		ActionEvent event = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand());
		for (ActionListener listener : button.getActionListeners()) {
			listener.actionPerformed(event);
		}
	}
	
	// Every request but the screen fetches.
	private List<String> sent() {
		return server.requests.stream().filter(r -> !r.startsWith("get_")).collect(Collectors.toList());
	}
	
	@Test
	public void startFetchesTheScreen() throws Exception {
		startAndWaitForScreen();
		// The first request after start is a screen fetch.
		assertEquals("get_compressed_buffer.cgi", server.requests.get(0));
	}
	
	@Test
	public void typedKeysGoInOneRequestInOrder() throws Exception {
		startAndWaitForScreen();
		type('a', KeyEvent.VK_A, 0);
		type('Ж', KeyEvent.VK_SEMICOLON, 0);
		type('\n', KeyEvent.VK_ENTER, 0);
		TestServer.waitFor("the keys", () -> !sent().isEmpty());
		// Three keys queued before the first send go out together as repeated key parameters: 97
		// for a, 134 (0x86) for Ж, and 13 for Enter.
		assertEquals(List.of("key_pressed.cgi?key=97&key=134&key=13"), sent());
	}
	
	@Test
	public void altDigitSwitchesTheConsoleBetweenKeys() throws Exception {
		startAndWaitForScreen();
		type('a', KeyEvent.VK_A, 0);
		type('2', KeyEvent.VK_2, InputEvent.ALT_DOWN_MASK);
		type('b', KeyEvent.VK_B, 0);
		// The console switch is sent between the keys, so the keys before and after it travel in
		// separate requests, in typing order.
		TestServer.waitFor("three requests", () -> sent().size() == 3);
		assertEquals(List.of("key_pressed.cgi?key=97", "switch_console.cgi?console=2", "key_pressed.cgi?key=98"), sent());
	}
	
	@Test
	public void choosingAnotherRefreshPeriodFetchesAtOnce() throws Exception {
		startAndWaitForScreen();
		// Only requests made after the period change count.
		server.requests.clear();
		// The new period of 10 seconds restarts the timer, so only the immediate fetch can come
		// within the wait.
		ItemEvent event = new ItemEvent((ItemSelectable)web_show.refresh_choice, ItemEvent.ITEM_STATE_CHANGED, "10", ItemEvent.SELECTED);
		for (ItemListener listener : web_show.refresh_choice.getItemListeners()) {
			listener.itemStateChanged(event);
		}
		TestServer.waitFor("a fetch", () -> !server.requests.isEmpty());
	}
	
	@Test
	public void pauseStopsTheRequestsAndStartResumesThem() throws Exception {
		startAndWaitForScreen();
		// The Stop button pauses the applet first, so the host's stop and start below must not
		// resume it.
		press(web_show.stop_button);
		server.requests.clear();
		// The host stopping and starting the applet leaves it paused.
		web_show.stop();
		web_show.start();
		// Longer than the 1 second refresh period.
		Thread.sleep(1500);
		// Nothing at all is requested while paused.
		assertEquals(List.of(), server.requests);
		assertEquals("Состояние: Остановлено.", web_show.status_label.getText());
		assertTrue(web_show.start_button.isEnabled());
		// Start resumes fetching at once and then disables its own button.
		press(web_show.start_button);
		TestServer.waitFor("a fetch after Start", () -> !server.requests.isEmpty());
		assertFalse(web_show.start_button.isEnabled());
	}
	
	@Test
	public void httpErrorStopsTheExchangeButARefusalIsOnlyLogged() throws Exception {
		// A status byte of 1 is the server's refusal.
		server.replies.put("get_compressed_buffer.cgi", new byte[] {1});
		web_show.start();
		// A second fetch shows that a refusal keeps the exchange running with its status
		// unchanged.
		TestServer.waitFor("a second fetch after a refusal", () -> server.requests.size() >= 2);
		assertEquals("Состояние: Обмен данными...", web_show.status_label.getText());
		
		server.replies.put("get_compressed_buffer.cgi", TestServer.compressedReply(screen));
		TestServer.waitFor("the served screen", () -> Arrays.equals(screen, web_show.console.data));
		// From here every page answers 404.
		server.http_code = 404;
		TestServer.waitFor("the error status",
				() -> web_show.status_label.getText().equals("Состояние: Ошибка обмена, остановлено."));
		assertTrue(web_show.start_button.isEnabled());
		assertFalse(web_show.stop_button.isEnabled());
		// An HTTP error also blanks the console to all zero bytes.
		assertArrayEquals(new byte[25 * 80 * 2], web_show.console.data);
	}
}
