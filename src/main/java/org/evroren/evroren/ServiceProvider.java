package org.evroren.evroren;

/**
 * Hands the application's services to the library; the library keeps it and may observe it.
 */
public interface ServiceProvider {
}
