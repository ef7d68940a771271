package protocol;

// Контейнер для хранения информации о содержимом запрошенной консоли
// и её параметрах (размер, координаты курсора)
public class ConsoleBuffer
{
 /**
  * Raw byte values read from the reply; only 25 rows are accepted.
  */
 public int height;
 public int width;
 public int cursor_x;
 public int cursor_y;
 /**
  * Two bytes per cell, height*width*2 long, filled by WebShowProtocol.
  */
 public byte[] data;
}
