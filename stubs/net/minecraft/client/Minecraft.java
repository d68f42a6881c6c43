// Stand-in for Minecraft's client class: Evtetro only checks whether it can be loaded. Present,
// the stand-in game plays a player's own game; standin.Game --server hides it.
package net.minecraft.client;

/** The game client. */
public class Minecraft {
}
