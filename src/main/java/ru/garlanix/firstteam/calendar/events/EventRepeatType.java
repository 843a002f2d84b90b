package ru.garlanix.firstteam.calendar.events;

/**
 * Типы повторов на выбор. По умолчанию {@link #NONE}.
 */
public enum EventRepeatType {
    /**
     * The default; with it only the start date counts as a start day.
     */
    NONE,
    DAY,
    WEEK,
    MONTH,
    YEAR
}
