/*
 * Holds one question, its key, answer items and integer settings; @Keep protects it from code
 * shrinking.
 */
package com.sec.free.vpn.dialog;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class QuestionInfo {
    public String question = "";
    public String questionKey = "";
    public List<String> items = new ArrayList<>();
    public int selection_type = 0;
    public int dely_day = 0;
}
