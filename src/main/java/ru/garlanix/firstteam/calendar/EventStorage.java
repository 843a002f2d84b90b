/*
 * Persists the calendar's events as one JSON array in events.json, using json-simple, with the
 * relative name resolved against the working directory. save rewrites the whole file from the
 * given list, and load reads it back, creating an empty file first if none exists. Each event
 * becomes an object with dates stored as epoch days and times as seconds of the day. The end is
 * stored as start plus duration and turned back into a duration on reading.
 */
package ru.garlanix.firstteam.calendar;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.garlanix.firstteam.calendar.events.EventRecord;

public class EventStorage {
    private static final String FILE_NAME = "events.json";

    /**
     * Failures, including a file that cannot be created, are printed and not rethrown, so the
     * method returns normally either way. FileWriter truncates the file, so events missing from
     * the list are dropped from disk.
     */
    public void save(List<EventRecord> events) {
        try {
            File file = new File(FILE_NAME);
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    throw new IOException("Can't create file");
                }
            }

            try (FileWriter fileWriter = new FileWriter(FILE_NAME)) {
                JSONArray array = new JSONArray();
                for (EventRecord event : events) {
                    array.add(eventToObject(event));
                }
                fileWriter.write(array.toJSONString());
                fileWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The end is derived as start plus duration. For example, a start of 10.03 22:00 with a 3 h
     * duration is stored as endDate 11.03 and endTime 01:00. Exception dates become an array of
     * epoch days.
     */
    private JSONObject eventToObject(EventRecord event) {
        JSONObject object = new JSONObject();
        JSONArray exceptions = new JSONArray();

        object.put("id", event.getId().toString());

        object.put("title", event.getTitle());
        object.put("description", event.getDescription());

        object.put("startDate", dateToInt(event.getStartDate()));
        object.put("startTime", timeToInt(event.getStartTime()));
        LocalDateTime end = event.getStart().plus(event.getDuration());
        object.put("endDate", dateToInt(end.toLocalDate()));
        object.put("endTime", timeToInt(end.toLocalTime()));

        object.put("isAllDay", event.isAllDay());

        for (LocalDate exception : event.getExceptions()) {
            exceptions.add(dateToInt(exception));
        }
        object.put("exceptions", exceptions);

        return object;
    }

    /**
     * Reverses eventToObject. A missing key makes get return null and toString throw, which sends
     * the whole load to its catch. The stored id is reused, so the event keeps its identity across
     * runs.
     */
    private EventRecord objectToEvent(JSONObject object) {
        String id = object.get("id").toString();
        String title = object.get("title").toString();
        String description = object.get("description").toString();

        LocalDate startDate = intToDate(Integer.parseInt(object.get("startDate").toString()));
        LocalTime startTime = intToTime(Integer.parseInt(object.get("startTime").toString()));
        LocalDate endDate = intToDate(Integer.parseInt(object.get("endDate").toString()));
        LocalTime endTime = intToTime(Integer.parseInt(object.get("endTime").toString()));
        // The duration is rebuilt from the stored end, so a round trip gives back the span that
        // was saved.
        Duration duration = Duration.between(
                startDate.atTime(startTime),
                endDate.atTime(endTime));
        boolean isAllDay = Boolean.parseBoolean(object.get("isAllDay").toString());

        JSONArray exceptions = (JSONArray) object.get("exceptions");

        EventRecord event = new EventRecord(UUID.fromString(id));

        event.setTitle(title);
        event.setDescription(description);

        event.setStartDate(startDate);
        event.setStartTime(startTime);
        event.setDuration(duration);

        event.setAllDay(isAllDay);

        for (Object exception : exceptions) {
            // the parser reads numbers as Long, so go through the text form
            Integer value = Integer.parseInt(exception.toString());
            event.addException(intToDate(value));
        }

        return event;
    }

    /**
     * Counts days from the epoch: 1970-01-01 is 0 and 2000-01-01 is 10957.
     */
    private int dateToInt(LocalDate date) {
        return (int) date.toEpochDay();
    }

    private LocalDate intToDate(int date) {
        return LocalDate.ofEpochDay(date);
    }

    /**
     * Counts seconds into the day: 13:45 is 49500. Any sub-second part is dropped.
     */
    private int timeToInt(LocalTime time) {
        return time.toSecondOfDay();
    }

    private LocalTime intToTime(int time) {
        return LocalTime.ofSecondOfDay(time);
    }

    /**
     * Any failure while reading or parsing, including a malformed file, is printed and yields an
     * empty list instead of an exception. A file that isn't empty is then kept as events.json.bak,
     * so the next save doesn't overwrite its events.
     */
    public List<EventRecord> load() {
        File file = new File(FILE_NAME);
        try {
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    throw new IOException("Can't create file");
                }
            }
            JSONParser parser = new JSONParser();

            JSONArray array;
            try (FileReader reader = new FileReader(FILE_NAME)) {
                array = (JSONArray) parser.parse(reader);
            }

            List<EventRecord> events = new ArrayList<>();
            // Each element must be a JSON object. Anything else fails the cast and sends the whole
            // load to the catch.
            for (Object object : array) {
                events.add(objectToEvent((JSONObject) object));
            }

            return events;
        } catch (Exception e) {
            e.printStackTrace();
            if (file.length() > 0) {
                file.renameTo(new File(FILE_NAME + ".bak"));
            }
        }
        return new ArrayList<>();
    }
}
