package common;

/****
 * Общий класс, представляющий собой таймер на указанное число миллисекунд,
 * поддерживающий метод isAlarm, возвращающий true, если время таймера вышло.
 * Таймер сразу запускается после создания и всегда "закольцован" - когда время одного
 * интервала заканчивается, запускается следующий
 * Можно сбросить таймер методом reset
 ****/

public class AlarmTimer
{
 protected long max_time; // Отсчитывемый интервал
 protected long last_alarm_time; // Начало текущего интервала


 // Конструктор сразу указывает время Alarm'а
 public AlarmTimer(long max_time)
 {
  set(max_time);
 }


 // Конструктор ==> время 0 ==> всегда будет сигнал
 public AlarmTimer()
 {
  // With a zero interval getRest is always 0, so isAlarm always returns true.
  this(0);
 }

 // Надо сообщить таймеру alarm?
 synchronized public boolean isAlarm()
 {
  // Интервал вышел - сразу запускается следующий
  boolean alarm = getRest() == 0;
  if (alarm) reset();
  return alarm;
 }

 // Сколько осталось до окончания интервала?
 synchronized public long getRest()
 {
  // Elapsed time is subtracted from the interval; once it exceeds max_time the result goes
  // negative and is clamped to 0, until isAlarm or reset starts the next interval.
  long rest = max_time- (System.currentTimeMillis() - last_alarm_time);
  return (rest < 0) ? 0 : rest;
 }

 // Сбросить таймер
 synchronized public void reset()
 {
  last_alarm_time = System.currentTimeMillis();
 }

 /**
  * Changing the interval also restarts it from now.
  */
 synchronized public void set(long max_time)
 {
  this.max_time = max_time;
  reset();
 }
}
