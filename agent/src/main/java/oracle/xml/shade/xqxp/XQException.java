package oracle.xml.shade.xqxp;

/**
 *  This exception class represents a generic exception within the
 *  XQuery run-time.
 * 
 **/

public class XQException extends RuntimeException {

    /**
     * Wrapped exception. getCause and getException return it, and toString defers to it when set.
     */
    Exception e;

    /**
     * Constructs a new runtime exception with the specified detail message.
     * @param s the detail message.
     */
    public XQException( String s )
    {
        super( s );
    }

    /**
     * Constructs a new runtime exception without parameter.
     */
    public XQException()
    {
    }
    
    private String description;

    /**
     * Constructs a new runtime exception with the specified detail message and description.
     * @param s the detail message.
     * @param description the description.
     */
    public XQException( String s, String description)
    {
        super( s );
        this.description=description;
    }
    
    /**
     * Getter method for retrieving the description.
     * @return description
     */
    public String getDescription(){
        return description;
    }
    
    /**
     * Constructs a new runtime exception wrapping the given exception.
     * @param e the wrapped exception.
     */
    public XQException( Exception e )
    {
        // The message stays null here. toString still shows the wrapped exception.
        this.e = e;
    }

    /**
     * Constructs a new runtime exception with the specified detail message and cause.
     * @param s the detail message.
     * @param cause the cause; kept only if it is an Exception.
     */
    public XQException( String s, Throwable cause )
    {
        super( s );
        // A cause that is not an Exception, such as an Error, is dropped, and getCause then
        // returns null.
        if ( cause instanceof Exception )
            this.e = (Exception)cause;
    }
    
/**
    * Returns the wrapped exception.
    * @return the wrapped exception, or null.
    */
   public Exception getException( ) {
       return e;
   }

   /**
    * Returns the cause of this throwable or null if the cause is nonexistent or unknown (The cause is the throwable that caused this throwable to get thrown.)
    * @return the cause of this throwable or null if the cause is nonexistent or unknown.
    */
   public Throwable getCause( ){
       // Overrides Throwable.getCause, so only the field e is ever reported as the cause.
       return e;
   }

   /**
    * Returns a short description of this throwable.
    * @return a short description of this throwable.
    */
   public String toString( ){
       if(e != null)
           return e.toString( );
       else
           return super.toString( );
   }

   /**
    * Returns the error code, which is the detail message.
    */
   public String getErrorCode(){
        // Callers put codes such as "FORT0001" in the message, so the message and the code are the
        // same string.
        return getMessage();
   }
}
