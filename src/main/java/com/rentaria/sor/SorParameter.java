package com.rentaria.sor;

/**
 * One displayed trace parameter: its name, its formatted value and its unit (null when it has none).
 */
public class SorParameter {
    public final String name;
    public final String value;
    public final String unit;

    public SorParameter(String name, String value, String unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }
}
