package applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.nio.charset.Charset;

/**
 * Текстовый экран 25x80, который показывает апплет
 */
public class Console extends Canvas {
	static final int ROWS = 25;
	static final int COLUMNS = 80;
	
	// The 16 standard text-mode colours: black, blue, green, cyan, red, magenta, brown, light grey,
	// then their bright forms.
	static final Color[] COLORS = {
		new Color(0, 0, 0), new Color(0, 0, 170), new Color(0, 170, 0), new Color(0, 170, 170),
		new Color(170, 0, 0), new Color(170, 0, 170), new Color(170, 85, 0), new Color(170, 170, 170),
		new Color(85, 85, 85), new Color(85, 85, 255), new Color(85, 255, 85), new Color(85, 255, 255),
		new Color(255, 85, 85), new Color(255, 85, 255), new Color(255, 255, 85), new Color(255, 255, 255)
	};
	// Characters come as cp866 bytes, the code page the keys are sent in.
	private static final Charset CP866 = Charset.forName("cp866");
	
	private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 14);
	
	// Two bytes a cell, row by row: the character, then the attribute.
	byte[] data = new byte[ROWS * COLUMNS * 2];
	private int cursor_x = 0;
	private int cursor_y = 0;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Called from the refresh thread; WebShow's own repaint does not reach this heavyweight child,
	 * so the console repaints itself.
	 */
	public synchronized void setData(byte[] data, int cursor_x, int cursor_y) {
		// The array is kept, not copied, and must hold at least ROWS * COLUMNS * 2 bytes, or paint
		// throws on the missing cells.
		this.data = data;
		this.cursor_x = cursor_x;
		this.cursor_y = cursor_y;
		repaint();
	}
	
	// Zero bytes are black on black, so the screen and its cursor are blank.
	public void clear() {
		setData(new byte[ROWS * COLUMNS * 2], 0, 0);
	}
	
	/**
	 * Synchronized with setData, so one paint never mixes one screen's cells with another screen's
	 * cursor.
	 */
	@Override
	public synchronized void paint(Graphics g) {
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		// The font is monospaced, so every glyph has the width of 'W' and the cells form a grid.
		int cell_width = metrics.charWidth('W');
		int cell_height = metrics.getHeight();
		for (int row = 0; row < ROWS; ++row) {
			for (int column = 0; column < COLUMNS; ++column) {
				int i = (row * COLUMNS + column) * 2;
				int x = column * cell_width;
				int y = row * cell_height;
				// Low 4 bits of the attribute give the foreground, the next 3 the background.
				g.setColor(COLORS[(data[i + 1] >> 4) & 0x07]);
				// The mask also keeps the index in 0..7 for a negative attribute byte; bit 7 is
				// not drawn, so 0x9e paints as 0x1e, yellow (14) on blue (1).
				g.fillRect(x, y, cell_width, cell_height);
				g.setColor(COLORS[data[i + 1] & 0x0F]);
				// cp866 uses one byte per character, so each cell decodes on its own.
				g.drawString(new String(data, i, 1, CP866), x, y + metrics.getAscent());
				if (column == cursor_x && row == cursor_y) {
					// The cursor is a 2-pixel bar along the cell's bottom in that cell's
					// foreground colour.
					g.fillRect(x, y + cell_height - 2, cell_width, 2);
				}
			}
		}
	}
	
	// Every paint covers the whole screen, so the background is not cleared first (no flicker).
	@Override
	public void update(Graphics g) {
		paint(g);
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Uses the same font as paint, so the preferred size fits the 80x25 grid exactly.
		FontMetrics metrics = getFontMetrics(font);
		return new Dimension(COLUMNS * metrics.charWidth('W'), ROWS * metrics.getHeight());
	}
}
