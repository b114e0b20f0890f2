/*
 * A plain holder whose only state is the code that the engine's emoji map is keyed by.
 */
package com.pelvidor.release;

// made by the engine's native side, which sets emojiCode
public class EmojiItem {
    public long emojiCode;
}
