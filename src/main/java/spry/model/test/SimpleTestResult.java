/*
 * Holds one fixed result for a test on a part, with an optional explicit pass flag, and answers
 * TestResult queries from them. Every setter is a no-op and getLightweightCopy returns the same
 * instance, so nothing changes after construction. Failure comes from the stored flag when
 * present; otherwise the value is compared with the test's base limits.
 */
package spry.model.test;

import spry.model.AbstractDataHolder;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.part.PartInsertion;

/**
 * A class for holding a single test result for a part.
 */
public class SimpleTestResult extends AbstractDataHolder implements TestResult {

    private Test test;
    private PartInsertion part;
    
    /**
     * Either may be null. A null result reads as NaN or an empty string, and a null passed flag
     * makes isFailed check the limits.
     */
    private Float result;
    private Boolean passed;

    /**
     * Create a simple test result for a part and a test
     * 
     * @param t The test
     * @param p The part instance
     * @param result The result value
     * @param passed Whether or not this test passed
    */
    public SimpleTestResult(Test t, PartInsertion p, Float result, Boolean passed) {
        this.test = t;
        this.part = p;
        this.result = result;
        this.passed = passed;
    }


    @Override
    public TestResult getLightweightCopy() {
        return this;
    }
    
    @Override
    public int compareTo(TestResult o) {
        // Orders by test, then part, then value. Null tests and parts rank after non-null ones,
        // and a null argument ranks after this result. Example: equal tests and parts with values
        // 1.0 and 2.0 give a negative number.
        if (o == null) return -1;
        
        if (this.test == null) {
            if (o.getTest() == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (o.getTest() == null) {
            return -1;
        }
        
        int cmp = this.getTest().compareTo(o.getTest());
        if (cmp != 0) return cmp;
        
        if (this.part == null) {
            if (o.getPart() == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (o.getPart() == null) {
            return -1;
        }
        
        cmp = this.getPart().compareTo(o.getPart());
        if (cmp != 0) return cmp;
        
        // A missing value ranks after the other even when the other is also missing. The other
        // side is read through getResultN(0), which is NaN when absent.
        if (this.result == null) {
            return 1; 
        } else {
            return Float.compare(this.result, o.getResultN(0));
            
        }
        
    }

    @Override
    public boolean isFailed() {

        // An explicit pass flag overrides the limits. Without one, a missing value or a test that
        // ignores limits counts as passing.
        if (this.passed != null) {
            return !this.passed;
        }
        
        if (result == null || test.isIgnoreLimits()) {
            return false;
        }

        // Example: with low limit 1.0 and value 1.0, the result fails unless isPassOnLowEqual is
        // true. The high side uses < or <= in the same way.
        if (test.getLowLimit() != null) {
            if (test.isPassOnLowEqual()) {
                if (test.getLowLimit() > result.floatValue()) {
                    return true;
                }
            } else {
                if (test.getLowLimit() >= result.floatValue()) {
                    return true;
                }
            }
        }
        
        if (test.getHighLimit() != null) {
            if (test.isPassOnHighEqual()) {
                if (test.getHighLimit() < result.floatValue()) {
                    return true;
                }
            } else {
                if (test.getHighLimit() <= result.floatValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isFailedInvalid() {
        return false;
    }

    @Override
    public PartInsertion getPart() {
        return part;
    }

    @Override
    public void setPart(PartInsertion part) {
        //Immutable
    }

    @Override
    public Test getTest() {
        return test;
    }

    @Override
    public void setTest(Test test) {
        //Immutable
    }

    @Override
    public boolean isTestFailed() {
        return isFailed();
    }

    @Override
    public void setTestFailed(boolean passed) {
        //Immutable
    }

    @Override
    public boolean isTestFailedInvalid() {
        return false;
    }

    @Override
    public void setTestFailedInvalid(boolean failedInvalid) {
        //Immutable
    }

    @Override
    public String getResultString() {
        return result == null ? "" : result.toString();
    }

    @Override
    public void setResultString(String resultString) {
        //Immutable
    }

    @Override
    public int getResultCount() {
        return 1;
    }

    @Override
    public void setResultCount(int count) {
        //Immutable
    }

    @Override
    public float getResultValue() {
        // A missing value reads as NaN. getResultN ignores its index because only one value is
        // held.
        return result == null ? Float.NaN : result;
    }

    @Override
    public float getResultN(int index) {
        return result == null ? Float.NaN : result;
    }

    @Override
    public void setResultN(int index, float result) {
        //Immutable
    }

    @Override
    public boolean isCompleteResultNotValid() {
        return false;
    }

    @Override
    public boolean isTestNotExecuted() {
        return false;
    }

    @Override
    public TestConditionSet getTestConditionN(int index) {
        return null;
    }

    @Override
    public void setTestConditionN(int index, TestConditionSet condition) {
        //Immutable
    }
    
    @Override
    public Float getLowLimit() {
       // A result without a test reports no limits.
       if (this.test == null) return null;
       
       //TODO this doesn't take into account the limits that can be per part
       // should really store a string here.
       return test.getLowLimit();
    }
    
    @Override
    public Float getHighLimit() {
       if (this.test == null) return null;
       
       //TODO this doesn't take into account the limits that can be per part
       // should really store a string here.
       return test.getHighLimit();
    }
    
    @Override
    public String toString() {
        return this.getResultString();
    }
}
