package ru.garlanix.firstteam.calendar.events;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Набор данных, описывающий одно событие.
 * Данный набор данных содержит в себе все изменения, которые возможно наложить на частные события, которые относятся к данной серии, данному {@link EventRecord}.
 */
public final class EventRecord {

    /**
     * REPEAT_FOREVER and REPEAT_DEFAULT_PARAM share the value -1, so a -1 alone does not tell
     * which meaning is meant.
     */
    public static final int REPEAT_FOREVER = -1;
    public static final int REPEAT_TO_DATE = -2;

    public static final int REPEAT_DEFAULT_PARAM = -1;

    /**
     * Default-built records each get a fresh random UUID, so they are told apart by id.
     */
    public EventRecord() {
        //Даем ID по-умолчанию
        id = UUID.randomUUID();
    }

    /**
     * Recreates a record under a known id; the id is kept as given and cannot change later.
     */
    public EventRecord(UUID id) {
        this.id = id;
    }

    //region БЛОК ПОЛЕЙ, ОТНОСЯЩИХСЯ СТРОГО К СОБЫТИЮ
    /**
     * ID данной записи.
     * Ссылаясь на ID можно найти данное событие, если оно было уже создано.
     * Если события еще нет, то можно отследить ID, чтобы по нему уже найти в дальнейшем.
     * */
    private final UUID id;
    /**
     * Короткое название события.
     * Используется внутри плиток.
     * */
    private String title = "";

    /**
     * Длинное описание события.
     * Используется в блокноте, для хранения заметок.
     * */
    private String description = "";

    /**
     * Дата начала события.
     * */
    private LocalDate startDate = LocalDate.MIN;

    /** Время начала события. Если событие приходится на весь день, то все остальные понятия теряют смысл*/
    private LocalTime startTime = LocalTime.MIN;

    /** Длительность события. */
    private Duration duration = Duration.ZERO;

    /**
     * Флаг, отвечающий за то, является события событием на весь день или нет.
     * */
    private boolean isAllDay = false;

    //endregion

    //region Дополнительные поля для повтора
    /** Тип повтора (нет, день, неделя, месяц, год). */
    private final EventRepeatType repeatType = EventRepeatType.NONE;
    /** Как часто происходит повтор события. Задается в целых числах пульсаций. */
    private final int repeatInterval = 1;
    /**
     * Флаги, отвечающие за повтор на определенные конкретные дни недели.
     * Флаги представлены в виде битовой записи: бит с номером {@link DayOfWeek#getValue()} отвечает за соответствующий день недели.
     * Для проверки и изменения флагов можно использовать данные функции:
     * {@link #isDayInRepeatDaysFlagsForWeek(DayOfWeek)}, {@link #setDayInRepeatDaysFlagsForWeek(DayOfWeek)}, {@link #unsetDayInRepeatDaysFlagsForWeek(DayOfWeek)}
     * */
    private byte repeatDaysFlagsForWeek = 0;
    /** Переключатель - если true, то события повторяется, если в конкретный день месяца совпадает день недели в месяце, false - повторяется в конкретный день месяца */
    private final boolean repeatDayOfWeekForMonth = false;

    /** Дата конца последнего события. (Например, событие начиналось 1 ноября с продолжительность в 2 недели, то конечная дата будет 15 ноября.)*/
    private LocalDate repeatEndDate = LocalDate.MIN;

    /**Удаленные события.*/
    private final Set<LocalDate> deletedEvents = new HashSet<>();

    //endregion

    //region Геттеры и сеттеры
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Возвращает начальные дату и время события. */
    public LocalDateTime getStart() {
        return getStartDate().atTime(getStartTime());
    }

    /** Возвращает начальную дату события. */
    public LocalDate getStartDate() {
        return startDate;
    }

    /** Возвращает начальное время события. */
    public LocalTime getStartTime() {
        // An all-day event always reports midnight; the stored startTime is kept, so clearing the
        // flag brings it back.
        return isAllDay ? LocalTime.MIDNIGHT : startTime;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
        // repeatEndDate is recomputed only here, from the startDate and startTime set at this
        // moment, so set the start before the duration, or set the duration again after changing
        // the start.
        calculateRepeat(); //После смены длинны, блок с вычислением копий следует обновить.
    }

    public UUID getId() {
        return id;
    }

    public void setAllDay(boolean allDay) {
        isAllDay = allDay;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public List<LocalDate> getExceptions() {
        // Returns a new list, so changing it leaves the stored exceptions untouched; the order
        // follows the hash set and is not fixed.
        return new ArrayList<>(deletedEvents);
    }

    public void addException(LocalDate exception) {
        // Adding a date that is already there has no extra effect.
        deletedEvents.add(exception);
    }

    public void removeException(LocalDate exception) {
        // Removing a date that is not there does nothing.
        deletedEvents.remove(exception);
    }

    //endregion

    //region Вспомогательные методы
    /**
     * Метод возвращает true, если для данного события вообще имеет смысл попытаться вернуть {@link DayEvent}.
     * Если   {@link EventRepeatType#NONE}, то повторение вовсе отсутствует, для обычных событий первого дня ему достаточно,
     * чтобы попасть в промежуток между началом и конецом события.
     **/
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isInRange(LocalDate day) {
        // This null check matters: isDayOutOfEventRepeatRange treats null as in range, so without
        // it a null day would count as inside.
        if (day == null) return false;
        return !isDayOutOfEventRepeatRange(day);
    }

    /**
     * Возвращает true если дня события больше одного, даже если это день начала события с большой продолжительностью.
     * Пока всегда возвращает false.
     **/
    public boolean isThereMoreThanOneEvent() {
        return false;
    }

    private boolean   isDayInRepeatDaysFlagsForWeek(DayOfWeek dayOfWeek) {
        // The bit index is DayOfWeek.getValue(), 1 for Monday to 7 for Sunday, so bit 0 is never
        // used. Sunday is 1 << 7 = 128, the sign bit of the byte; sign extension keeps that bit
        // set, so the test still works.
        return (repeatDaysFlagsForWeek & 1 << dayOfWeek.getValue()) != 0;
    }
    private void setDayInRepeatDaysFlagsForWeek(DayOfWeek dayOfWeek) {
        // The compound assignment narrows the int mask back to a byte, so with Sunday set the
        // field is negative.
        repeatDaysFlagsForWeek |=  1 << dayOfWeek.getValue();
    }
    private void unsetDayInRepeatDaysFlagsForWeek(DayOfWeek dayOfWeek) {
        repeatDaysFlagsForWeek &= ~(1 << dayOfWeek.getValue());
    }
    //endregion

    /**
     * Возвращает список событий данной серии, которые видны в указанный день.
     * */
    public List<DayEvent> getDayEvents(LocalDate from) {
        ArrayList<DayEvent> events = new ArrayList<>();
        LocalDate day = from;
        // Walking back this many days finds a start before from whose duration still covers from;
        // one day more for a start late in the day. Example: 49 hours gives 3, so from to from-3
        // are checked, and 22:00 with 4 hours gives 1, so the next day finds its start.
        long daysInEvent = duration.toDays() + 1; //..сколько по длительности в днях.
        // Stops at the first day outside the inclusive range from the start date to repeatEndDate.
        for (int i = 0; i <= daysInEvent && !isDayOutOfEventRepeatRange(day); i++) {
            //Если событие удалено из серии событий, то дальше назад не сдвигаемся.
            if (isEventDeleted(day)) continue;
            // The start is the candidate start day at the event's start time, so getEnd on the
            // DayEvent gives the real end of that occurrence.
            LocalDateTime start = day.atTime(getStartTime());
            if (isDayOfStartEvent(day)) events.add(new DayEvent(this, start));
            day = day.minusDays(1);
        }

        return events;
    }

    //region Служебные методы
    private boolean isDayOutOfEventRepeatRange(LocalDate date){
        // Null counts as in range; both the start date and repeatEndDate are inside the range.
        if (date == null) return false;
        return date.isBefore(this.getStart().toLocalDate()) /*День до начала события*/ ||
                repeatEndDate.isBefore(date) /*День позже конца событий*/;
    }

    private boolean isEventDeleted(LocalDate date) {
        return deletedEvents.contains(date);
    }

    private void calculateRepeat() {
        //Если событие начинается посреди дня. То его нужно рассматривать как целые дни.
        //Например, начинается 1 июня 13:00, а заканчивается 2 июня в 13:00.
        //То получается, что у нас 1 день, однако повторяется он 2 раза.
        //Еще надо проверить если уходит на полночь.
        //Сдвинулось ли время на целый день следует из того, времени конец.
        //Пример: 1 июня 13:00, до +25часов. Здесь видим, что уехали на новый день, т.к. 1 июня 23:59 меньше чем 2 июня 14:00.
        //Получается, что уехали на 1 день. Однако продолжительность еще 1 день
        long summaryDays = duration.toDays();
        // LocalTime.plus wraps around midnight, so only the time of day is kept. It uses the raw
        // startTime, so the all-day flag does not affect the result.
        LocalTime endTime = startTime.plus(duration);

        //Если время конца раньше времени начала, то перешли через полночь ещё раз.
        if (endTime.isBefore(startTime)) summaryDays += 1;

        //Если по времени оканчиваем в полночь, то отнимаем.
        if (endTime.equals(LocalTime.MIDNIGHT) && summaryDays > 0) summaryDays -= 1;

        // Example: 00:00 with 48 hours gives 2 days ending at midnight, so startDate + 1. 13:00
        // with 25 hours ends 14:00, also startDate + 1, and so does 22:00 with 4 hours. A zero
        // duration at 00:00 stays at 0 because of the summaryDays > 0 check.
        repeatEndDate = startDate.plusDays(summaryDays);
    }

    /**
     * Возвращает {@code true} если день date это день начала события.
     *
     * @param date День
     */
    private boolean isDayOfStartEvent(LocalDate date) {

        //Два случая. Конкретные дни недели или один настройки повторения.
        //Однако, надо отметить, что числам месяца. Если на 31 число попадает день го числа, то это отнюдь не значит, что день - начало события.
        //Хотя может случиться так, если день повтора 28, а событие Февраля, то аномалию пропускаем. //FIXME
        if (repeatType == EventRepeatType.NONE) return date.equals(startDate);
        if (repeatType == EventRepeatType.DAY) {
            //Делим с остатком на интервал. День между startDate достигает интервала повтора
            if (Duration.between(startDate, date).toDays() % repeatInterval != 0) return false;

            //Если старт события в этот день, то добавляем
            return date.equals(startDate);
        }

        //Здесь ищем дни, между dayOfStartEvent и repeatEndDate, попадающих на дни из repeatDays.
        if (repeatType == EventRepeatType.WEEK) {
            //Делим с остатком на интервал. Неделя между startDate достигает интервала повтора
            if (Duration.between(startDate, date).toDays() % 7 > 6) return false;

            //Если день совпадает с каким-то из сделанных, то добавляем
            return isDayInRepeatDaysFlagsForWeek(date.getDayOfWeek());
        }

        //Здесь ищем дни, между dayOfStartEvent и repeatEndDate, имеющих совпадающий dayOfMonth.
        if (repeatType == EventRepeatType.MONTH) {
            //Если день совпадает с каким-то из сделанных, то добавляем
            return date.getDayOfMonth() == startDate.getDayOfMonth();
        }
        //Ищем день и месяц
        if (repeatType == EventRepeatType.YEAR) {
            //Если день совпадает с каким-то из сделанных, то добавляем
            return date.getDayOfMonth() == startDate.getDayOfMonth() && date.getMonthValue() == startDate.getMonthValue();
        }
        return false;
    }
    //endregion
}
