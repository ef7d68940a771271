package protocol;

import applet.WebShow;

import common.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

// Класс, реализующий протокол взаимодействия с сервером
// Содержит набор методов, отправляющих запросы к серверу
//  и возвращающих переданную им информацию
public class WebShowProtocol
{
 //! Ссылка на родительский апплет - от его адреса строятся адреса запросов
 private WebShow parent_applet;

 protected HttpURLConnection getConnection(String url_str) throws WSProtocolException
 {
  URL url = null;
  HttpURLConnection con;

  // Разбор адреса
  try
  {
    url = new URL(url_str);
  }
  catch (MalformedURLException e)
  {
    // Неверно сформирован адрес запроса
    e.printStackTrace();
    throw new WSProtocolException("Bad URL", e);
  }

  // Собственно попытка соединения
  try
  {
    URLConnection ucon = url.openConnection();
    if (!(ucon instanceof HttpURLConnection))
     throw new WSProtocolException("Not HttpURLConnection");

    con = (HttpURLConnection)ucon;

    // Соединиться удалось, но что ответил сервер?
    if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
    {
     // The code and message stay readable after disconnect.
     con.disconnect();
     throw new WSProtocolException("Connectiion returned: "+con.getResponseMessage() + " ("+con.getResponseCode()+")");
    }
  }
  catch (IOException e)
  {
    throw new WSProtocolException("Connection error", e);
  }

  // Пишем лог о благополучном соединении
  DebugLog.Message("Connected to "+url_str);
  return con;
}

 protected void closeConnection(HttpURLConnection con, InputStream is) throws WSProtocolException
 {
  try
  {
   // The stream is closed before disconnecting; either may be null when a request failed early.
   if (is != null) is.close();
   if (con != null) con.disconnect();
  }
  catch (IOException e)
  {
   e.printStackTrace();
   throw new WSProtocolException("Close error", e);
  }
 }


 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 // Получение потока ответа сервера (модуля CGI)
 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 // Читает первый байт ответа - код выполнения запроса. Если он равен нулю,
 // возвращается поток, из которого можно читать остальной ответ сервера.
 // Код 1 означает, что сервер сообщил об ошибке - вылетает WSCGIException.
 // Любой другой код, а также ошибка ввода-вывода - WSProtocolException.
 protected InputStream getPacketStream(HttpURLConnection con) throws WSException
 {
  InputStream is = null;

  try
  {
   // Получим поток из HTTP-соединения
   is = con.getInputStream();

   // Откусим от него первый байт - код выполнения запроса
   int packet_type = is.read();

   switch (packet_type)
   {
   // Запрос выполнен - можно возвращать поток
  case 0: break;

  // Сервер сообщил об ошибке
  case 1: closeConnection(con, is); throw new WSCGIException("Return code");

  default: closeConnection(con, is); throw new WSProtocolException("Incorrect CGI answer: "+packet_type);
  }
 }
 catch (IOException e)
 {
   closeConnection(con, is);
   throw new WSProtocolException("IO error", e);
 }
 // The stream is returned with the status byte already consumed, so callers read the payload
 // directly.
 return is;
}

 /////////////////////////////////////////////////////////////////////////////////////////////////
 // Читает ровно len байт из is в буфер dest, начиная с отступа off
 /////////////////////////////////////////////////////////////////////////////////////////////////
 protected void readFullSize(InputStream is, byte[] dest, int off, int len)
         throws IOException, WSProtocolException
 {
  int rest_len = len;
  int offs = off;

  // A single read may return fewer bytes than asked; looping until rest_len reaches 0 guarantees
  // the whole block or an exception on early end of stream.
  while (rest_len > 0)
  {
    int rd = is.read(dest, offs, rest_len);
    if (rd == -1)
    {
      throw new WSProtocolException("Incorrect console buffer size");
    }
    rest_len -= rd;
    offs += rd;
  }
 }


 //////////////////////////////////////////////////////////////////////////////////////////////////
 // Функция одноимённой странички CGI
 //////////////////////////////////////////////////////////////////////////////////////////////////
 public ConsoleBuffer  getBuffer() throws WSException
 {
  HttpURLConnection con = getConnection(parent_applet.getCodeBase() + "get_buffer.cgi");
  InputStream is = getPacketStream(con);

  // Ответ: 4 байта о размере консоли и координатах курсора,
  // затем 25*80*2 байт содержимого консоли
  ConsoleBuffer b = new ConsoleBuffer();
  try
  {
    // Получим данные о размере и координатах курсора
    b.height = is.read();
    b.width = is.read();
    b.cursor_x = is.read();
    b.cursor_y = is.read();

    // Поддерживается только консоль 25x80
    if ((b.height != 25) || (b.width != 80))
    {
     throw new WSProtocolException("Incorrect console size");
    }


    // Two bytes per cell; the reply must contain exactly this many.
    b.data = new byte[b.height*b.width*2];
    // Читаем содержимое консоли
    readFullSize(is, b.data, 0, b.data.length);

  }
  catch (IOException e)
  {
    e.printStackTrace();
    throw new WSProtocolException("Get buffer answer error", e);
  }
  finally
  {
    // Runs on success and on every error, so the connection is released even when parsing fails.
    closeConnection(con, is);
  }

  return b;
 }

 //////////////////////////////////////////////////////////////////////////////////////////////////
 // Функция странички CGI с получением сжатого ответа
 //////////////////////////////////////////////////////////////////////////////////////////////////
 public ConsoleBuffer getCompressedBuffer() throws WSException
 {
  HttpURLConnection con = getConnection(parent_applet.getCodeBase() + "get_compressed_buffer.cgi");
  InputStream is = getPacketStream(con);

  // Ответ: 4 байта о размере консоли и координатах курсора,
  // 4 байта размера сжатых данных и сами сжатые данные
  ConsoleBuffer b = new ConsoleBuffer();
  try
  {
    // Получим данные о размере и координатах курсора
    b.height = is.read();
    b.width = is.read();
    b.cursor_x = is.read();
    b.cursor_y = is.read();

    // Поддерживается только консоль 25x80
    if ((b.height != 25) || (b.width != 80))
    {
     throw new WSProtocolException("Incorrect console size");
    }

    // Размер сжатого буфера - 4 байта, младший байт первым
    byte[] a = new byte[4];
    readFullSize(is, a, 0, a.length);

    // Little-endian: bytes 10 00 00 00 give 16. Only the top byte is left signed, so a value with
    // its high bit set becomes negative and is rejected below.
    int zbuffer_size = (a[3] << 24) + ((a[2] & 0xFF) << 16) + ((a[1] & 0xFF) << 8) + (a[0] & 0xFF);
    // Compressed data must be between 1 byte and the 4000-byte unpacked size, which also bounds
    // the allocation.
    if ((zbuffer_size > (b.height*b.width*2)) || (zbuffer_size <= 0))
    {
      throw new WSProtocolException("Incorrect compressed buffer size = "+zbuffer_size);
    }
    byte[] z = new byte[zbuffer_size];
    // Читаем сжатые данные
    readFullSize(is, z, 0, z.length);

    // Распаковываем
    b.data = new byte[b.height*b.width*2];
    Inflater decompresser = new Inflater();
    try
    {
      int real_size;
      decompresser.setInput(z, 0, z.length);
      // A single inflate call into a 4000-byte buffer; anything shorter than a full console is
      // treated as an error.
      real_size = decompresser.inflate(b.data);
      if (real_size != b.data.length)
      {
        throw new WSProtocolException("Incorrect compressed data size");
      }
    }
    catch (DataFormatException e) // Failed to uncompress
    {
      e.printStackTrace();
      throw new WSProtocolException("Incorrect compressed data", e);
    }
    finally
    {
      // Releases the native inflater memory, also when inflate fails.
      decompresser.end();
    }
  }
  catch (IOException e)
  {
    e.printStackTrace();
    throw new WSProtocolException("Get buffer answer error", e);
  }
  finally
  {
    // Closing here also covers the size and decompression errors above.
    closeConnection(con, is);
  }

  return b;
 }

 /////////////////////////////////////////////////////////////////////////////////////////////////
 // Назначение этой функции ясно из названия
 /////////////////////////////////////////////////////////////////////////////////////////////////
 public void switchConsole(int console) throws WSException
 {
  // The status byte is still checked so a server-side failure raises WSCGIException before the
  // connection closes.
  HttpURLConnection con = getConnection(parent_applet.getCodeBase() + "switch_console.cgi?console="+console);
  InputStream is = getPacketStream(con);
  // No payload is expected, only the status byte.
  closeConnection(con, is);
 }

 /////////////////////////////////////////////////////////////////////////////////////////////////
 // Передача нажатой клавиши серверу
 /////////////////////////////////////////////////////////////////////////////////////////////////
 public void keyPressed(int key) throws WSException
 {
  HttpURLConnection con = getConnection(parent_applet.getCodeBase() + "key_pressed.cgi?key="+key);
  InputStream is = getPacketStream(con);
  closeConnection(con, is);
 }

 /////////////////////////////////////////////////////////////////////////////////////////////////
 // Передача нескольких клавиш одним запросом
 /////////////////////////////////////////////////////////////////////////////////////////////////
 public void keysPressed(List<Integer> keys_list) throws WSException
 {
  // Builds key=a&key=b...; an empty list sends the request with no key parameters.
  StringBuffer buf = new StringBuffer();
  buf.append(parent_applet.getCodeBase().toString());
  buf.append("key_pressed.cgi?");
  Iterator<Integer> iter = keys_list.iterator();
  while (iter.hasNext())
  {
    Integer i = iter.next();
    buf.append("key=");
    buf.append(i.toString());
    // The separator goes only between keys, never after the last one.
    if (iter.hasNext())
      buf.append("&");
  }
  HttpURLConnection con = getConnection(buf.toString());
  InputStream is = getPacketStream(con);
  closeConnection(con, is);
 }

 //////////////////////////////
 // Примитивный конструктор
 //////////////////////////////
 public WebShowProtocol(WebShow aparent_applet)
 {
  // The applet's code base is the prefix of every request URL.
  parent_applet = aparent_applet;
 }
}
