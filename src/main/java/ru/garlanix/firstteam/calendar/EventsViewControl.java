/*
 * Shows a scrollable list of event cards and plain message rows stacked in a VBox. Callers build
 * the list by calling clear and then addEvent or showMessage, and each call appends one row in
 * order. With fitToWidth the rows follow the viewport width instead of a fixed width.
 */
package ru.garlanix.firstteam.calendar;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class EventsViewControl extends ScrollPane {

    /**
     * Preferred width of each row's header; its maxWidth of MAX_VALUE lets it grow past this.
     */
    private static final int ROW_PREF_WIDTH = 750;

    private final VBox container;

    public EventsViewControl() {
        super();

        setFitToWidth(true);

        container = new VBox();
        container.setStyle("-fx-background-color: #F5F0E9");

        setContent(container);

        setStyle("-fx-background-color: #F5F0E9");
    }

    /**
     * data is never displayed. It is only passed back to onDelete when the row's x button is
     * pressed, so the caller can tell which item to delete.
     */
    public <T> void addEvent(String title, String text, String date, Consumer<T> onDelete, T data) {
        Node pane = construct(title, text, date, onDelete, data);
        container.getChildren().add(pane);
    }

    public void clear() {
        container.getChildren().clear();
    }

    public void showMessage(String message) {
        Node pane = setMessage(message);
        container.getChildren().add(pane);
    }

    /**
     * Builds a row with a single 14pt label and the same 10px margin and header width as an event
     * card, so messages line up with cards.
     */
    private Node setMessage(String message) {
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setPrefWidth(Region.USE_COMPUTED_SIZE);
        VBox.setMargin(root, new Insets(10d));

        AnchorPane titleContainer = new AnchorPane();
        titleContainer.setMaxWidth(Double.MAX_VALUE);
        titleContainer.setPrefWidth(ROW_PREF_WIDTH);

        Label titleLabel = new Label(message);
        titleLabel.setFont(Font.font(titleLabel.getFont().getFamily(), 14));
        titleLabel.setTextFill(Color.web("#8a4513"));
        AnchorPane.setLeftAnchor(titleLabel, 0d);

        titleContainer.getChildren().addAll(titleLabel);

        root.getChildren().addAll(titleContainer);

        return root;
    }

    /**
     * Lays out a card from top to bottom: a header with the bold title anchored left and the
     * delete button anchored right, a separator, the wrapped body text, a separator and the date
     * line.
     */
    private <T> Node construct(String title, String text, String date, Consumer<T> onDelete, T value) {
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setPrefWidth(Region.USE_COMPUTED_SIZE);
        VBox.setMargin(root, new Insets(10d));

        AnchorPane titleContainer = new AnchorPane();
        titleContainer.setMaxWidth(Double.MAX_VALUE);
        titleContainer.setPrefWidth(ROW_PREF_WIDTH);

        Label titleLabel = new Label(title);
        titleLabel.setFont(Font.font(titleLabel.getFont().getFamily(), FontWeight.BOLD, 18));
        titleLabel.setTextFill(Color.web("#8a4513"));
        AnchorPane.setLeftAnchor(titleLabel, 0d);

        Button removeButton = new Button("x");
        // Only notifies the caller; the card stays in the container until the caller clears or
        // rebuilds the list.
        removeButton.setOnAction(event -> {
            onDelete.accept(value);
        });
        AnchorPane.setRightAnchor(removeButton, 0d);

        titleContainer.getChildren().addAll(titleLabel, removeButton);

        Separator titleTextSeparator = new Separator();

        Label textLabel = new Label(text);
        textLabel.setFont(Font.font(14));
        textLabel.setTextFill(Color.web("#8a4513"));
        // Wrapping lets long text make the card taller instead of wider.
        textLabel.setWrapText(true);
        textLabel.paddingProperty().setValue(new Insets(5, 0, 5, 0));

        Separator textDateSeparator = new Separator();

        Label dateLabel = new Label(date);
        dateLabel.setFont(Font.font(12));
        VBox.setMargin(dateLabel, new Insets(2));

        root.getChildren().addAll(titleContainer, titleTextSeparator, textLabel, textDateSeparator, dateLabel);

        return root;
    }
}
