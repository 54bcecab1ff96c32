package com.solnorel.application.longcube.localbackup.ruleset;

/**
 * OP_NONE equals FileNameCriterion.EQUALS, so an unset name operator tests equality, while unset
 * size and date operators match nothing.
 */
public abstract class RuleCriterion {
    /** It must be implemented by a real criterion class. */
    public abstract String describeValue();
    
    /** None operator. */
    public static final int OP_NONE = 0;
    
    
    // Data fields
    //
    /** The test value. */
    protected String value = "";
    
    /** The operator. */
    protected int operator = OP_NONE;
    

    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }
}
