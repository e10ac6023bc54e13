/*
 * Whether the chat room is waiting for a requested page of messages.
 */
package die.diewithme;

enum ApplicationState {
    LOADING_MESSAGE,
    NONE
}
