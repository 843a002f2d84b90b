package ru.garlanix.firstteam.calendar;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class CalendarApplication extends Application {

    public static final int MIN_HEIGHT = 600;
    public static final int MIN_WIDTH = 750;

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(CalendarApplication.class.getResource("main-view.fxml"));
        Scene scene = new Scene(fxmlLoader.load());

        stage.setMinHeight(MIN_HEIGHT);
        stage.setMinWidth(MIN_WIDTH);
        stage.setScene(scene);
        stage.setTitle("Календарь");
        stage.show();
    }

    public static void main(String[] args) {
        // launch() creates the application and calls start on the JavaFX thread.
        launch();
    }
}
