package org.evroren.evroren;

/**
 * Hears the commit of an account migration's staged data.
 */
public interface MigrationListener {

    /**
     * The last point before the live account is overwritten.
     */
    void onBeforeCommit();
}
