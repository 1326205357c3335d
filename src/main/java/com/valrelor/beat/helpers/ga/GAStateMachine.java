package com.valrelor.beat.helpers.ga;

import com.valrelor.beat.helpers.ga.GAValue.STATE;

import java.util.List;

/**
 * GAStateMachine is used to generate the screen path which is string-delimited with slashes and probably question marks and equals.
 * It transits among ROOT, INITIAL, SIGNUP, NEWS, DATA{RECOMMEND, EMAIL, FB, KAKAO...} etc, and then append them together.
 *
 * Don't recommend to call the function transit in String type but the GAValue STATE type.
 */
public final class GAStateMachine {
    /**
     * Always starts with ROOT's "%%", so the recorded path is never shorter than two characters.
     */
    private StringBuilder output;
    private STATE LAST_STATE;

    /**
     * Convert a STATE associated with a String to a full string specified by the STATE value, DATA we passed in this case.
     *
     * @param state, should be a STATE.DATA or a STATE.DATA_TERMINAL.
     * @param data, which replaces the DATA placeholder in the state value.
     */
    public static String convert(final STATE state, String data) {
        // DATA_TERMINAL's value embeds DATA's placeholder, so convert(DATA_TERMINAL, "42") gives
        // "42$$" and convert(DATA, "42") gives "42".
        if (STATE.DATA.equals(state) || STATE.DATA_TERMINAL.equals(state)) {
            return state.value.replace(STATE.DATA.value, data);
        }

        // Other states get the exception's text back as a string instead of a thrown exception.
        return new IllegalStateException("StateNotDataException").toString();
    }

    public GAStateMachine() {
        resetMachineState();
    }

    /**
     * Compute the encoded String for the recorded path followed by the input STATE, without changing the machine state.
     *
     * The result is only returned when the new path ends with a terminal, after a validate check on the transition.
     *
     * @param nextState, expected terminal state of the new query.
     * @param data, data would be appended in the last transition.
     */
    public String peekTransition(STATE nextState, String data) {
        // Works on a copy; output and LAST_STATE are left unchanged.
        if (validate(nextState)) {
            String result = output.toString();
            String delim = getDelim(nextState);

            result += delim;
            result += data;

            // Safe because output starts with "%%"; the data must end in TERMINAL's "$$", e.g.
            // from convert, or the path counts as unfinished.
            String finalTransition = result.substring(result.length() - 2);
            if (STATE.TERMINAL.value.equals(finalTransition))
                return escapeString(result);
            else
                return new IllegalStateException("MachineStateNotFinished").toString();
        } else {
            return new IllegalStateException("MachineStateException").toString();
        }
    }

    /**
     * Appends the state's own value, which fits fixed-name states; for DATA or DATA_TERMINAL the
     * placeholder itself would be appended.
     */
    public String peekTransition(STATE nextState) {
        return peekTransition(nextState, nextState.value);
    }

    /**
     * The method resetMachineState resets the record and set the state as a ROOT at the very beginning.
     * This operation should be extremely careful so each time you call this, make sure you have a full recorded path, otherwise it will be dropped.
     */
    public void resetMachineState() {
        LAST_STATE = STATE.ROOT;
        output = new StringBuilder(STATE.ROOT.value);
    }

    public GAStateMachine transition(STATE nextState) {
        transition(nextState, nextState.value);
        return this;
    }

    /**
     * Transit the STATE and record the whole string path finally.
     */
    public GAStateMachine transition(STATE nextState, String data) {
        // An invalid transition is ignored without notice: nothing is appended and LAST_STATE is
        // kept.
        if (validate(nextState)) {
            String delim = getDelim(nextState);

            output.append(delim);
            output.append(data);

            LAST_STATE = nextState;
        }

        return this;
    }

    /**
     * getDelim returns the delimiter string according to the delimit rules: a query starts with a question mark,
     * its value follows an equal sign and the others use a slash.
     */
    private String getDelim(STATE nextState) {
        String delim;
        // Checked before nextState, so the value after a query always gets "=", e.g.
        // "%%/Browse?q=abc$$".
        if (STATE.QUERY.equals(LAST_STATE)) delim = "=";
        else if (STATE.QUERY.equals(nextState)) delim = "?";
        else delim = "/";

        return delim;
    }

    /**
     * To avoid the state machine fail at easy chances, we had better take a minute to validate. What does validate mean here?
     * You cannot go to any state anytime in here, cos each state has a corresponding transition rule which is hard-coded in GAValue.
     */
    private boolean validate(STATE nextState) {
        // Once a state from SINGLE_TERMINAL_RULE is recorded, no transition is accepted; a state
        // with no entry in ruleTable also accepts none.
        if (GAValue.getInstance().SINGLE_TERMINAL_RULE.contains(LAST_STATE.value)) return false;

        List<String> lawfulStateSet = GAValue.getInstance().ruleTable.get(LAST_STATE);
        return lawfulStateSet != null && lawfulStateSet.contains(nextState.value);
    }

    private static String escapeString(String original) {
        try {
            String escaped = original;
            // Order matters: dropping "$$" exposes a trailing slash, so "%%/Radio/$$" becomes
            // "/Radio" and "%%/Radio/123$$" becomes "/Radio/123".
            escaped = escaped.replaceFirst("^%%", "");
            escaped = escaped.replaceFirst("\\$\\$$", "");
            escaped = escaped.replaceFirst("/$", "");

            return escaped;
        } catch (Exception e) {
            return new IllegalStateException("MachineStateNotCorrect").toString();
        }
    }
}
