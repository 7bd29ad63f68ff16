/*
 * Unchecked exception wrapping a script failure with the field name, the script flattened to one
 * line, the argument names and a language flag. For JavaScript, the constructor reads line and
 * column from the cause message and shifts the line back to the user's own script. It then
 * rewrites the positions in that message. For Java, position is -1 and the cause message is kept
 * as is. getMessage joins all of this into one report.
 */
package org.evriren.trendz.domain.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ScriptProcessingException extends RuntimeException {

    private final static String patternOfErrorInfoLineStr = "at line number [\\d]+";
    private final static String patternOfErrorInfoColumnStr = "at column number [\\d]+";
    private final static String patternOfErrorInfoBothStr = "<eval>:[\\d]+:[\\d]+";
    private final static String patternOfNumberStr = "[\\d]+";
    private final static Pattern patternOfErrorInfoLine = Pattern.compile(patternOfErrorInfoLineStr);
    private final static Pattern patternOfErrorInfoColumn = Pattern.compile(patternOfErrorInfoColumnStr);
    private final static Pattern patternOfErrorInfoBoth = Pattern.compile(patternOfErrorInfoBothStr);
    private final static Pattern patternOfNumber = Pattern.compile(patternOfNumberStr);
    private static final int excessLinesInJsCode = 5;

    private String fieldName;
    private String script;
    private boolean js;
    private List<String> argNames;
    private int line;
    private int column;
    private String fixedMessage;

    public ScriptProcessingException(String fieldName, String script, List<String> argNames, boolean js, Throwable cause) {
        super(cause);
        this.fieldName = fieldName;
        // Each newline and the whitespace after it become one space, so the script prints on one
        // line; script and argNames must not be null.
        this.script = script.replaceAll("\\n\\s*", " ");
        this.js = js;
        this.argNames = new ArrayList<>(argNames);

        if (js) {
            String message = cause.getMessage();
            // A null cause message is replaced so the regex matching below always has a string.
            if (message == null) {
                message = "Internal error: " + cause.getClass().getName();
            }
            defineLineAndColumn(message, argNames.size());
        } else {
            // -1 marks an unknown position, the same value the JavaScript path uses when no number
            // is found.
            this.line = -1;
            this.column = -1;
            this.fixedMessage = cause.getMessage();
        }
    }

    @Override
    public String getMessage() {
        return "Error during the processing script! \n" +
                "Additional info:\n" +
                "\t field name = " + this.fieldName + "\n" +
                "\t language = " + (js ? "JavaScript" : "Java") + "\n" +
                "\t arg names = " + Arrays.toString(argNames.toArray()) + "\n" +
                "\t line = " + this.line + ", column = " + this.column + "\n" +
                "\t script = " + this.script + "\n\n" +
                "Cause: " + fixedMessage;
    }

    // Defines line and column from the cause message and change this numbers to
    //  correct line and column in user's uncompressed script
    private void defineLineAndColumn(String message, int argsCount) {
        Matcher matcherLine = patternOfErrorInfoLine.matcher(message);
        if (matcherLine.find()) {
            String result = matcherLine.group();
            Matcher matcherNumber = patternOfNumber.matcher(result);
            matcherNumber.find();
            // Only the first match is used, and the digits always exist because the pattern
            // requires them; a number beyond int range makes parseInt throw.
            this.line = Integer.parseInt(matcherNumber.group()) - excessLinesInJsCode - argsCount;
            // Every "at line number" occurrence is rewritten with the same adjusted line.
            message = message.replaceAll(patternOfErrorInfoLineStr,
                    "at line number " + this.line);
        } else {
            this.line = -1;
        }

        Matcher matcherColumn = patternOfErrorInfoColumn.matcher(message);
        if (matcherColumn.find()) {
            String result = matcherColumn.group();
            Matcher matcherNumber = patternOfNumber.matcher(result);
            matcherNumber.find();
            // The column is kept as reported, with no offset.
            this.column = Integer.parseInt(matcherNumber.group());
        } else {
            this.column = -1;
        }

        // The digits in "<eval>:L:C" are never parsed; they are replaced with the values found
        // above. For example, "<eval>:12:3" with no "at line number" text becomes "<eval>:-1:3".
        Matcher matcherBoth = patternOfErrorInfoBoth.matcher(message);
        if (matcherBoth.find()) {
            message = message.replaceAll(patternOfErrorInfoBothStr,
                    "<eval>:" + this.line + ":" + this.column);
        }

        // Shown as the Cause part of getMessage.
        this.fixedMessage = message;
    }
}
