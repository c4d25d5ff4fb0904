/*
 * Holds one shared string constant in a final class that cannot be instantiated.
 */
package com.dortavik.prime.billing.constants;

public final class DsrPlanConstants {
    public static final String CLIENT_CODE_SUM_OF_UNDEFINED_PLAN = "OTHERS";

    /**
     * Throwing here also blocks creation through reflection.
     */
    private DsrPlanConstants(){
        throw new UnsupportedOperationException("This is a utility class and cannot be " +
                "instantiated");
    }
}
