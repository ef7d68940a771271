package common;

import java.util.Calendar;

/***
 * Класс, содержащий статические методы, выводящие отладочные сообщения
 * на стандартный вывод.
 */
public class DebugLog
{
 public synchronized static void Message(String msg)
 {
    // A fresh Calendar per call stamps the current time; synchronized keeps lines from different
    // threads from interleaving.
    Calendar cal = Calendar.getInstance();
    // %D --> месяц/день/год, %T --> часы:минуты:секунды, %L --> миллисекунды
    System.out.printf("%tD %<tT.%<tL [thr %2d] %s\n", cal, Thread.currentThread().getId(),msg);
 }
}
