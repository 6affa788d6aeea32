package com.syrerio.log.viewer;

/**
 * Thrown by QueryTree when the query cannot be parsed; the reason has been reported through Cli.
 */
public class InvalidQueryTreeException extends Exception {
}
