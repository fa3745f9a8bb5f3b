/*
 * Collects validation errors and load errors for later reading, each kind in an insertion-ordered
 * set, so an error equal to one already stored is kept only once. Validation errors are also
 * logged at FINE when a logger was supplied.
 */
package spry.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorStore {

    private static final ThreadLocal<ErrorStore> localErrors = new ThreadLocal<>();
    
    private Set<ValidationError> errors = new LinkedHashSet<ValidationError>();
    
    private Set<LoadError> loadErrors = new LinkedHashSet<LoadError>();
    
    private Level logLevel = Level.FINE;
    
    private Logger logger = null;
    
    public ErrorStore(Logger l) {
        logger = l;
    }
    
    /**
     * A null error is ignored rather than stored or logged.
     */
    public void addError(ValidationError error) {
        if (error != null) {
            errors.add(error);
            if (logger != null) {
                logger.log(logLevel, error.toString());
            }
        }
    }
    
    public void addError(String error) {
        addError(new ValidationError(error));
    }
    
    /**
     * Returns the live set, so callers see later additions and can change its contents.
     */
    public Collection<ValidationError> getErrors() {
        return this.errors;
    }
    
    public void addLoadError(String error) {
        addLoadError(new LoadError(error));
    }
    
    /**
     * Unlike addError, this stores without a null check and never logs.
     */
    public void addLoadError(LoadError err) {
        loadErrors.add(err);
    }
    
    public Collection<LoadError> getLoadErrors() {
        return this.loadErrors;
    }
    
    /**
     * Returns the store bound to the calling thread, or null when none is bound.
     */
    public static ErrorStore getLocalErrorStore() {
        return localErrors.get();
    }
}
