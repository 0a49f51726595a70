/*
 * Pairs a target insurance type attribute id with an expression in the syntax
 * RepayCalRuleParser.evaluate accepts. getDefaultRules builds one such rule per attribute.
 */
package kd.sit.hcsi.business.declare.repay;

/**
 * 补缴计算规则：目标险种属性及其计算表达式
 */
public class RepayCalRule {

    private Long targetAttrId;
    private String expression;

    /**
     * Leaves both fields null until the setters are called.
     */
    public RepayCalRule() {
    }

    public RepayCalRule(Long targetAttrId, String expression) {
        this.targetAttrId = targetAttrId;
        this.expression = expression;
    }

    public Long getTargetAttrId() {
        return targetAttrId;
    }

    public void setTargetAttrId(Long targetAttrId) {
        this.targetAttrId = targetAttrId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
