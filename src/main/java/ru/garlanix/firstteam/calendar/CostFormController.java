/*
 * Handles the pop-up form that records one cost against a chosen day. initialize wires the button
 * and the sum field's Enter key, and it fills the category box from a text file that holds one
 * category per line. On submit, the handler reads the month's four-number budget file, adds the
 * cost and recomputes the free sum. If the free sum stays positive, it rewrites the budget file,
 * saves the category and appends a "category: sum" line to the day's file. The add handler reads
 * the date, label, calendar control and logger, and these are set through the setters.
 */
package ru.garlanix.firstteam.calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Класс для события добавления суммы трат.
 */

public class CostFormController implements Initializable {

    /**
     * Shared by addCategory, checkCategoryExists and loadCategories. It is a relative path, so it
     * resolves against the working directory.
     */
    private final static String USER_CATEGORIES_STORAGE = "user_categories.txt";

    @FXML
    private TextField enterCostSumField;
    @FXML
    private ComboBox<String> enterCostCategory;
    @FXML
    private Button addCostButton;
    @FXML
    private Label freeSumLabel;
    @FXML
    private CalendarControl calendarControl;


    /**
     * Chooses both file names in the add handler; if it is null, getYear throws and the
     * NullPointerException branch shows its alert.
     */
    private LocalDate dateOfCost;
    private Logger logger;
    private double sumOfCost;


    /**
     * Инициализация обработчиков, загрузка файла с категориями трат.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Enter in the sum field only checks the number; saving happens only through the button.
        addCostButton.addEventHandler(ActionEvent.ACTION, this::onAddCostButtonClicked);
        enterCostSumField.addEventHandler(ActionEvent.ACTION, this::onEnterCostSumFieldSubmitted);
        loadCategories();
    }

    /**
     *  Метод установки даты, к которой добавляется новая трата.
     */
    public void setDateOfCost(LocalDate dateOfCost){
        this.dateOfCost = dateOfCost;
    }


    /**
     * Добавление траты выбранной категории к дню, пересчёт свободной суммы.
     */
    private void onAddCostButtonClicked(ActionEvent e){
        Stage stage = (Stage) addCostButton.getScene().getWindow();
        try {
            // getValue() is null until something is chosen or typed, and that null is caught as
            // NullPointerException below. Only an empty string or a single space count as blank
            // here.
            if (enterCostCategory.getValue().equals("") || enterCostCategory.getValue().equals(" ")) {
                Alert alert = new Alert(Alert.AlertType.ERROR, "Введите категорию, либо выберете из списка.");
                alert.setTitle("Ошибка");
                alert.setHeaderText("Ошибка");
                alert.showAndWait();
            }else {
                if (enterCostSumField.getText().equals("")) {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Введите число в поле ввода суммы траты.");
                    alert.setTitle("Ошибка");
                    alert.setHeaderText("Ошибка");
                    alert.showAndWait();
                } else {
                    // The day file is named by LocalDate's ISO text plus ".txt"; the month file is
                    // the year, a dash and the upper-case English Month enum name.
                    File costsInDayFile = new File(dateOfCost + ".txt");
                    File moneyInfoFile = new File(dateOfCost.getYear() + "-" + dateOfCost.getMonth() + ".txt");
                    String category = enterCostCategory.getValue();
                    String sum = enterCostSumField.getText();
                    double[] moneyInfo = new double[4];
                    // The month file must exist and hold at least four numeric lines. A missing
                    // file raises FileNotFoundException, a short file makes readLine return null
                    // so parseDouble throws NullPointerException, and bad text throws
                    // NumberFormatException; each of these ends in an alert.
                    try (BufferedReader reader = new BufferedReader(new FileReader(moneyInfoFile))) {
                        for (int i = 0; i < moneyInfo.length; i++) {
                            moneyInfo[i] = Double.parseDouble(reader.readLine());
                        }
                    }
                    double costSum = Double.parseDouble(sum);
                    moneyInfo[3] += costSum;
                    moneyInfo[2] = moneyInfo[0] - moneyInfo[1] - moneyInfo[3];
                    // A free sum of exactly zero or below is refused and nothing is written, so
                    // both files stay as they were.
                    if (moneyInfo[2] > 0) {
                        // Rewrites all four lines in the same order, so the next read finds the
                        // same layout.
                        BufferedWriter writer = new BufferedWriter(new FileWriter(moneyInfoFile, false));
                        for (int i = 0; i < moneyInfo.length; i++) {
                            writer.write(moneyInfo[i] + "\n");
                        }
                        writer.close();
                        writer = new BufferedWriter(new FileWriter(costsInDayFile, true));
                        // Saves a new category before the day's line is appended; the day line
                        // keeps the sum text as typed, not the parsed value.
                        addCategory();
                        writer.write(category + ": " + sum + "\n");
                        writer.close();
                        freeSumLabel.setText(moneyInfo[2] + "");
                        // The new free sum is handed over first, so the daily-rate recalculation
                        // runs after it is set.
                        calendarControl.setFreeSum(moneyInfo[2]);
                        calendarControl.calculateDailyRates();
                    } else {
                        moneyInfo[2] += moneyInfo[3];
                        Alert alert = new Alert(Alert.AlertType.ERROR, "Недостаточно средств для совершения траты.");
                        alert.setTitle("Ошибка");
                        alert.setHeaderText("Ошибка");
                        alert.showAndWait();
                    }
                    // Reached after both a save and a refusal; any caught exception leaves the
                    // form open for another try.
                    stage.close();
                }
            }
        } catch (FileNotFoundException exception) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Дата за пределами текущего месяца.");
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        } catch (IOException exception){
            logger.log(Level.SEVERE, "Ошибка записи в файл информации для бюджетирования." , exception);
        } catch (NumberFormatException | NullPointerException exception){
            Alert alert = new Alert(Alert.AlertType.ERROR, "Введите запрашиваемые данные для добавления траты.");
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        }
    }



    /**
     * Добавление числа в поле, проверка на его считывание.
     */
    private void onEnterCostSumFieldSubmitted(ActionEvent e){
        // Any parse failure, including empty text, only shows an alert; sumOfCost keeps its
        // previous value.
        String sumText = enterCostSumField.getText();
        try {
            sumOfCost = Double.parseDouble(sumText);
        } catch (Exception exception) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Введите число в поле ввода суммы траты.");
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        }
    }


    /**
     * Сохранение новой категории трат в файл и в список категорий.
     */
    private void addCategory() {
        File file = new File(USER_CATEGORIES_STORAGE);
        FileOutputStream fos = null;
        try {
            // A failed creation is only logged; the FileOutputStream below then tries to create
            // the file itself.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Ошибка создания файла категорий." , e);
                }
            }
            fos = new FileOutputStream(file, true);
            ObservableList<String> categories = enterCostCategory.getItems();
            String enterCategory = enterCostCategory.getValue();
            // A value already stored as a whole line is neither appended to the file nor added to
            // the box, so repeated costs in one category add it only once.
            if (!enterCategory.equals("") && !checkCategoryExists(enterCategory)) {
                    String inputCategory = enterCategory + "\n";
                    fos.write(inputCategory.getBytes());
                    categories.add(enterCategory);
                }
            fos.close();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Ошибка записи в файл категорий." , e);
        }
    }


    /**
     * Проверка наличия введенной категории.
     */
    private boolean checkCategoryExists(String enterCategory) throws IOException {
        try {
            File file = new File(USER_CATEGORIES_STORAGE);
            if (!file.exists()) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            // Reads line by line until a match or the end of the file. A read error is logged and
            // reported as not found, so addCategory then appends the category.
            while (true) {
                if ((line = reader.readLine()) != null) {
                    // Whole-line match: "еда" is new beside a stored "домашняя еда".
                    if (line.equals(enterCategory)) {
                        reader.close();
                        return true;
                    }
                } else {
                    reader.close();
                    return false;
                }
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Ошибка чтения из файла категорий." , e);
        }
        return false;
    }


    /**
     * Считывание категорий трат из файла,
     * создание ComboBox с категориями.
     */
    private void loadCategories() {
        try {
            File file = new File(USER_CATEGORIES_STORAGE);
            // A missing file is created empty, so the reader below can open it on the first run.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException exception) {
                    logger.log(Level.SEVERE, "Ошибка создания файла категорий." , exception);
                }
            }
            //чтение из файла
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped; a category stored twice in the file appears twice in
                // the box.
                if (!line.equals("")) {
                    enterCostCategory.getItems().add(line);
                }
            }
            reader.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Ошибка чтения из файла категорий." , e);
        }
    }



    public void setFreeSumLabel(Label freeSumLabel){
        this.freeSumLabel = freeSumLabel;
    }

    public void setCalendarControl(CalendarControl calendarControl) {
        this.calendarControl = calendarControl;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
