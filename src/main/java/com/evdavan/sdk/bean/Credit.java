/*
 * Holds one named forum credit and its score, as one entry of a profile's credit list.
 */
package com.evdavan.sdk.bean;

/**
 * One forum credit of a user: its name and score.
 */
public class Credit {

    private String creditName;
    /**
     * A plain int; in ForumInformation the total comes first in the list.
     */
    private int score;

    public String getCreditName() {
        return creditName;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "Credit{" + "creditName='" + creditName + '\'' + ", score=" + score + '}';
    }
}
