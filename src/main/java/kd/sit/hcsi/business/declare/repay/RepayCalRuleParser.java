/*
 * Evaluates a repay rule expression with a recursive descent parser over BigDecimal values. expr
 * handles + and -, term handles * and /, and factor handles unary minus, parentheses, numbers and
 * the new/old/repaid lookups. As a result, * and / bind tighter than + and -, and operators of the
 * same level group left to right. Each evaluate call builds its own parser, and all methods share
 * its single pos cursor. The whole text must be consumed, or an IllegalArgumentException reports
 * the position where parsing stopped.
 */
package kd.sit.hcsi.business.declare.repay;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 补缴计算规则解析：表达式支持数字、+ - * /、括号、new(属性ID)、old(属性ID)、repaid(属性ID)
 */
public final class RepayCalRuleParser {

    /**
     * The three maps are only read. An attribute id missing from a map counts as zero.
     */
    private final String text;
    private final Map<Long, BigDecimal> newValues;
    private final Map<Long, BigDecimal> oldValues;
    private final Map<Long, BigDecimal> repaidValues;
    /**
     * Index of the next unread character. Every method advances it, so error() can report where
     * parsing stopped.
     */
    private int pos;

    private RepayCalRuleParser(String text, Map<Long, BigDecimal> newValues, Map<Long, BigDecimal> oldValues,
                               Map<Long, BigDecimal> repaidValues) {
        this.text = text;
        this.newValues = newValues;
        this.oldValues = oldValues;
        this.repaidValues = repaidValues;
    }

    /**
     * 默认规则：每个险种属性 新 - 老 - 已补
     */
    public static List<RepayCalRule> getDefaultRules() {
        // Loads every attribute with no filter. An empty attribute table therefore gives an empty
        // rule list.
        DynamicObject[] attrs = new HRBaseServiceHelper("sitbs_insurtypeattr").load("id", new QFilter[0]);
        List<RepayCalRule> rules = new ArrayList<>(attrs.length);
        for (DynamicObject attr : attrs) {
            long id = attr.getLong("id");
            // Example: attribute 5 gets "new(5) - old(5) - repaid(5)". With new 300, old 200 and
            // repaid 30, this evaluates to 70.
            rules.add(new RepayCalRule(id, "new(" + id + ") - old(" + id + ") - repaid(" + id + ")"));
        }
        return rules;
    }

    /**
     * 按险种属性的新值、老值、已补值计算表达式，缺少的值按0计
     */
    public static BigDecimal evaluate(String expression, Map<Long, BigDecimal> newValues,
                                      Map<Long, BigDecimal> oldValues, Map<Long, BigDecimal> repaidValues) {
        // A null expression becomes empty text. That text then fails in number(), because an empty
        // string is not a valid BigDecimal.
        RepayCalRuleParser parser = new RepayCalRuleParser(expression == null ? "" : expression, newValues, oldValues, repaidValues);
        BigDecimal value = parser.expr();
        parser.skipSpaces();
        // Leftover text is rejected rather than ignored. For example, "1 2" parses 1 and then
        // fails at the second number.
        if (parser.pos < parser.text.length()) {
            throw parser.error();
        }
        return value;
    }

    private BigDecimal expr() {
        BigDecimal value = term();
        while (true) {
            if (eat('+')) {
                value = value.add(term());
            } else if (eat('-')) {
                value = value.subtract(term());
            } else {
                return value;
            }
        }
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (true) {
            if (eat('*')) {
                value = value.multiply(factor());
            } else if (eat('/')) {
                // Division rounds to 16 significant digits with DECIMAL64, so 1/3 gives
                // 0.3333333333333333. A zero divisor throws ArithmeticException, not the parser's
                // own error.
                value = value.divide(factor(), MathContext.DECIMAL64);
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        // Unary minus recurses into factor, so "--5" evaluates to 5. In "-2*3" only the 2 is
        // negated before multiplying.
        if (eat('-')) {
            return factor().negate();
        }
        if (eat('(')) {
            BigDecimal value = expr();
            expect(')');
            return value;
        }
        skipSpaces();
        int start = pos;
        // Only letters form a name. An empty name means the factor must be a number, and any name
        // other than new, old or repaid, such as "abc", is an error.
        while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos);
        if (name.isEmpty()) {
            return number();
        }
        Map<Long, BigDecimal> values = "new".equals(name) ? newValues : "old".equals(name) ? oldValues
                : "repaid".equals(name) ? repaidValues : null;
        if (values == null) {
            throw error();
        }
        expect('(');
        // The id must be a whole number. longValueExact throws ArithmeticException for "5.5" or
        // for values outside the long range.
        long attrId = number().longValueExact();
        expect(')');
        BigDecimal value = values.get(attrId);
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal number() {
        skipSpaces();
        int start = pos;
        // Only digits and dots are read, so signs and exponents are not part of a number. Text
        // such as "1.2.3" is rejected by BigDecimal and reported through error().
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        try {
            return new BigDecimal(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    /**
     * Whitespace is skipped before each check, so spaces are allowed around every operator and
     * parenthesis.
     */
    private boolean eat(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw error();
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw error(). The reported
     * position is pos + 1, counting from one.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException(ResManager.loadKDString("补缴计算规则表达式“{0}”有误，位置：{1}。",
                "RepayCalRuleParser_0", "sit-hcsi-business", text, pos + 1));
    }
}
