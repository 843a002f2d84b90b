/*
 * Holds a month's total, stashed and free sums and splits the free sum evenly over a per-day array
 * whose length is the day count. Call updateDailyRates with the month's length before
 * calculateDailyRates, since the split uses the current array length and only freeSum.
 */
package ru.garlanix.firstteam.calendar;

import javafx.scene.control.Alert;

public class CalculatorOfCost {
    private double allSum = 0;
    private double stash = 0;
    private double freeSum = 0;
    private double dailyRates[];

    public CalculatorOfCost(int capacity) {
        this.dailyRates = new double[capacity];
    }

    public double getAllSum() {
        return allSum;
    }

    public void setAllSum(double allSum) {
        this.allSum = allSum;
    }

    public double getStash() {
        return stash;
    }

    public void setStash(double stash) {
        this.stash = stash;
    }

    public double[] getDailyRates() {
        return dailyRates;
    }

    public void setFreeSum(double sum) {
        this.freeSum = sum;
    }

    public double getFreeSum() {
        return freeSum;
    }

    public void updateDailyRates(int capacity) {
        this.dailyRates = new double[capacity];
    }

    public void calculateDailyRates() {

        // A zero sum leaves the array as created, all zeros.
        if(freeSum > 0) {

            int amountOfDays = dailyRates.length;
            for(int i = 0; i < amountOfDays; ++i) {
                // 1000 over 31 days: 1000/31*100 = 3225.8, rounded to 3226, gives 32.26; rounded
                // shares need not add back to freeSum.
                dailyRates[i] = Math.round(freeSum/amountOfDays * 100.0) / 100.0;
            }

        } else if(freeSum < 0) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Значение суммы на месяц должно " +
                    "быть больше отложенной суммы.");
            alert.setTitle("Ошибка");
            alert.setHeaderText("Ошибка");
            alert.showAndWait();
        }
    }
}
