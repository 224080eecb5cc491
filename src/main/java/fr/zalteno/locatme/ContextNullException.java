/*
 * Unchecked exception type carrying no message and no cause.
 */
package fr.zalteno.locatme;

public class ContextNullException extends RuntimeException {
    public ContextNullException() {
    }

}
