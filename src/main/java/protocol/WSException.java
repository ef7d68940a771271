package protocol;

// Базовое исключение, к которому сводятся все исключения из класса
// WebShowProtocol
public abstract class WSException extends Exception
{
 private static final long serialVersionUID = 1L;
 /**
  * Abstract so callers catch one type for both server-reported and protocol errors.
  */
 public WSException(String arg)
 {
     super(arg);
 }

 public WSException(String msg, Throwable cause)
 {
     super(msg, cause);
 }
}
