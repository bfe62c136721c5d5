package PeltaVio;

/**
 * The checked exception that TrelloSchema.getSchema and getTrelloSchema declare.
 */
public class SchemaException extends Exception {
  public SchemaException(String message) {
    super(message);
  }
}
