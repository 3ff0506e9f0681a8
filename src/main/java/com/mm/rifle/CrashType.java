/*
 * Maps crash kinds between an int code and a lowercase string: both parse overloads fall back to
 * UNKNOWN, and getValue and toString convert back.
 */
package com.mm.rifle;

public enum CrashType {
    JAVA(1), NATIVE(2), UNKNOWN(-1);

    public final int value;

    /**
     * These strings are public and not final, so reassigning one changes what both parse(String)
     * and toString use.
     */
    public static String JAVA_STR = "java";
    public static String NATIVE_STR = "native";
    public static String UNKNOWN_STR = "unknown";


    CrashType(int value) {
        this.value = value;
    }

    public static CrashType parse(int value) {
        switch (value) {
            case 1:
                return JAVA;
            case 2:
                return NATIVE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Matching is case-sensitive, so "Java" or null both give UNKNOWN.
     */
    public static CrashType parse(String crashDesc){
        if (JAVA_STR.equals(crashDesc)) {
            return JAVA;
        }else if(NATIVE_STR.equals(crashDesc)){
            return NATIVE;
        }

        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        switch (value) {
            case 1 : return JAVA_STR;
            case 2: return NATIVE_STR;
            default:return UNKNOWN_STR;
        }
    }
}
