package com.selderel.y3distribution_sd.entities.settings;

/** The brands; a brand's id is its 1-based position. */
public class Brands {

    private final String[] brandsNames;

    public Brands(String[] brandsNames) {
        this.brandsNames = brandsNames;
    }

    /**
     * Returns the array itself, so changes to it change this object.
     */
    public String[] getBrandsNames() {
        return brandsNames;
    }
}
