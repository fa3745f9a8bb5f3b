/*
 * Holds four mutable long tallies (tested, good, failed and superseded), each starting at zero
 * with a plain getter and setter; nothing here ties them together, so callers must keep their
 * relation consistent.
 */
package spry.model;

public class TestedCounts {
    
        long tested = 0;
        public long getTested() {return tested;}
        public void setTested(long value) {
            tested = value;
        }
        
        long good = 0;
        public long getGood() {return good;}
        public void setGood(long value) {
            good = value;
        }
        
        long failed = 0;
        public long getFailed() {return failed;}
        public void setFailed(long value){
            failed = value;
        }

        long superseded = 0;
        public long getSuperseded() {return superseded;}
        public void setSuperseded(long value) {
            superseded = value;
        }
    
}
