/*
 * Shows a fixed image, loaded once from a classpath resource, above a wrapping text label; both
 * sit in a VBox inside this FlowPane, and construct replaces the label text.
 */
package ru.garlanix.firstteam.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

public class PhrazesView extends FlowPane {
    private final VBox container;
    private final Image img;
    private final ImageView imageView;
    private final Label text;

    public PhrazesView () {
        super();
        container = new VBox();

        // The image is decoded inside the try so the stream closes right after. An IOException
        // from closing is rethrown unchecked, because this constructor declares no checked
        // exceptions.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("steve-jobs.png")) {
            img = new Image(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        imageView = new ImageView(img);
        container.setPrefWidth(imageView.getFitWidth());
        text = new Label();
        text.setWrapText(true);
        getChildren().add(container);
        container.getChildren().addAll(imageView, text);
    }

    /**
     * Can be called repeatedly; each call replaces the phrase and reapplies the 14px font size.
     */
    public void construct(String phraze) {
        text.setText(phraze);
        text.setStyle("-fx-font-size: 14;");
    }
}
