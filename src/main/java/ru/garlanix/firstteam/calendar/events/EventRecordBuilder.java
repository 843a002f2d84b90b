package ru.garlanix.firstteam.calendar.events;

/**
 * Построитель, отвечающий за создание нового события.
 */
public class EventRecordBuilder {
}
