package com.mm.rifle.exception;

/**
 * The kind of a reported exception.
 */
public enum RifleExceptionType {
    /**
     * Its name() is stored in reports as exceptionType, so renaming it changes report contents.
     */
    JAVA
}
