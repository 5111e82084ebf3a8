/*
 * Data holder for a car brand: id, brand text, image path and an indexer string, set and read
 * through plain accessors.
 */
package com.renvivex.yusen.entity;

public class CarBrand {

    /**
     * Defaults to -1, so a brand never given an id can be told apart from one with id 0.
     */
    private int id = -1;
    private String brand;
    private String imagepath;
    private String indexer;

    public void setId(int id) {
        this.id = id;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public void setIndexer(String indexer) {
        this.indexer = indexer;
    }

    public int getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getImagepath() {
        return imagepath;
    }

    public String getIndexer() {
        return indexer;
    }
}
