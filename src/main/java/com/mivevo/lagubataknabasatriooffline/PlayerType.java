/*
 * Single-value enum naming the one way remote tracks are played.
 */
package com.mivevo.lagubataknabasatriooffline;

/** How remote tracks are played: STREAM plays them from their URL. */
public enum PlayerType {
    STREAM
}
