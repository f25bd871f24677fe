// Stand-in for a Minecraft server: a player profile with a skin URL.
package stub.server;

import java.net.URL;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class StubProfile implements PlayerProfile {
    private final UUID uuid;
    private final String name;
    private URL skin;

    public StubProfile(UUID uuid, String name) { this.uuid = uuid; this.name = name; }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName()   { return name; }

    @Override
    public PlayerTextures getTextures() {
        return new PlayerTextures() {
            private URL url = skin;
            @Override public URL getSkin()           { return url; }
            @Override public void setSkin(URL skinUrl) { url = skinUrl; }
        };
    }

    /**
     * Keeps only the skin URL, while Bukkit's setTextures also copies the cape and the skin model.
     */
    @Override public void setTextures(PlayerTextures textures) { skin = textures == null ? null : textures.getSkin(); }
}
