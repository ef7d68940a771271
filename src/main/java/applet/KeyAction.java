/*
 * Turns an AWT key press into one action for the remote console: either a console switch (Alt plus
 * a digit 1 to 9) or a key code to send. fromKeyEvent tries the console check first and only then
 * translates the key, so Alt+3 switches to console 3 and is never sent as a character. Each action
 * has exactly one nonzero field, which isKey and isConsole test.
 */
package applet;

import common.DebugLog;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;

/**
 * Класс для описания действия с клавиатуры 
 */ 
public final class KeyAction {
	private final int key; // если > 0 то программе передавеается код клавиши 	
	private final int console; // если > 0 то это номер консоли неоходимой к переключению 
	
	public int getKey() {
		return key;
	}
		
	boolean isKey() {
		return key != 0;	
	}
	
	boolean isConsole() {
		return console != 0;
	}
	
	public int getConsole() {
		return console;
	}
	
	public static KeyAction newKey(int key) {
		return new KeyAction(key, 0);
	}
	
	public static KeyAction newConsole(int console) {
		return new KeyAction(0, console);				
	}
	/**
	 * Returns null when neither check gives a positive value, for example an unlisted function key
	 * or a character whose code comes out as 0, so callers must skip null.
	 */
	public static KeyAction fromKeyEvent(char keyChar, int keyCode, int keyEventSpec) {
		int console = KeyAction.checkSwitchConsole(keyChar, keyCode, keyEventSpec);
		if (console > 0) {
			DebugLog.Message("input: console " + console);
			return KeyAction.newConsole(console);
		} else {
			int key = KeyAction.checkKeyPressed(keyChar, keyCode, keyEventSpec);
			if (key > 0) {
				DebugLog.Message("input: key " + key);				
				return KeyAction.newKey(key);
			}
		}
		return null;
	}
		
	protected KeyAction(int key, int console) {
		this.key = key;
		this.console = console;		
	}
	
	@Override
	public String toString() {
		if (isKey()) {
			return "KeyAction [key=" + key + "]";
		} else {
			return "KeyAction [console=" + console + "]";			
		}
	}

	protected static int checkSwitchConsole(char keyChar, int keyCode,
			int keyEventSpec) {
		if ((keyEventSpec & InputEvent.ALT_MASK) != 0) {			
			// Character.digit gives -1 for non-digits and 0 for '0', so only Alt with 1 to 9
			// switches consoles and anything else returns -1.
			int console = Character.digit(keyChar, 10);
			if(console > 0) {
				return console;
			}
		} 
		return -1;
	}
	
	protected static int checkKeyPressed(char keyChar, int keyCode,
			int keyEventSpec) {
		// Keys with no character are mapped to fixed codes placed in the high byte; F1 gives 0x81
		// << 8 = 0x8100, and an unlisted key returns -1.
		if (keyChar == KeyEvent.CHAR_UNDEFINED) {
			int scan_code = 0;
			// код на который отрабатывает консоль
			switch (keyCode) {
			case KeyEvent.VK_F10: scan_code = 0x8a; break;
			case KeyEvent.VK_F1: scan_code = 0x81; break;
			case KeyEvent.VK_F2: scan_code = 0x82; break;
			case KeyEvent.VK_F3: scan_code = 0x83; break;
			case KeyEvent.VK_F4: scan_code = 0x84; break;
			case KeyEvent.VK_F5: scan_code = 0x85; break;
			case KeyEvent.VK_F6: scan_code = 0x86; break;
			case KeyEvent.VK_F7: scan_code = 0x87; break;
			case KeyEvent.VK_F8: scan_code = 0x88; break;
			case KeyEvent.VK_F9: scan_code = 0x89; break;
			case KeyEvent.VK_DOWN: scan_code = 0xa9; break;
			case KeyEvent.VK_UP: scan_code = 0xa1; break;
			case KeyEvent.VK_RIGHT: scan_code = 0xa6; break;
			case KeyEvent.VK_LEFT: scan_code = 0xa4; break;
			case KeyEvent.VK_PAGE_UP: scan_code = 0xa2; break;
			case KeyEvent.VK_PAGE_DOWN: scan_code = 0xaa; break;
			case KeyEvent.VK_HOME: scan_code = 0xa0; break;
			case KeyEvent.VK_END: scan_code = 0xa8; break;
			case KeyEvent.VK_DELETE: scan_code = 0xac; break;
			case KeyEvent.VK_INSERT: scan_code = 0xab; break;
			default:
				return -1;
			}			
			return (scan_code << 8);
		} else if (keyCode == KeyEvent.VK_ENTER) {
			return 13;
		} else if (keyCode == KeyEvent.VK_DELETE) {
			return (0xac << 8);
		}
		byte[] keyText;
		try {
			// Other characters are sent as their single cp866 byte read as unsigned, so a byte of
			// -128 becomes 256 - 128 = 128 and the result stays in 0 to 255.
			keyText = String.valueOf(keyChar).getBytes("cp866");				
			int key = keyText[0];			
			if (key < 0) key = 256 + key;
			return key;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
