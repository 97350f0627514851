package app.model;

/**
 * How far a contact's identity is trusted, from LEVEL_0 (nothing to authenticate, the
 * authenticate row is hidden) up to LEVEL_4 (the relation is authenticated and shows its badge).
 * Each side reads the other's QR code in person: LEVEL_2 when the peer read mine (the card starts
 * scanning), LEVEL_3 when I read the peer's, LEVEL_4 once both are done. Below LEVEL_4 the contact
 * card offers to authenticate the relation.
 */
public enum TrustLevel {
    LEVEL_0,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4
}
