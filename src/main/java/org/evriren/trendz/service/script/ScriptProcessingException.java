/*
 * Wraps a failure from running a user script together with the field name, the script text, the
 * argument names and the language. For JavaScript, the constructor parses the cause's message for
 * a line and a column and moves the line back by a fixed count of wrapper lines. It then rewrites
 * the message with the corrected position. For other scripts, line and column are -1 and the
 * cause's message is kept as it is. getMessage combines everything into one multi-line report.
 */
package org.evriren.trendz.service.script;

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

    private static final String patternOfErrorInfoLineStr = "at line number [\\d]+";
    private static final String patternOfErrorInfoColumnStr = "at column number [\\d]+";
    private static final String patternOfErrorInfoBothStr = "<eval>:[\\d]+:[\\d]+";
    private static final String patternOfNumberStr = "[\\d]+";
    private static final Pattern patternOfErrorInfoLine = Pattern.compile(patternOfErrorInfoLineStr);
    private static final Pattern patternOfErrorInfoColumn = Pattern.compile(patternOfErrorInfoColumnStr);
    private static final Pattern patternOfErrorInfoBoth = Pattern.compile(patternOfErrorInfoBothStr);
    private static final Pattern patternOfNumber = Pattern.compile(patternOfNumberStr);
    /**
     * This is the number of lines around the user's JS code; it is subtracted from reported lines.
     */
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
        // A newline and any whitespace after it become one space, so "a;\n   b;" turns into "a;
        // b;". The reported line numbers still refer to the script's original lines.
        this.script = script.replaceAll("\\n\\s*"," ");
        this.js = js;
        this.argNames = new ArrayList<>(argNames);


        if (js) {
            String message = cause.getMessage();
            // With this placeholder, the matching below gets a non-null input. It holds no
            // position text, so line and column both end up -1.
            if (message == null) {
                message = "Internal error: " + cause.getClass().getName();
            }
            defineLineAndColumn(message);

        } else {
            // A value of -1 marks an unknown position.
            this.line = -1;
            this.column = -1;
            this.fixedMessage = cause.getMessage();
        }
    }

    @Override
    public String getMessage() {
        return "Error during the processing script! "
                + "\nAdditional info:\n\t field name = " + this.fieldName
                + "\n\t language = " + (this.js ? "JavaScript" : "Java")
                + "\n\t arg names = " + Arrays.toString(this.argNames.toArray())
                + "\n\t line = " + this.line + ", column = " + this.column
                + "\n\t script = " + this.script
                + "\n"
                + "\nCause: " + this.fixedMessage;
    }

    /**
     * Each of the three patterns is tried on its own. The line found first is reused when the
     * "<eval>:L:C" form is rewritten.
     */
    private void defineLineAndColumn(String message) {
        Matcher matcherLine = ScriptProcessingException.patternOfErrorInfoLine.matcher(message);
        if (matcherLine.find()) {
            String result = matcherLine.group();
            Matcher matcherNumber = ScriptProcessingException.patternOfNumber.matcher(result);
            // The result of find is not checked, because the text matched above always contains
            // digits.
            matcherNumber.find();
            // Reported line is shifted by the extra lines surrounding the user's JS code
            this.line = Integer.parseInt(matcherNumber.group()) - ScriptProcessingException.excessLinesInJsCode;
            // Every occurrence is replaced with the corrected line. Example: "at line number 12"
            // becomes "at line number 7".
            message = message.replaceAll(ScriptProcessingException.patternOfErrorInfoLineStr,
                    "at line number " + this.line);
        } else {
            this.line = -1;
        }

        Matcher matcherColumn = ScriptProcessingException.patternOfErrorInfoColumn.matcher(message);
        if (matcherColumn.find()) {
            String result = matcherColumn.group();
            Matcher matcherNumber = ScriptProcessingException.patternOfNumber.matcher(result);
            matcherNumber.find();
            // The column is taken as reported, with no shift.
            this.column = Integer.parseInt(matcherNumber.group());
        } else {
            this.column = -1;
        }

        Matcher matcherBoth = ScriptProcessingException.patternOfErrorInfoBoth.matcher(message);
        if (matcherBoth.find()) {
            // This uses the line and column found above. When the message holds only this form,
            // both written values are -1.
            message = message.replaceAll(ScriptProcessingException.patternOfErrorInfoBothStr,
                    "<eval>:" + this.line + ":" + this.column);
        }
        this.fixedMessage = message;
    }
}
