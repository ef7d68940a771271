/*
 * Background loop that keeps the applet's console in step with the server through WebShowProtocol.
 * Every 30 ms it checks its timers, forwards queued key actions after a short delay, and fetches a
 * fresh console buffer when an update is due. runRefresh and stopRefresh start and join the
 * worker, and the volatile flags carry requests from the applet thread to it.
 */
package applet;

import common.AlarmTimer;
import common.DebugLog;
import common.OneEventTimer;

import java.util.LinkedList;
import java.util.List;

import protocol.ConsoleBuffer;
import protocol.WSCGIException;
import protocol.WSException;
import protocol.WebShowProtocol;

public class RefreshThread implements Runnable {
	
	private WebShow parent_applet = null;
	private volatile boolean must_update = false;
	private volatile boolean must_stop = false;

	final static int CONSOLE_UPDATE_AFTER_KEYS_SENT = 50;
	final static int SEND_KEYS_AFTER_KEY_PRESSED = 100;
	final static int STEP_TIME = 30;
	
	private Thread thread = null;
	private AlarmTimer refresh_timer = null;
	
	private WebShowProtocol protocol;
	
	@Override
	public void run() {
		// таймер для отсылки изменений от клавиатуры
		OneEventTimer key_send_timer = new OneEventTimer();
		// таймер для обновления
		OneEventTimer cache_upd_timer = new OneEventTimer();
		
		// A WSException from any request ends the loop and puts the applet into its error state,
		// whereas a WSCGIException is only logged and the loop goes on.
		try {
			while (!must_stop) {
				// An update is due on the periodic refresh or 50 ms after keys were sent, so typed
				// input shows up without waiting a full period.
				if(refresh_timer.isAlarm() || cache_upd_timer.isAlarm()) {
					must_update = true;
					refresh_timer.reset();
				}			
				
				if(parent_applet.isActions()) {
					key_send_timer.start(SEND_KEYS_AFTER_KEY_PRESSED);
					// после отсылки изменений взводим таймер обновления консоли
					if(key_send_timer.isAlarm()) {
						processKeyActions();
						cache_upd_timer.start(CONSOLE_UPDATE_AFTER_KEYS_SENT);
					}
				}
				
				if(must_update) {
					processGetBuffer();
					must_update = false;
				}
				try {
					Thread.sleep(STEP_TIME);
				} catch (InterruptedException e) {
					break;	
				}			
			}	
		} catch (WSException e) {
			e.printStackTrace();
			parent_applet.setProtocolError();				
			thread = null;			
		}
	}
	
	private void processGetBuffer() throws WSException  {
		try {
 			ConsoleBuffer b = protocol.getCompressedBuffer();
			parent_applet.SetConsoleBuffer(b);
			parent_applet.repaint();
		} catch (WSCGIException e) {
			DebugLog.Message(e.toString());
			return;
		}	 		
	}

	private void processKeyActions() throws WSException {
		List<KeyAction> ka = parent_applet.getKeyActions();
		
		LinkedList<Integer> keys_to_send = new LinkedList<Integer>();  
		
		// Consecutive keys are batched and the batch is flushed before each console switch,
		// keeping the order: [k1, k2, console 3, k4] becomes keysPressed([k1, k2]),
		// switchConsole(3), keysPressed([k4]).
		for (KeyAction a : ka) {
			if (a.isKey()) {
				keys_to_send.offer(a.getKey());
			} else {
				if (!keys_to_send.isEmpty()) {
					try {
						protocol.keysPressed(keys_to_send);						
					} catch (WSCGIException e) {
						DebugLog.Message(e.toString());
					} 
					// The batch is cleared even when sending failed, so those keys are not
					// retried.
					keys_to_send.clear();
				}
				try {
					protocol.switchConsole(a.getConsole());						
				} catch (WSCGIException e) {
					DebugLog.Message(e.toString());											
				} 
			}
		}
		if (!keys_to_send.isEmpty()) {
			try {
				protocol.keysPressed(keys_to_send);						
			} catch (WSCGIException e) {
				DebugLog.Message(e.toString());
			}
		}	
	}
	
	public void runRefresh() {		
		must_stop = false;
		// Setting must_update makes the first loop pass fetch the buffer at once.
		must_update = true;
		thread = new Thread(this);				
		thread.start();
		refresh_timer.reset();
	}
	
	public void stopRefresh() {
		// Stopping waits for the worker to see must_stop, which can take one sleep step plus any
		// request in progress.
		must_stop = true;
		try {
			if(thread != null) {
				thread.join();				
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
	}

	public void update() {
		must_update = true;
	}

	public void setRefreshTime(long refresh_time_msec) {
		refresh_timer.set(refresh_time_msec);
		update();
	}
	
	public RefreshThread(WebShow applet, long refresh_time_msec) {
		parent_applet = applet;
		protocol = new WebShowProtocol(applet);
		refresh_timer = new AlarmTimer(refresh_time_msec);				
	}
}
