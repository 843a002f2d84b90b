package ru.garlanix.firstteam.calendar.events;

import java.time.LocalDateTime;

/**
 * Класс, содержащий информацию о конкретном событии, в конкретном дне.
 * Используется для выделения только событий в определенном дне.
 */
public final class DayEvent {
    /**
     * Both values are stored as given; getEnd needs both to be non-null.
     */
    public DayEvent(EventRecord record, LocalDateTime start) {
        this.record = record;
        this.start = start;
    }

    /**
     * Ссылка на некий обычный день, в котором оно видно.
     * Например, для многодневных событий ссылка на начало события не имеет смысла.
     * Для таких событий, реальным началом события является время начала дня.
     * */
    private final LocalDateTime start;

    /** Ссылка на само событие, на котоое ссылается {@link DayEvent}. */
    private final EventRecord record;

    /**
     * Возвращает ссылку на само событие, на котоое ссылается {@link DayEvent}.
     * @return Ссылка на само событие, на котоое ссылается {@link DayEvent}.
     * */
    public EventRecord getRecord() {
        return record;
    }

    /**
     * Возвращает ссылку на некий день, в котором оно видно.
     * Например, для многодневных событий ссылка на начало события не имеет смысла.
     * Для таких событий, реальным началом события является время начала дня.
     * @return Ссылка на некий день, в котором оно видно.
     * */
    public LocalDateTime getStart(){ return start; }

    /**
     * Возвращает время окончания события: начало плюс длительность события.
     * @return Время окончания события.
     * */
    public LocalDateTime getEnd(){
        // The duration is read from the record on each call, so changing it changes the end.
        // Example: start 10:00 with 90 minutes gives 11:30, and 13:00 with 25 hours gives 14:00
        // the next day.
        return start.plus(record.getDuration());
    }
}
