package protocol;

// Исключение, заключающее в себе ошибку в работе протокола
// (то есть сетевые проблемы или неверные ответы сервера,
//  не укладывающиеся в описание протокола)
public class WSProtocolException extends WSException
{
 private static final long serialVersionUID = 1L;

 /**
  * Covers bad URLs, non-OK HTTP status, I/O failures and malformed replies.
  */
 public WSProtocolException(String arg) 
 {
		super(arg);
 }	

 public WSProtocolException(String msg, Throwable cause) 
 {
	super(msg, cause);
 }

}
