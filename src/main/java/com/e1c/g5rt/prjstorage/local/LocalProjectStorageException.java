/*
 * Unchecked exception thrown by the storage migrator, either wrapping the cause of a failed call
 * or carrying a plain message.
 */
package com.e1c.g5rt.prjstorage.local;

public class LocalProjectStorageException extends RuntimeException {
    
    public LocalProjectStorageException() {
        super();
    }
    
    public LocalProjectStorageException(String message) {
        super(message);
    }
    
    public LocalProjectStorageException(Throwable cause) {
        super(cause);
    }
    
}
