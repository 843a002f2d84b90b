/*
 * Drives the main calendar window: it wires the calendar, event list, cost list and budget fields
 * together and keeps them in step with plain text files in the working directory. Events come from
 * EventStorage and are saved back after every add or delete. Costs live in one file per day, named
 * by the ISO date plus ".txt", with one line per cost. The month's budget lives in a four-line
 * file named from the shown month and is re-read before each change, so moneyInfo mirrors the file
 * rather than holding state of its own. Choosing a day rebuilds both lists through onDaySelected,
 * and every dialog returns through it.
 */
package ru.garlanix.firstteam.calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import ru.garlanix.firstteam.calendar.events.DayEvent;
import ru.garlanix.firstteam.calendar.events.EventRecord;

public class MainViewController implements Initializable {

    /**
     * Whole-string match only: digits with an optional dot and one or two decimals, so "1500" and
     * "1500.5" pass while "1500.555", "-5" and "1,5" are rejected.
     */
    private static final Pattern NUM_PATTERN = Pattern.compile("\\d+(\\.\\d{1,2})?");
    private static final String LOGGER_NAME = "logger";
    private static final String LOG_FILE = "errors.log";
    /**
     * Built during class initialisation, so a log file that cannot be opened fails the class load
     * with a RuntimeException.
     */
    private static final Logger logger = createLogger();

    @FXML
    private CalendarControl calendarControl;

    @FXML
    private EventsViewControl eventsViewControl;

    @FXML
    private CostsViewControl costsViewControl;

    @FXML
    private Button addEventButton;

    @FXML
    private Label todayInfo;

    @FXML
    private Button addCostButton;

    @FXML
    private PhrazesView phrazesView;

    @FXML
    private TextField enterAllSumField;

    @FXML
    private TextField enterStashField;

    @FXML
    private Button calculateRatesButton;

    @FXML
    private Label freeSumLabel;

    /**
     * Not final because initialize replaces it with the records loaded from storage; addEvent and
     * onEventDeleted change this same list and then save all of it.
     */
    private List<EventRecord> events = new ArrayList<>();
    /**
     * Cost lines of the day currently on screen, shared by loadCostsInfo, onDaySelected and
     * onDeleteCostClicked.
     */
    private final List<String> costs = new ArrayList<>();
    private final List<String> phrazes = new ArrayList<>();
    /**
     * Index 2 is kept equal to index 0 minus index 1 minus index 3, e.g. 50000 - 10000 - 15000 =
     * 25000.
     */
    private final double[] moneyInfo = new double[4];
    public MainViewController(){
        createLogger();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // The calendar takes zero-based months, hence the minus one.
        calendarControl.setYearAndMonth(LocalDate.now().getYear(), LocalDate.now().getMonthValue() - 1);

        calendarControl.setOnDaySelectedListener(this::onDaySelected);

        // Events are loaded before a day is selected, so any listener call fired by selecting a
        // day already has the stored records available.
        events = new EventStorage().load();

        calendarControl.selectDay(LocalDate.now());
        updateSelectedLabel(LocalDate.now());

        addEventButton.addEventHandler(MouseEvent.MOUSE_CLICKED, this::OnAddEventHandler);
        addCostButton.addEventHandler(MouseEvent.MOUSE_CLICKED, this::OnAddCostHandler);

        enterAllSumField.addEventHandler(ActionEvent.ACTION, this::onEnterAllSumFieldSubmitted);
        enterStashField.addEventHandler(ActionEvent.ACTION, this::onEnterStashFieldSubmitted);
        calculateRatesButton.addEventHandler(ActionEvent.ACTION, this::onCalculateRatesButton);

        // The month must be set first, because loadMoneyInfo takes its file name from the
        // calendar's shown month.
        loadMoneyInfo(moneyInfo); // загрузка: общая сумма/отложено/свободно/траты
        calendarControl.setAllSum(moneyInfo[0]);
        calendarControl.setStash(moneyInfo[1]);
        calendarControl.setFreeSum(moneyInfo[2]);
        calendarControl.calculateDailyRates();

        loadPhrazes();
        // The mask clears the sign bit, so the remainder is never negative. Because the string
        // hashed is today's date, the same phrase is shown all day. phrazes must hold at least one
        // line, because its size is the divisor.
        phrazesView.construct(phrazes.get(((LocalDate.now().toString().hashCode()) & 0xfffffff) % phrazes.size()));
    }

    private void updateSelectedLabel(LocalDate date) {
        todayInfo.setText(date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)));
    }

    private static Logger createLogger(){
        try {
            Logger logger = Logger.getLogger(LOGGER_NAME);
            // The constructor calls this again; a second handler would duplicate every record.
            if (logger.getHandlers().length > 0) {
                return logger;
            }
            FileHandler fh = new FileHandler(LOG_FILE, true);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            logger.addHandler(fh);
            logger.setUseParentHandlers(false);
            return logger;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The form calls addEvent for each event it produces. The window is modal to the main window
     * and showAndWait blocks here, so the day view is rebuilt only after the form closes.
     */
    private <T extends Event> void OnAddEventHandler(T t) {
        FXMLLoader fxmlLoader = new FXMLLoader(CalendarApplication.class.getResource("event-customer.fxml"));
        try {
            Stage stage = new Stage();
            Scene scene = new Scene(fxmlLoader.load());

            EventFormController controller = fxmlLoader.getController();
            controller.setEventConsumer(this::addEvent);
            controller.setDay(calendarControl.getSelected());

            stage.setScene(scene);
            stage.setTitle("Настройка события");
            stage.initOwner(addEventButton.getScene().getWindow());
            stage.initModality(Modality.WINDOW_MODAL);

            stage.showAndWait();

            onDaySelected(calendarControl.getSelected());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pushes only the free sum from the file. The total and stash already given to the calendar
     * are left as they are.
     */
    private void onCalculateRatesButton(ActionEvent event) {
        loadMoneyInfo(moneyInfo);
        calendarControl.setFreeSum(moneyInfo[2]);
        calendarControl.calculateDailyRates();
    }

    /**
     * Re-reads the month file first, so the check uses the stored stash and spent values. For
     * example, with a stash of 10000 and 15000 spent, 50000 is accepted and leaves 25000 free,
     * while 20000 would leave -5000 and is refused.
     */
    private void onEnterAllSumFieldSubmitted(ActionEvent event) {
        String allSumString = enterAllSumField.getText();
        Calendar calendar = calendarControl.getCalendar();
        // Calendar months are zero-based, so one is added to get a LocalDate.
        LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        File moneyInfoFile = new File(date.getYear() + "-" + date.getMonth() + ".txt");
        double allSum = 0;
        Matcher matcher = NUM_PATTERN.matcher(allSumString);

        if (matcher.matches()) {
            loadMoneyInfo(moneyInfo);
            allSum = Double.parseDouble(allSumString);
            double newFreeSum = allSum - moneyInfo[1] - moneyInfo[3];
            // A strictly positive remainder is required, so a total that leaves exactly zero free
            // is also refused.
            if (newFreeSum > 0) {
                calendarControl.setAllSum(allSum);
                moneyInfo[0] = allSum;
                moneyInfo[2] = allSum - moneyInfo[1] - moneyInfo[3];
            } else {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Значение суммы на месяц не может быть меньше отложенной суммы.");
                alert.setTitle("Ошибка");
                alert.setHeaderText("Ошибка");
                alert.showAndWait();
            }
            // Runs whether the value was accepted or refused. On refusal the fields and file are
            // simply rewritten with the values just read.
            calendarControl.calculateDailyRates();
            calendarControl.refresh();
            freeSumLabel.setText("" + moneyInfo[2]);
            enterAllSumField.setText("" + moneyInfo[0]);
            try {
                // Overwrites all four lines in index order, which is the order loadMoneyInfo reads
                // them back.
                BufferedWriter writer = new BufferedWriter(new FileWriter(moneyInfoFile, false));
                for (double v : moneyInfo) {
                    writer.write(v + "\n");
                }
                writer.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Ошибка записи в файл информации для бюджетирования.", e);
            }
        }
        else {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Введите в поле число. После ввода числа нажмите клавишу «Enter».");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        }
    }

    private void onEnterStashFieldSubmitted(ActionEvent event) {
        String stashString = enterStashField.getText();
        double stash = 0;
        Calendar calendar = calendarControl.getCalendar();
        LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        File moneyInfoFile = new File(date.getYear() + "-" + date.getMonth() + ".txt");
        Matcher matcher = NUM_PATTERN.matcher(stashString);

        // The free sum moves by the change in stash. For example, with 25000 free and an old stash
        // of 10000, a new stash of 30000 leaves 5000 free, while 40000 would leave -5000 and is
        // refused.
        if (matcher.matches()) {
            loadMoneyInfo(moneyInfo);
            stash = Double.parseDouble(stashString);
            double oldStash = moneyInfo[1];
            if (moneyInfo[2] + oldStash - stash > 0) {
                calendarControl.setStash(stash);
                moneyInfo[1] = stash;
                moneyInfo[2] += oldStash - stash;
            } else {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Значение суммы на месяц не может быть меньше отложенной суммы.");
                alert.setTitle("Ошибка");
                alert.setHeaderText("Ошибка");
                alert.showAndWait();
            }
            calendarControl.calculateDailyRates();
            calendarControl.refresh();
            freeSumLabel.setText("" + moneyInfo[2]);
            enterStashField.setText("" + moneyInfo[1]);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(moneyInfoFile, false));
                for (double v : moneyInfo) {
                    writer.write(v + "\n");
                }
                writer.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Ошибка записи в файл информации для бюджетирования.", e);
            }
        }
        else {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Введите в поле число. После ввода числа нажмите клавишу «Enter».");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        }
    }

    /**
     * Called back from the event form. It saves the whole list and then redraws both the calendar
     * marks and the selected day's list.
     */
    private void addEvent(EventRecord eventRecord) {
        events.add(eventRecord);
        new EventStorage().save(events);
        calendarControl.refresh();
        onDaySelected(calendarControl.getSelected());
    }

    /**
     * Both views and the cost list are cleared before the null check, so a null date leaves the
     * panel empty.
     */
    private void onDaySelected(LocalDate date) {
        eventsViewControl.clear();
        costsViewControl.clear();
        costs.clear();
        if (date == null) {
            return;
        }
        List<DayEvent> events = getEvents(date);
        LocalDateTime dayStart = date.atTime(0, 0);
        LocalDateTime dayEnd = date.plusDays(1).atTime(0, 0);

        for (var event : events) {
            LocalDateTime start = event.getStart();
            LocalDateTime end = event.getEnd();

            StringBuilder sb = new StringBuilder();
            // Whole days between the two instants, truncated. The range 22:00 to the next 00:00
            // gives 0 days. A full day ending at midnight gives 1 day, and both show times only.
            // Running from 09:00 to 10:00 the next day gives 1 day with a non-midnight end, so
            // dates are shown.
            long days = Duration.between(start, end).toDays();
            if ((days < 1) ||
                    (days == 1  && end.toLocalTime().equals(LocalTime.MIDNIGHT))) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

                sb.append(start.format(formatter));
                sb.append(" - ");
                sb.append(end.format(formatter));
            } else {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm");

                sb.append(start.format(formatter));
                sb.append(" - ");
                sb.append(end.format(formatter));
            }

            String desc = event.getRecord().getDescription();
            if (desc == null || desc.isEmpty()) {
                desc = "Описание отсутствует";
            }
            eventsViewControl.addEvent(event.getRecord().getTitle(),
                    desc,
                    sb.toString(),
                    this::onEventDeleted,
                    event);
        }

        if (events.isEmpty()) {
            eventsViewControl.showMessage("На этот день нет запланированных событий.");
        }

        loadCostsInfo(date);
        int index = 0;
        if (!costs.isEmpty()) {
            for (var cost : costs) {
                Button button = new Button("x");
                int finalIndex = index;
                // Each button captures the cost text and its position in the list. Deletion uses
                // that position to pick the row in the cost container.
                button.setOnAction(event -> onDeleteCostClicked(date, button, cost, finalIndex));
                costsViewControl.addCost(button, cost);
                index++;
            }
        } else {
            costsViewControl.showMessage("На этот день нет запланированных трат.");
        }
        updateSelectedLabel(date);
    }

    private void onEventDeleted(DayEvent event) {
        EventRecord record = event.getRecord();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Удаление события");
        dialog.setHeaderText("Вы действительно хотите удалить событие?");
        dialog.setContentText("Событие: " + record.getTitle());


        ButtonType okButton = new ButtonType("Да", ButtonBar.ButtonData.YES);
        ButtonType onlyOne = new ButtonType("Только это", ButtonBar.ButtonData.OTHER);
        ButtonType cancelButton = new ButtonType("Нет", ButtonBar.ButtonData.NO);

        // The "only this one" choice is offered only for records that report more than one
        // occurrence.
        if (record.isThereMoreThanOneEvent()) {
            dialog.getDialogPane().getButtonTypes().addAll(okButton, onlyOne, cancelButton);
        } else {
            dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);
        }

        var result = dialog.showAndWait();

        // An empty result comes from closing the dialog without a button. Like "Нет", it changes
        // nothing.
        if (result.isEmpty()) {
            return;
        }

        if (result.get() == okButton) {
            events.remove(record);
            new EventStorage().save(events);
            calendarControl.refresh();
            onDaySelected(calendarControl.getSelected());
        } else if (result.get() == onlyOne) {
            // Keeps the record but excludes the date on which this occurrence starts.
            record.addException(event.getStart().toLocalDate());
            new EventStorage().save(events);
            calendarControl.refresh();
            onDaySelected(calendarControl.getSelected());
        }
    }

    /**
     * A record that covers the date may add several day entries, since getDayEvents returns a
     * list.
     */
    private List<DayEvent> getEvents(LocalDate date) {
        ArrayList<DayEvent> dayEvents = new ArrayList<>();
        for (var event : events) {
            if (event.isInRange(date)) {
                dayEvents.addAll(event.getDayEvents(date));
            }
        }

        return dayEvents;
    }

    /**
     * If the file is missing, costs keeps whatever the caller left in it, which after
     * onDaySelected is an empty list. Blank lines are skipped.
     */
    private void loadCostsInfo(LocalDate date) {
        File file = new File(date + ".txt");
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                if (costs.size() > 0) {
                    costs.clear();
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.equals("")) {
                        costs.add(line);
                    }
                }
                reader.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Ошибка чтения из файла категорий.", e);
            }
        }
    }

    /**
     * Reads exactly four lines in the order total, stash, free, spent. A blank line reads as 0.
     * The file is chosen by the calendar's shown month, not by the selected day.
     */
    private void loadMoneyInfo(double[] moneyInfo) {
        Calendar calendar = calendarControl.getCalendar();
        LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        File moneyInfoFile = new File(date.getYear() + "-" + date.getMonth() + ".txt");
        if (moneyInfoFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(moneyInfoFile));

                String line;

                int count = 0;
                while (count < moneyInfo.length) {
                    line = reader.readLine();
                    if (!line.equals("")) {
                        moneyInfo[count] = Double.parseDouble(line);
                    } else {
                        moneyInfo[count] = 0;
                    }
                    count++;
                }

                reader.close();

                // The free value is clamped to 0 in memory only when the total is below the stash.
                // The file itself is not rewritten here.
                if (moneyInfo[0] < moneyInfo[1]) {
                    moneyInfo[2] = 0;
                }

                enterAllSumField.setText("" + moneyInfo[0]);
                enterStashField.setText("" + moneyInfo[1]);
                freeSumLabel.setText("" + moneyInfo[2]);

            } catch (IOException e) {
                logger.log(Level.SEVERE, "Ошибка чтения из файла информации для бюджетирования.", e);
            }
        }
        else {
            // With no file for the month, the fields and array are zeroed and a file of four zero
            // lines is created for later writes.
            enterAllSumField.setText("" + 0.0);
            enterStashField.setText("" + 0.0);
            freeSumLabel.setText("" + 0.0);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(moneyInfoFile));
                for (int i = 0; i < moneyInfo.length; i++) {
                    moneyInfo[i] = 0;
                    writer.write(0.0 + "\n");
                }
                writer.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Ошибка записи в файл информации для бюджетирования.", e);
            }
        }
    }

    /**
     * Passes the free-sum label, calendar and logger to the cost form so it can act on them
     * directly. The window is not modal, but showAndWait still holds this handler until the form
     * closes, after which the day is redrawn.
     */
    private <T extends Event> void OnAddCostHandler(T t) {
        FXMLLoader fxmlLoader = new FXMLLoader(CalendarApplication.class.getResource("cost-customer.fxml"));
        try {
            Stage stage = new Stage();
            Scene scene = new Scene(fxmlLoader.load());

            CostFormController controller = fxmlLoader.getController();
            controller.setFreeSumLabel(freeSumLabel);
            controller.setCalendarControl(calendarControl);
            controller.setLogger(logger);
            controller.setDateOfCost(calendarControl.getSelected());

            stage.setScene(scene);
            stage.setTitle("Добавление траты");
            stage.showAndWait();

            onDaySelected(calendarControl.getSelected());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void onDeleteCostClicked(LocalDate date, Button button, String costInfo, int index) {
        loadCostsInfo(date);

        // Removes the row at the button's captured position from the container straight away,
        // before any file is touched.
        VBox container = costsViewControl.getContainer();
        ObservableList<Node> children = container.getChildren();
        Node pane = children.get(index);
        children.remove(pane);
        costsViewControl.setContainer(container);

        File costsInDayFile = new File(date + ".txt");
        // Cost lines are "category: sum", and the category may hold spaces, e.g. "кафе и бары: 300".
        String costSumStr = costInfo.substring(costInfo.lastIndexOf(' ') + 1);
        double costSum = Double.parseDouble(costSumStr);

        // loadMoneyInfo reads the shown month, so the cost's month is shown first.
        calendarControl.setYearAndMonth(date.getYear(), date.getMonthValue() - 1);
        loadMoneyInfo(moneyInfo);
        // costs is read again because the month switch above may redraw the view.
        loadCostsInfo(date);

        // Returns the sum to the free amount and takes it off spent. For example, deleting "кафе:
        // 300" with 5000 free and 15000 spent leaves 5300 and 14700.
        moneyInfo[2] += costSum;
        moneyInfo[3] -= costSum;
        freeSumLabel.setText("" + moneyInfo[2]);
        // Removes the first equal line. With duplicate lines, one copy goes and the rest are kept.
        costs.remove(costInfo);

        try {

            // Rewrites the day file from the remaining lines, then writes the month file with the
            // updated four values.
            BufferedWriter writer = new BufferedWriter(new FileWriter(costsInDayFile, false));
            for (int i = 0; i < costs.size(); i++){
                writer.write(costs.get(i) + "\n");
            }
            writer.close();

            File moneyInfoFile = new File(date.getYear() + "-" + date.getMonth() + ".txt");
            writer = new BufferedWriter(new FileWriter(moneyInfoFile, false));
            for (int i = 0; i < moneyInfo.length; i++){
                writer.write(moneyInfo[i] + "\n");
            }
            writer.close();

            calendarControl.setFreeSum(moneyInfo[2]);
            calendarControl.calculateDailyRates();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Не удалось записать в файл/прочесть файл.", e);
        }

        if (costs.size() <= 0) {
            costsViewControl.showMessage("На этот день нет запланированных трат.");
        }

        // Rebuilds the list so the remaining buttons get fresh positions matching the shrunken
        // container.
        onDaySelected(calendarControl.getSelected());
    }

    /**
     * Read as UTF-8 from the classpath, with blank lines skipped. If the resource is missing, the
     * resulting exception is caught and logged, leaving phrazes empty.
     */
    private void loadPhrazes() {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("phrazes.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    phrazes.add(line);
                }
            }

            reader.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Ошибка при чтении файла:", e);
        }
    }
}
