/*
 * Holds only the exception's type, which is set once through Builder; RifleExceptionHandler puts
 * its name into the report's facts as exceptionType.
 */
package com.mm.rifle.exception;

/**
 * Describes an exception that an app reports through Rifle.reportException.
 */
public class RifleException {
    public final RifleExceptionType type;

    public RifleException(Builder builder) {
        type = builder.type;
    }

    public RifleExceptionType getType() {
        return type;
    }

    public static final class Builder {
        public final RifleExceptionType type;

        public Builder(RifleExceptionType type) {
            this.type = type;
        }

        public RifleException build() {
            return new RifleException(this);
        }
    }
}
