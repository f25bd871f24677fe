// Stand-in for a Minecraft server: item meta (name and lore; heads also carry a profile).
package stub.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public class StubItemMeta implements ItemMeta, Cloneable {
    private String displayName;
    private List<String> lore;

    public static ItemMeta forType(Material type) { return type == Material.PLAYER_HEAD ? new Skull() : new StubItemMeta(); }

    @Override public boolean hasDisplayName()           { return displayName != null; }
    @Override public String getDisplayName()            { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name)   { displayName = name; }
    /**
     * An empty lore list counts as lore here, while Bukkit's item meta treats empty lore as none
     * and answers false.
     */
    @Override public boolean hasLore()                  { return lore != null; }
    @Override public List<String> getLore()             { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore)    { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta m = (StubItemMeta) super.clone();
            m.setLore(lore);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Skull extends StubItemMeta implements SkullMeta {
        private PlayerProfile owner;

        @Override public PlayerProfile getOwnerProfile()            { return owner; }
        @Override public void setOwnerProfile(PlayerProfile profile) { owner = profile; }
        @Override public Skull clone()                               { return (Skull) super.clone(); }
    }
}
