/* Stand-in for the chat SDK's EMContactListener (the SDK can't be had here): contact events, called on the main thread. */
package com.hyphenate;

public interface EMContactListener {

    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
