/*
 * Bounded FIFO of key actions shared by the AWT thread that adds key events and the refresh thread
 * that drains them, so every method is synchronized on the queue.
 */
package applet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/*
 * Очередь событий от клавиатуры 
 */
public class KeyActionQueue {

	protected static final int MAX_QUEUE_LENGTH = 100;
	protected static final int MAX_RETURN_LENGTH = 50;
	
	protected ArrayDeque<KeyAction> action_queue = new ArrayDeque<KeyAction>(MAX_QUEUE_LENGTH);
		
	public synchronized void addKeyPressed(int key) {
		// Once 100 actions are waiting, new ones are dropped silently rather than blocking the
		// event thread.
		if (action_queue.size() < MAX_QUEUE_LENGTH) {
			action_queue.offer(KeyAction.newKey(key));			
		}
	}
	
	public synchronized void addSwitchConsole(int console_num) {
		if(action_queue.size() < MAX_QUEUE_LENGTH) {
			action_queue.offer(KeyAction.newConsole(console_num));			
		}
	}
	
	public synchronized void addKeyEvent(char keyChar, int keyCode, int keyEventSpec) {
		if(action_queue.size() < MAX_QUEUE_LENGTH) {
			KeyAction action = KeyAction.fromKeyEvent(keyChar, keyCode, keyEventSpec);
			if (action != null) {
				action_queue.offer(action);				
			}
		}
	}
		
	public synchronized List<KeyAction> GetActions() {
		// Hands out at most 50 actions in arrival order; with 70 queued, 50 are returned and 20
		// stay for the next call.
		int act_size = (action_queue.size() < MAX_RETURN_LENGTH) ? action_queue.size() : MAX_RETURN_LENGTH;
		List<KeyAction> actions = new ArrayList<KeyAction>(act_size);
		
		for (int i = 0; i < act_size; ++i) {
			actions.add(action_queue.poll());
		}
		return actions;
	}
	
	public synchronized void clear() {
		action_queue.clear();
	}
	
	public synchronized boolean isEmpty() {
		return action_queue.isEmpty();
	}
}
