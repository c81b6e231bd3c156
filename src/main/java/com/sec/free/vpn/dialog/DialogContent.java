/*
 * Plain holder for a dialog's title and message, both defaulting to empty.
 */
package com.sec.free.vpn.dialog;

public class DialogContent {
    public String title = "";
    public String message = "";
}
