// Stand-in for Mojang's authlib GameProfile: Evtetro only looks for a getter of this type to
// recognise a player object.
package com.mojang.authlib;

/** A player's account. */
public class GameProfile {
}
