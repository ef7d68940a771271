package common;

/**
 * One-shot timer: fires once after start, unlike the looping AlarmTimer.
 */
public class OneEventTimer
{
 private long max_time; // Отсчитывемый интервал
 private long last_alarm_time; // Начало текущего интервала
 private boolean started = false;

 private long getRest()
 {
  return max_time - (System.currentTimeMillis() - last_alarm_time);
 }

 private void set(long max_time)
 {
  this.max_time = max_time;
  this.last_alarm_time = System.currentTimeMillis();
 }

 public OneEventTimer()
 {
  set(0);
 }

 public synchronized void start(long max_time)
 {
  // A second start while running is ignored and does not extend the interval.
  if (started) return;
  set(max_time);
  started = true;
 }

 public synchronized boolean isStarted()
 {
  return started;
 }

 /**
  * Returns true at most once per start, then the timer must be started again.
  */
 public synchronized boolean isAlarm()
 {
  // Если таймер не запущен, то alarm не кинется никогда
  if (!started) return false;

  // Время пришло?
  boolean alarm = getRest() <= 0;
  // Если да, то таймер больше не запущен
  if (alarm) started = false;
  return alarm;
 }
}
