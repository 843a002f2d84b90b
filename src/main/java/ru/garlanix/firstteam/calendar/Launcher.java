package ru.garlanix.firstteam.calendar;

/**
 * Only forwards the arguments to CalendarApplication.main.
 */
public class Launcher {

    /**
     * Отдельная точка входа, запускающая JavaFX-приложение.
     */
    public static void main(String[] args) {
        CalendarApplication.main(args);
    }
}
