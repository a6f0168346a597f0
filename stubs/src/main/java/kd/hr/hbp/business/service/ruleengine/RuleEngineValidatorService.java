/* Stand-in for the host platform: checks of the rule engine. */
package kd.hr.hbp.business.service.ruleengine;

import java.util.regex.Pattern;

public final class RuleEngineValidatorService {
    private static final Pattern PARAM_CODE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private RuleEngineValidatorService() {
    }

    /** A parameter key is an identifier: a letter or underscore, then letters, digits or underscores. */
    public static boolean validateParamCode(String code) {
        return code != null && PARAM_CODE.matcher(code).matches();
    }
}
