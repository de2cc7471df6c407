package com.wellaren.entity;

/** One row of the forum statistics: a label and its formatted value. */
public final class ForumStatistic {
    public String label;
    public String value;
}
