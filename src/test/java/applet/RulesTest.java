/*
 * Each test drives one class directly, with no server and no shown window. The painting test
 * renders into an off-screen image and reads pixels back, so it checks colours rather than calls.
 */
package applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

import common.AlarmTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The rules the applet's jobs rest on: key mapping, the key queue, painting the screen, and
// the refresh timer.
public class RulesTest {
	@Test
	public void keyEventsMapToConsolesAndKeyCodes() {
		// Alt with digit 3 selects console 3.
		assertEquals(3, KeyAction.fromKeyEvent('3', KeyEvent.VK_3, InputEvent.ALT_MASK).getConsole());
		// Alt+0 is not a console switch; it stays the plain key '0'.
		KeyAction alt_zero = KeyAction.fromKeyEvent('0', KeyEvent.VK_0, InputEvent.ALT_MASK);
		assertFalse(alt_zero.isConsole());
		assertEquals('0', alt_zero.getKey());
		// F1 has no character and maps to 0x8100. Enter becomes 13, and Ж becomes its cp866 byte
		// 0x86.
		assertEquals(0x8100, KeyAction.fromKeyEvent(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_F1, 0).getKey());
		assertEquals(13, KeyAction.fromKeyEvent('\n', KeyEvent.VK_ENTER, 0).getKey());
		assertEquals(0x86, KeyAction.fromKeyEvent('Ж', KeyEvent.VK_SEMICOLON, 0).getKey());
		// A lone modifier press yields no action at all.
		assertNull(KeyAction.fromKeyEvent(KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_SHIFT, InputEvent.SHIFT_MASK));
	}
	
	@Test
	public void queueKeepsAHundredAndHandsOutFiftyACallInOrder() {
		KeyActionQueue queue = new KeyActionQueue();
		// 120 keys go in, twenty more than the queue keeps.
		for (int key = 1; key <= 120; key++) {
			queue.addKeyPressed(key);
		}
		// first is 1, then 51, so there are two calls, each expected to return the next 50 keys in
		// order. The queue is empty after them, which shows keys 101 to 120 were never kept.
		for (int first = 1; first <= 51; first += 50) {
			List<KeyAction> actions = queue.GetActions();
			assertEquals(50, actions.size());
			for (int i = 0; i < 50; i++) {
				assertEquals(first + i, actions.get(i).getKey());
			}
		}
		assertTrue(queue.isEmpty());
	}
	
	@Test
	public void cellsTakeTheirAttributeColoursAndClearBlanksThem() {
		Console console = new Console();
		byte[] data = new byte[25 * 80 * 2];
		data[0] = 'W';
		// Background is (0x1e >> 4) & 7 = 1, which is blue. Foreground is 0x1e & 0x0F = 14, which
		// is yellow.
		data[1] = 0x1e; // yellow on blue
		data[2] = ' ';
		data[3] = 0x07; // light grey on black, with the cursor
		// The cursor sits on the second cell of the first row.
		console.setData(data, 1, 0);
		Dimension size = console.getPreferredSize();
		// These divisions are exact, because the preferred size is a whole number of cells.
		int cell_width = size.width / 80, cell_height = size.height / 25;
		
		BufferedImage image = paint(console, size);
		// Scanning only the first cell must find both its blue background and its yellow glyph.
		assertTrue(hasColour(image, cell_width, cell_height, Console.COLORS[1]));
		assertTrue(hasColour(image, cell_width, cell_height, Console.COLORS[14]));
		// The cursor bar fills the last two pixel rows of its cell in the cell's foreground colour
		// 7. The top row of that cell keeps its black background.
		assertEquals(Console.COLORS[7].getRGB(), image.getRGB(cell_width + 1, cell_height - 1));
		assertEquals(Console.COLORS[0].getRGB(), image.getRGB(cell_width + 1, 0));
		
		// clear zeroes every byte and moves the cursor to (0, 0), so each cell and the cursor bar
		// paint black on black.
		console.clear();
		image = paint(console, size);
		assertFalse(hasColour(image, size.width, size.height, Console.COLORS[1]));
		assertFalse(hasColour(image, size.width, size.height, Console.COLORS[14]));
		assertFalse(hasColour(image, size.width, size.height, Console.COLORS[7]));
	}
	
	@Test
	public void alarmTimerFiresOncePerInterval() throws InterruptedException {
		AlarmTimer timer = new AlarmTimer(100);
		assertFalse(timer.isAlarm());
		Thread.sleep(150);
		// The alarm is due 150 ms after a 100 ms timer starts. Reading it once consumes it, so the
		// next read is false.
		assertTrue(timer.isAlarm());
		assertFalse(timer.isAlarm());
	}
	
	/**
	 * Paints straight into an off-screen RGB image on the test thread, so no window is needed.
	 */
	private static BufferedImage paint(Console console, Dimension size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		console.paint(image.getGraphics());
		return image;
	}
	
	private static boolean hasColour(BufferedImage image, int width, int height, Color colour) {
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Both sides carry full alpha, since TYPE_INT_RGB pixels read back opaque.
				if (image.getRGB(x, y) == colour.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}
}
