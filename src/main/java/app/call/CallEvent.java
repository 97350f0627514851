package app.call;

/**
 * A call asked for from an item of a conversation, handed by the item's holder to its screen
 * (BaseItemActivity.handleCallEvent). No holder in the build raises one yet: the members come
 * with the call item holders that do.
 */
public class CallEvent {
}
