/*
 * Scrollable vertical list for a day's costs. Each addCost call wraps a text label and a
 * caller-supplied button in a row with a separator under it. showMessage adds a plain label row
 * with no button or separator, and clear empties the list. All rows go into one VBox that is the
 * pane's content, and setContainer swaps that box and the content together.
 */
package ru.garlanix.firstteam.calendar;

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

public class CostsViewControl extends ScrollPane {
    /**
     * The preferred width of message rows.
     */
    private static final int ROW_PREF_WIDTH = 750;

    private VBox container;

    public CostsViewControl() {
        // Stretches the content box to the viewport width, so rows with unbounded max width fill
        // it.
        setFitToWidth(true);

        container = new VBox();
        container.setStyle("-fx-background-color: #F5F0E9");
        setContent(container);

        setStyle("-fx-background-color: #F5F0E9");
    }

    /**
     * Сделать объект новой траты и добавить его в список.
     */
    public void addCost(Button button, String costsInfo) {
        // Rows appear in call order, with the newest at the bottom.
        Node pane = construct(button, costsInfo);
        container.getChildren().add(pane);
    }

    /**
     * Убрать все существующие траты.
     */
    public void clear() {
        container.getChildren().clear();
    }

    public void showMessage(String message) {
        Node pane = setMessage(message);
        container.getChildren().add(pane);
    }

    private Node setMessage(String message) {
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setPrefWidth(Region.USE_COMPUTED_SIZE);
        VBox.setMargin(root, new Insets(10));

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setMaxWidth(Double.MAX_VALUE);
        anchorPane.setPrefWidth(ROW_PREF_WIDTH);

        Label label = new Label(message);
        label.setFont(Font.font(label.getFont().getFamily(), 14));
        label.setTextFill(Color.web("#8a4513"));
        AnchorPane.setLeftAnchor(label, 0.0);
        anchorPane.getChildren().addAll(label);

        root.getChildren().addAll(anchorPane);

        return root;
    }

    public VBox getContainer() {
        return container;
    }

    public void setContainer(VBox container) {
        // Replaces the content as well, so later addCost and clear calls act on the box that is
        // shown.
        this.container = container;
        setContent(container);
    }

    private Node construct(Button button, String costsInfo) {
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setPrefWidth(Region.USE_COMPUTED_SIZE);
        VBox.setMargin(root, new Insets(10));

        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setMaxWidth(Double.MAX_VALUE);
        // A cost row prefers a far wider span than a message row uses (ROW_PREF_WIDTH), while the
        // label stays anchored left and the button right.
        anchorPane.setPrefWidth(4000);

        Label label = new Label(costsInfo);
        label.setFont(Font.font(label.getFont().getFamily(), 14));
        label.setTextFill(Color.web("#8a4513"));
        AnchorPane.setLeftAnchor(label, 0.0);
        // Anchors the given button to the right edge. A JavaFX node can have only one parent, so
        // adding the button here takes it out of any earlier row.
        AnchorPane.setRightAnchor(button, 0.0);
        anchorPane.getChildren().addAll(label, button);

        Separator separator = new Separator();

        root.getChildren().addAll(anchorPane, separator);

        return root;
    }
}
