package com.selvatec.principia.log;

/**
 * Writes traces of unexpected exceptions to standard error.
 */
public final class Trace {

    /**
     * Hidden constructor.
     */
    private Trace() {
        // nothing to do
    }

    /**
     * Writes the object's class, the method and the throwable with its stack trace to standard
     * error.
     *
     * @param   object      Object in which the throwable occurred.
     * @param   method      Name of the method.
     * @param   throwable   What occurred.
     */
    public static void trace(Object object, String method, Throwable throwable) {
        // Prints the runtime class of the object, which may be a subclass of the class declaring
        // the method.
        System.err.println(object.getClass().getName() + "." + method + ":");
        // The stack trace also goes to standard error, right after the header line.
        throwable.printStackTrace();
    }

}
