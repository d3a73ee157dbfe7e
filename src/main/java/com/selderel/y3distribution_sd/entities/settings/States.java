package com.selderel.y3distribution_sd.entities.settings;

/** The states; a state's id is its position plus 57. */
public class States {

    /**
     * Index 1 gives id 58, index 2 gives 59.
     */
    private final String[] statesNameArr;

    public States(String[] statesNameArr) {
        this.statesNameArr = statesNameArr;
    }

    public String[] getStatesNameArr() {
        return statesNameArr;
    }
}
