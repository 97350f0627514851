package serialization;

/**
 * Thrown when a message cannot be read: unknown or unexpected schema id or version, or content
 * that does not match the schema.
 */
public class SerializationException extends Exception {

    public SerializationException() {
    }

    public SerializationException(String message) {

        super(message);
    }
}
