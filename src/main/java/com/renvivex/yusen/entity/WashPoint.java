/*
 * Data holder for a score with its description text, a general description and a list of Weather
 * entries.
 */
package com.renvivex.yusen.entity;

import java.util.List;

public class WashPoint {

    private int score;
    private String scoredesc;
    private String desc;
    /**
     * getWeathers hands back the stored list itself, not a copy, so callers share it with this
     * object.
     */
    private List<Weather> weathers;

    public void setScore(int score) {
        this.score = score;
    }

    public void setScoredesc(String scoredesc) {
        this.scoredesc = scoredesc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setWeathers(List<Weather> weathers) {
        this.weathers = weathers;
    }

    public int getScore() {
        return score;
    }

    public String getScoredesc() {
        return scoredesc;
    }

    public String getDesc() {
        return desc;
    }

    public List<Weather> getWeathers() {
        return weathers;
    }
}
