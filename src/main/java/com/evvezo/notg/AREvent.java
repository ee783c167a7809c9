/*
 * A small event value object: it carries a type string, normally one of the four constants below,
 * and an untyped current target that starts as null and is set only through its setter.
 */
package com.evvezo.notg;

public class AREvent {

    // Event types
    static final String COMPLETE = "COMPLETE";
    static final String FAILURE = "FAILURE";
    static final String CANCELED = "CANCELED";
    static final String KILLED = "KILLED";

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private Object currentTarget;

    public Object getCurrentTarget() {
        return currentTarget;
    }

    public void setCurrentTarget(Object currentTarget) {
        this.currentTarget = currentTarget;
    }

    public AREvent(String aType) {
        type = aType;
        currentTarget = null;
    }

    private static AREvent init(String aType) {
        return new AREvent(aType);
    }

    public static AREvent eventWithType(String aType) {
        return AREvent.init(aType);
    }

    public void stopImmediatePropagation() {

    }

    /**
     * The copy is built from the type alone, so the current target of the original is not carried
     * over and starts as null.
     */
    @Override
    public AREvent clone() {
        return AREvent.eventWithType(type);
    }

    public String description() {
        return "Type: " + type + "class: " + getClass();
    }

}
