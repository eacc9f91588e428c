/*
 * Fixed list of countries, each carrying a display heading and a sort position used to group
 * sharing destinations.
 */
package com.zenveno.dictation;

/**
 * Countries the sharing destinations are grouped by; getName is the heading shown over a
 * nation's destinations, getOrder the position of that heading (distinct per nation).
 */
public enum Nation {

    GENERIC("General", 1),
    UK("United Kingdom", 2),
    USA("United States", 3),
    AUSTRALIA("Australia", 4),
    IRELAND("Ireland", 5),
    DEUTSCHLAND("Deutschland", 6),
    NEWZEALAND("New Zealand", 7);

    /**
     * This private field only backs getName. name() still returns the constant, and valueOf takes
     * constants such as UK, not headings like "United Kingdom".
     */
    private final String name;
    private final int order;

    Nation(final String name, final int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }
}
