/*
 * Wraps the calendar FXML view as a reusable GridPane node. The constructor loads
 * calendar-view.fxml, adds its root as the only child and keeps its CalendarController, to which
 * the public methods delegate. Day selections pass through onDaySelected to the outer listener,
 * which may be set or replaced at any time.
 */
package ru.garlanix.firstteam.calendar;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class CalendarControl extends GridPane {

    private final CalendarController controller;
    private Consumer<LocalDate> onDaySelectedListener = null;

    public CalendarControl() {
        try {
            var loader = new FXMLLoader(getClass().getResource("calendar-view.fxml"));
            Node node = loader.load();
            getChildren().add(node);
            controller = loader.getController();
            // Binding this method instead of the outer listener lets that listener stay null or
            // change later.
            controller.setOnDaySelectedListener(this::onDaySelected);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setYearAndMonth(int year, int month) {
        controller.setCalendar(year, month);
    }

    public LocalDate getSelected() {
        return controller.getSelected();
    }

    public void setOnDaySelectedListener(Consumer<LocalDate> listener) {
        this.onDaySelectedListener = listener;
    }

    public void refresh() {
        controller.updateCalendar();
    }

    public void selectDay(LocalDate date) {
        controller.selectDay(date);
    }

    public Calendar getCalendar() {
        return controller.getCalendar();
    }

    private void onDaySelected(LocalDate selectedDay) {
        if (onDaySelectedListener != null) {
            onDaySelectedListener.accept(selectedDay);
        }
    }

    public void setAllSum(double sum) {
        controller.setAllSum(sum);
    }

    public void setStash(double stash) {
        controller.setStash(stash);
    }

    public void setFreeSum(double sum) {
        controller.setFreeSum(sum);
    }

    /**
     * The controller recomputes rates only by redrawing the month, so sums set earlier take effect
     * here.
     */
    public void calculateDailyRates() {
        controller.calculateDailyRates();
    }
}
