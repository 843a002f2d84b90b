/*
 * Backs an event editing form by keeping one EventRecord in step with the controls. Title edits,
 * all-day toggles and focus loss on the four date and time fields all run updateData and then
 * updateView. updateData copies the controls and the parsed start and end values into the record.
 * updateView rewrites every control from the record and from the working date and time fields.
 * Date and time text is parsed only when its field loses focus, so the working fields keep the
 * last accepted values. On save the record goes to the registered consumer and the window closes.
 */
package ru.garlanix.firstteam.calendar;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import ru.garlanix.firstteam.calendar.events.EventRecord;

public class EventFormController implements Initializable {

    @FXML
    private TextField titleField;

    @FXML
    private TextArea descriptionField;

    @FXML
    private TextField startDateField;

    @FXML
    private TextField startTimeField;

    @FXML
    private TextField endDateField;

    @FXML
    private TextField endTimeField;

    @FXML
    private CheckBox allDayCheckbox;

    @FXML
    private Button saveButton;

    @FXML
    private AnchorPane timeRangePane;

    /**
     * A single record reused for the whole life of the form. updateData overwrites it in place,
     * and save passes this same instance to the consumer.
     */
    private final EventRecord eventRecord = new EventRecord();
    /**
     * Working copies of the start and end moments, kept apart from the text fields so updateView
     * can restore a field from them after a rejected entry. The end is held as a date plus a time
     * and becomes a duration only in updateData.
     */
    private LocalDate startDate;
    private LocalTime startTime;
    private LocalDate endDate;
    private LocalTime endTime;

    /**
     * Optional; save skips delivery while this is null.
     */
    private Consumer<EventRecord> eventConsumer;

    private final ChangeListener<Boolean> onFocusLostListener =
            (observable, oldValue, newValue) -> {
        if (!newValue) {
            updateData();
            updateView();
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Binding managed to visible makes the hidden time-range pane also give up its layout
        // space, instead of leaving a blank gap.
        timeRangePane.managedProperty().bind(timeRangePane.visibleProperty());
        allDayCheckbox.selectedProperty().addListener(this::onIsAllDayChanged);
        titleField.textProperty().addListener(this::onTitleChanged);

        // Each date and time field is parsed only when focus leaves it (the new focused value is
        // false), not on every keystroke, so partial input such as "1" is not rejected while
        // typing.
        startDateField.focusedProperty().addListener((o, old, val) -> {
            if (!val) {
                updateStartDate();
            }
        });
        startTimeField.focusedProperty().addListener((o, old, val) -> {
            if (!val) {
                updateStartTime();
            }
        });
        endDateField.focusedProperty().addListener((o, old, val) -> {
            if (!val) {
                updateEndDate();
            }
        });
        endTimeField.focusedProperty().addListener((o, old, val) -> {
            if (!val) {
                updateEndTime();
            }
        });
        saveButton.addEventHandler(ActionEvent.ACTION, this::onSaveButtonClicked);

        // The default range runs from now to one hour later. plusHours wraps around midnight:
        // 23:30 gives 00:30, which is before the start, so the end date moves to the next day.
        startDate = LocalDate.now();
        startTime = LocalTime.now();
        endDate = startDate;
        endTime = startTime.plusHours(1);
        if (endTime.isBefore(startTime)) {
            endDate = endDate.plusDays(1);
        }

        // Fills the record and then the controls, so the form opens with formatted defaults.
        updateData();
        updateView();
    }

    public void setEventConsumer(Consumer<EventRecord> consumer) {
        eventConsumer = consumer;
    }

    /**
     * Moves both start and end to the chosen day but keeps the times set in initialize. It writes
     * to the injected controls through updateView, so it must be called after FXML loading.
     */
    public void setDay(LocalDate selected) {
        startDate = selected;
        endDate = selected;

        updateData();
        updateView();
    }

    /**
     * Reads the controls and working fields into eventRecord. A timed event gets the exact span:
     * 10:00 to 11:30 on one day gives 1 h 30 min. An all-day event starts at midnight and covers
     * whole days, counting the end date: 10.03 to 12.03 is 2 days between the midnights plus 1, so
     * 3 days.
     */
    private void updateData() {
        eventRecord.setTitle(titleField.getText());
        eventRecord.setDescription(descriptionField.getText());
        eventRecord.setAllDay(allDayCheckbox.isSelected());
        if (!eventRecord.isAllDay()) {
            eventRecord.setStartDate(startDate);
            eventRecord.setStartTime(startTime);
            eventRecord.setDuration(Duration.between(LocalDateTime.of(startDate, startTime), LocalDateTime.of(endDate, endTime)));
        } else {
            eventRecord.setStartDate(startDate);
            eventRecord.setStartTime(LocalTime.MIDNIGHT);
            eventRecord.setDuration(Duration.between(startDate.atStartOfDay(), endDate.atStartOfDay()).plusDays(1));
        }
    }

    /**
     * Pushes state back to the controls. Rewriting the date and time fields from the working
     * values also discards any rejected text, and the time pane is hidden for all-day events.
     */
    private void updateView() {
        titleField.setText(eventRecord.getTitle());
        descriptionField.setText(eventRecord.getDescription());

        startDateField.setText(startDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        startTimeField.setText(startTime.format(DateTimeFormatter.ofPattern("HH:mm")));

        endDateField.setText(endDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        endTimeField.setText(endTime.format(DateTimeFormatter.ofPattern("HH:mm")));

        allDayCheckbox.setSelected(eventRecord.isAllDay());
        timeRangePane.setVisible(!eventRecord.isAllDay());
    }

    /**
     * These patterns check only the digit counts: one or two digits for day, month, hour and
     * minute, and four for the year. Range checks happen later in LocalDate.of and LocalTime.of.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{1,2}).(\\d{1,2}).(\\d{4})$");
    private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d{1,2}):(\\d{1,2})$");

    /**
     * Parses day, month and year from the start date field. A shape mismatch shows a message and
     * restores the field. Text that matches but names no real date, such as 31.02.2024, makes
     * LocalDate.of throw, and the catch shows the exception message and restores the field the
     * same way. Only a valid date reaches startDate.
     */
    private void updateStartDate() {
        try {
            String text = startDateField.getText().trim();
            Matcher matcher = DATE_PATTERN.matcher(text);
            if (!matcher.matches()) {
                alertMistake("Неверный формат даты. Формат: дд.мм.гггг");
                updateView();
                return;
            }
            int day = Integer.parseInt(matcher.group(1));
            int month = Integer.parseInt(matcher.group(2));
            int year = Integer.parseInt(matcher.group(3));

            startDate = LocalDate.of(year, month, day);

            updateData();
            updateView();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
            updateView();
        }
    }

    /**
     * Shows a modal error dialog; showAndWait blocks until it closes, so the caller's updateView
     * runs afterwards.
     */
    private void alertMistake(String text){
        Alert alert = new Alert(Alert.AlertType.ERROR, text);
        alert.setTitle("Ошибка");
        alert.setHeaderText("Ошибка");
        alert.showAndWait();
    }

    /**
     * Same flow for hour and minute input. Values such as 24:00 or 12:60 pass the pattern, but
     * LocalTime.of rejects them and the catch branch runs.
     */
    private void updateStartTime() {
        try {
            String text = startTimeField.getText().trim();
            Matcher matcher = TIME_PATTERN.matcher(text);
            if (!matcher.matches()) {
                alertMistake("Неверный формат времени. Формат: чч:мм");
                updateView();
                return;
            }
            int hour = Integer.parseInt(matcher.group(1));
            int minute = Integer.parseInt(matcher.group(2));

            startTime = LocalTime.of(hour, minute);

            updateData();
            updateView();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
            updateView();
        }
    }

        /**
         * Mirrors updateStartDate but writes endDate.
         */
        private void updateEndDate () {
            try {
                String text = endDateField.getText().trim();
                Matcher matcher = DATE_PATTERN.matcher(text);
                if (!matcher.matches()) {
                    alertMistake("Неверный формат даты. Формат: дд.мм.гггг");
                    updateView();
                    return;
                }
                int day = Integer.parseInt(matcher.group(1));
                int month = Integer.parseInt(matcher.group(2));
                int year = Integer.parseInt(matcher.group(3));

                endDate = LocalDate.of(year, month, day);

                updateData();
                updateView();
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
                alert.setTitle("Ошибка");
                alert.setHeaderText("Ошибка");
                alert.showAndWait();
                updateView();
            }
        }

        /**
         * Mirrors updateStartTime but writes endTime.
         */
        private void updateEndTime () {
            try {
                String text = endTimeField.getText().trim();
                Matcher matcher = TIME_PATTERN.matcher(text);
                if (!matcher.matches()) {
                    alertMistake("Неверный формат времени. Формат: чч:мм");
                    updateView();
                    return;
                }
                int hour = Integer.parseInt(matcher.group(1));
                int minute = Integer.parseInt(matcher.group(2));

                endTime = LocalTime.of(hour, minute);

                updateData();
                updateView();
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage());
                alert.setTitle("Ошибка");
                alert.setHeaderText("Ошибка");
                alert.showAndWait();
                updateView();
            }
        }

    /**
     * updateData runs first to pick up the description, which has no listener of its own, along
     * with the other current control values. The consumer then gets the record, and the window
     * holding the clicked button is hidden.
     */
    private void onSaveButtonClicked(ActionEvent event) {
        updateData();
        if (eventConsumer != null) {
            eventConsumer.accept(eventRecord);
        }

        ((Node)event.getSource()).getScene().getWindow().hide();
    }

    private void onTitleChanged(Observable observable, String oldValue, String newValue) {
        updateData();
        updateView();
    }

    /**
     * A toggle here shows or hides the time pane through updateView, and it switches updateData
     * between the timed and whole-day duration rules.
     */
    private void onIsAllDayChanged(Observable observable, boolean oldValue, boolean newValue) {
        updateData();
        updateView();
    }
}
