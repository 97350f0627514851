package app.model;

/**
 * How far a contact's identity is trusted, from LEVEL_0 (nothing to authenticate, the
 * authenticate row is hidden) up to LEVEL_4 (the relation is authenticated and shows its badge).
 * At LEVEL_1 and LEVEL_2 the contact card offers to authenticate the relation.
 */
public enum TrustLevel {
    LEVEL_0,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4
}
