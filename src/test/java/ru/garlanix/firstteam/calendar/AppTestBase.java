package ru.garlanix.firstteam.calendar;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxRobotInterface;
import org.testfx.api.FxToolkit;

/**
 * Starts the real program headless in the tests' own working directory, with no data files left
 * from an earlier test.
 */
abstract class AppTestBase extends FxRobot {

    private Application application;

    @BeforeEach
    void startProgram() throws Exception {
        FxToolkit.registerPrimaryStage();
        beforeStart();
        application = FxToolkit.setupApplication(CalendarApplication::new);
    }

    /** Removes the data files; a test may override it to write its own before the start. */
    void beforeStart() throws Exception {
        File[] files = new File(".").listFiles((dir, name) -> name.endsWith(".txt") || name.endsWith(".json"));
        for (File file : files) {
            file.delete();
        }
    }

    @AfterEach
    void stopProgram() throws Exception {
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(application);
    }

    /** Closes the program and starts it again on the same data files. */
    void restart() throws Exception {
        stopProgram();
        application = FxToolkit.setupApplication(CalendarApplication::new);
    }

    /**
     * Replaces the text of a field: click, select all, type; "\n" types Enter. Headless, the robot's
     * own key presses can reach another window after a dialog, so the selection is the field's
     * and the keys are typed into the clicked window.
     */
    FxRobotInterface fill(String query, String text) {
        TextInputControl field = lookup(query).queryAs(TextInputControl.class);
        clickOn(field);
        interact(field::selectAll);
        return write(text);
    }

    /** Texts of all labels in the events or costs list. */
    List<String> listed(String list) {
        return lookup(list + " .label").queryAllAs(Labeled.class).stream().map(Labeled::getText)
                .collect(Collectors.toList());
    }

    /** The 42 day cells in grid order, Monday of the first row first. */
    List<Node> cells() {
        return lookup(".day-pane").queryAll().stream()
                .sorted(Comparator.comparingInt((Node n) -> GridPane.getRowIndex(n) * 7 + GridPane.getColumnIndex(n)))
                .collect(Collectors.toList());
    }

    /** The cell of this day of the shown month. */
    Node cell(int day) {
        return cells().stream()
                .filter(n -> !n.getStyleClass().contains("out-of-month") && text(n, ".day-label").equals("" + day))
                .findFirst().orElseThrow();
    }

    static String text(Node parent, String query) {
        return ((Label) parent.lookup(query)).getText();
    }

    String text(String query) {
        return lookup(query).queryAs(Label.class).getText();
    }

    /** Text of the open error dialog, which is then closed with OK. */
    String closeAlert() {
        String message = lookup(".dialog-pane .content").queryAs(Label.class).getText();
        clickOn("OK");
        return message;
    }
}
