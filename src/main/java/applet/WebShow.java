/*
 * Applet that shows a remote console and forwards keystrokes to it. init builds Start, Pause, a 1
 * to 10 second refresh choice, the Console component and a status line, then creates the
 * RefreshThread and the KeyActionQueue. Key presses in the console go into the queue; the refresh
 * thread drains it through getKeyActions, sends the keys and pushes each fetched buffer back
 * through SetConsoleBuffer. The is_running flag decides whether start() resumes the exchange and
 * where focus goes, and only Start, Pause and setProtocolError change it.
 */
package applet;

import common.DebugLog;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import protocol.ConsoleBuffer;

public class WebShow extends Applet implements ActionListener, ItemListener {	
	Button start_button;
	Button stop_button;
	Choice refresh_choice;
	Console console;
	Label status_label;
	
	private final String REFRESH_LABEL_TEXT = "Период обновления(сек.)";
	private final String START_BUTTON_TEXT = "Старт";
	private final String STOP_BUTTON_TEXT = "Пауза";
	private final int REFRESH_CHOICE_FROM = 1,
					  REFRESH_CHOICE_TO = 10,
					  REFRESH_CHOICE_STEP = 1,
					  REFRESH_CHOICE_DEFAULT = 1; 
	
	/**
	 * True by default, so the exchange begins as soon as the applet starts, which is why Start is
	 * disabled in init.
	 */
	boolean is_running = true;	
	int refresh_time = REFRESH_CHOICE_DEFAULT; // seconds	
	
	RefreshThread refresh_thread = null;
	KeyActionQueue key_action_queue = null;
	
	int new_console_num = 0;
	int new_key_pressed = 0;
		
	private static final long serialVersionUID = 1L;	

	// Методы из класс Applet
	@Override
	public void init() {			
		Label refresh_label = new Label(REFRESH_LABEL_TEXT, Label.RIGHT);
		
		// создаем необходимые компоненты
		start_button = new Button(START_BUTTON_TEXT);
		start_button.setActionCommand("start");
		start_button.setEnabled(false);
		stop_button = new Button(STOP_BUTTON_TEXT);
		stop_button.setActionCommand("stop");
		
		refresh_choice = new Choice();
		
		// Choice items are the strings "1" to "10"; itemStateChanged parses the selected one back
		// to seconds.
		for (int i = REFRESH_CHOICE_FROM; i <= REFRESH_CHOICE_TO; i += REFRESH_CHOICE_STEP) {
			refresh_choice.add(String.valueOf(i));
		}		
		refresh_choice.select(String.valueOf(REFRESH_CHOICE_DEFAULT));
		
		console = new Console();
		status_label = new Label("");
		
		// создаем панельку для кнопочек
		Panel top_panel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 4));
		top_panel.add(start_button);
		top_panel.add(stop_button);
		top_panel.add(refresh_label);
		top_panel.add(refresh_choice);
		
		// создаем основной макет
		setLayout(new BorderLayout());			
		
		// добавляем
		add(top_panel, BorderLayout.NORTH);
		Panel console_panel = new Panel(new FlowLayout(FlowLayout.CENTER));
		console_panel.add(console);
		add(console_panel, BorderLayout.CENTER);
		add(status_label, BorderLayout.SOUTH);
		
		setSize(getPreferredSize());
		
		// добавляем слушателей
		start_button.addActionListener(this);
		stop_button.addActionListener(this);
		refresh_choice.addItemListener(this);
		console.addKeyListener(new ConsoleKeyAdapter());
		console.addFocusListener(new ConsoleFocusListener());
		
		// The refresh period is given in milliseconds, so the default of 1 second becomes 1000.
		refresh_thread = new RefreshThread(this, refresh_time * 1000);
		key_action_queue = new KeyActionQueue();
		
		setSize(getPreferredSize());
	}
	 	
	@Override
	public void start() {
		DebugLog.Message("applet started");
		// While paused (or stopped by an error) the exchange waits for the Start button.
		if (is_running) {
			refresh_thread.runRefresh();
			setStatusString("Обмен данными...");
		}
		console.requestFocus();
	}
	
	@Override
	public void stop() {
		DebugLog.Message("applet stopped");
		// Pending keys are dropped on stop so they are not sent after a restart.
		key_action_queue.clear();
		refresh_thread.stopRefresh();
	}
			
	// методы, связанные с интерфейсом
	@Override
	public void actionPerformed(ActionEvent action_event) {
		DebugLog.Message(action_event.toString());
		
		// Any other command, here only "stop" from the Pause button, pauses the exchange.
		if (action_event.getActionCommand().equals("start")) {
			startKeyPressed();
		} else {
			stopKeyPressed();
		}		
	}
	
	@Override
	public void itemStateChanged(ItemEvent item_event) {
		DebugLog.Message(item_event.toString());
		
		if (item_event.getID() == ItemEvent.ITEM_STATE_CHANGED) {
			// Converts the chosen seconds to milliseconds, for example "5" gives 5000, and
			// setRefreshTime also forces an immediate update.
			refresh_time = Integer.valueOf((String)item_event.getItem());
			refresh_thread.setRefreshTime(refresh_time * 1000);
			console.requestFocus();			
		}
	}
	
	// обработки нажатий на служебные кнопки
	protected void startKeyPressed() {
		// The worker is started only when paused, so a second thread is not started while one
		// runs.
		if (!is_running) {
			refresh_thread.runRefresh();
		}		
		is_running = true;
		start_button.setEnabled(false);
		stop_button.setEnabled(true);			
		console.requestFocus();		
		setStatusString("Обмен данными...");
		repaint();
	}
	
	protected void stopKeyPressed() {
		if (is_running) {
			refresh_thread.stopRefresh();
		}
		is_running = false;
		start_button.setEnabled(true);
		stop_button.setEnabled(false);				
		// Keys typed before the pause are discarded instead of being sent after Start.
		key_action_queue.clear();
		start_button.requestFocus();
		setStatusString("Остановлено.");
		repaint();
	}
			
	class ConsoleKeyAdapter extends KeyAdapter {		
		@Override
		public void keyPressed(KeyEvent key_event) {
			// getModifiers supplies the Alt mask that KeyAction uses to detect console switches.
			setKey(key_event.getKeyChar(), key_event.getKeyCode(), key_event.getModifiers());			
		}		
	}
	
	class ConsoleFocusListener extends FocusAdapter {		
		@Override
		public void focusGained(FocusEvent focus_event) {
			// While paused, focus is pushed to Start so the console does not keep the keyboard.
			if (!is_running) {
				start_button.requestFocus();
			} else {
				console.requestFocus();
			}				
		}		
	}
	
	// Методы для работы с протоколом и фоновым обновлением
	void SetConsoleBuffer(ConsoleBuffer b) {
		console.setData(b.data, b.cursor_x, b.cursor_y);
	}
	
	protected void setKey(char keyChar, int keyCode, int keyEventSpec) {
		key_action_queue.addKeyEvent(keyChar, keyCode, keyEventSpec);		
	}
		
	// методы для взаимосвязи с рефрешером	
	public List<KeyAction> getKeyActions() {
		return key_action_queue.GetActions();
	}

	public boolean isActions()  {
		return !key_action_queue.isEmpty();
	}
	
	/**
	 * Called from the refresh thread when a WSException ends it; it marks the applet stopped, so a
	 * later start() waits for the Start button.
	 */
	synchronized void setProtocolError() {
		is_running = false;
		start_button.setEnabled(true);
		stop_button.setEnabled(false);				
		start_button.requestFocus();		
		console.clear();
		key_action_queue.clear();
		setStatusString("Ошибка обмена, остановлено.");
		repaint();
	}	
	
	protected void setStatusString(String status_string) {
		status_label.setText("Состояние: " + status_string);
	}
}
