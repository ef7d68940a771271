package protocol;

// Исключение, означающее, что сервер (модуль CGI) сам сообщил
// об ошибке выполнения запроса
public class WSCGIException extends WSException
{
 private static final long serialVersionUID = 1L;

 /**
  * Thrown when the first reply byte is 1, meaning the server itself reported failure.
  */
 public WSCGIException(String arg)
 {
     super(arg);
 }

 public WSCGIException(String msg, Throwable cause)
 {
     super(msg, cause);
 }
}
