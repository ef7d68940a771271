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
		
	/**
	 * A zero key marks a console action, so toString reports console for any action built with key
	 * 0.
	 */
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
	 * A console switch takes priority over a key; null means the event produces nothing to send.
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
		// Only Alt plus a digit 1..9 switches consoles; Alt+0 gives 0 and falls through to
		// ordinary key handling.
		if ((keyEventSpec & InputEvent.ALT_MASK) != 0) {			
			int console = Character.digit(keyChar, 10);
			if(console > 0) {
				return console;
			}
		} 
		return -1;
	}
	
	protected static int checkKeyPressed(char keyChar, int keyCode,
			int keyEventSpec) {
		// Keys with no character (function keys, arrows, paging, Home/End, Insert/Delete) are sent
		// as a console code shifted into the high byte, so the low byte stays zero and never
		// collides with a character code.
		if (keyChar == KeyEvent.CHAR_UNDEFINED) {
			int scan_code = 0;
			// код на который отрабатывает консоль
			switch (keyCode) {
			case 0x79 /*121*/: scan_code = 0x8a; break;
			case 0x70 /*112*/: scan_code = 0x81; break;
			case 0x71 /*113*/: scan_code = 0x82; break;
			case 0x72 /*114*/: scan_code = 0x83; break;
			case 0x73 /*115*/: scan_code = 0x84; break;
			case 0x74 /*116*/: scan_code = 0x85; break;
			case 0x75 /*117*/: scan_code = 0x86; break;
			case 0x76 /*118*/: scan_code = 0x87; break;
			case 0x77 /*119*/: scan_code = 0x88; break;
			case 0x78 /*120*/: scan_code = 0x89; break;
			case 0x28 /*40*/: scan_code = 0xa9; break;
			case 0x26 /*38*/: scan_code = 0xa1; break;
			case 0x27 /*39*/: scan_code = 0xa6; break;
			case 0x25 /*37*/: scan_code = 0xa4; break;
			case 0x21 /*33*/: scan_code = 0xa2; break;
			case 0x22 /*34*/: scan_code = 0xaa; break;
			case 0x24 /*36*/: scan_code = 0xa0; break;
			case 0x23 /*35*/: scan_code = 0xa8; break;
			case KeyEvent.VK_DELETE /*127*/: scan_code = 0xac; break;
			case KeyEvent.VK_INSERT /*155*/: scan_code = 0xab; break;
			default:
				return -1;
			}			
			// For example F1 (keyCode 0x70) maps to 0x81 and is sent as 0x8100.
			return (scan_code << 8);
		} else if (keyCode == KeyEvent.VK_ENTER) {
			return 13;
		} else if (keyCode == KeyEvent.VK_DELETE) {
			return (0xac << 8);
		}
		byte[] keyText;
		try {
			// Characters are sent as their single cp866 byte.
			keyText = String.valueOf(keyChar).getBytes("cp866");				
			int key = (int)keyText[0];			
			// Java bytes are signed, so cp866 bytes 0x80..0xFF arrive negative; adding 256 gives
			// 128..255.
			if (key < 0) key = 256 + (int)key;
			return key;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
