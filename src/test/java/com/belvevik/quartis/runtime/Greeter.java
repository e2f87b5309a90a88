package com.belvevik.quartis.runtime;

/**
 * Packed by ServerIT into a jar of libs/<instanceName>/: the type of a bean resource.
 */
public class Greeter {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "Greeter " + text;
    }
}
