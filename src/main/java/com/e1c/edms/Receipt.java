/*
 * Pairs a result body with a PException. The empty constructor starts with code -1 and an empty
 * body, while the body-only constructor uses code 0.
 */
package com.e1c.edms;

import com.e1c.player.PException;

public class Receipt {
    public String body = "";
    public PException exception = new PException(-1L, "");

    public Receipt() {
    };
    public Receipt(String body) {
        this.body = body;
        this.exception = new PException(0L, "");
    };
    public Receipt(String body, PException exception) {
        this.body = body;
        this.exception = exception;
    };
}
