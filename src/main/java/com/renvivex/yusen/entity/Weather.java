/*
 * Data holder for one weather entry: max and min temperatures, weather text, an int index, and
 * week, date and month strings.
 */
package com.renvivex.yusen.entity;

public class Weather {

    /**
     * Temperatures are strings, so comparing or averaging them needs parsing outside this class.
     */
    private String tempmax;
    private String tempmin;
    private String weather;
    /**
     * The only int field; everything else is text stored as given.
     */
    private int weatherindex;
    private String week;
    /**
     * date and month are separate strings; nothing here combines or checks them.
     */
    private String date;
    private String month;

    public void setTempmax(String tempmax) {
        this.tempmax = tempmax;
    }

    public void setTempmin(String tempmin) {
        this.tempmin = tempmin;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public void setWeatherindex(int weatherindex) {
        this.weatherindex = weatherindex;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getTempmax() {
        return tempmax;
    }

    public String getTempmin() {
        return tempmin;
    }

    public String getWeather() {
        return weather;
    }

    public int getWeatherindex() {
        return weatherindex;
    }

    public String getWeek() {
        return week;
    }

    public String getDate() {
        return date;
    }

    public String getMonth() {
        return month;
    }
}
