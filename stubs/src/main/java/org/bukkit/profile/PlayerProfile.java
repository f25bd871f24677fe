// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
    /** A copy; changes apply only after setTextures. */
    PlayerTextures getTextures();
    void setTextures(PlayerTextures textures);
}
