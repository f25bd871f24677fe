/*
 * Builds a paged chest-menu view of the FAQ manager's entries, with entries placed on configured
 * or computed content slots and a navigation bar in the bottom row. Players with ticket.admin get
 * an add button, and clicking an entry opens a three-button dialog to edit, delete or go back;
 * other players get the entry printed in chat. Clicks are recognised by comparing the view title
 * with language strings and are then routed by raw slot. Adding and editing run as a two-step chat
 * dialogue (question, then answer) kept in two concurrent maps. The async chat handler hands
 * manager calls and menu reopening to the main thread through the scheduler. Per-player maps
 * remember the page, the slot-to-entry mapping of the shown page, the admin view and the entry
 * chosen in the dialog.
 */
package de.zalvalio.gui;

import de.zalvalio.TicketPlugin;
import de.zalvalio.model.FaqEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Zentrale FAQ-GUI für Spieler und Teammitglieder (in einem Menü zusammengeführt).
 * Teammitglieder unterscheiden sich an der Sichtbarkeit des +-Buttons im Nav-Bereich
 * und sehen im Verwalten-Modus zusätzlich den Aktions-Dialog pro Eintrag.
 * GUI-Strings und Icons kommen aus config (gui-settings.faq), Text über LanguageManager (gui.faq.*).
 * Pattern-Slots werden automatisch berechnet falls content-slots in der Config fehlt.
 */
public class FaqGUI implements Listener {

    private final TicketPlugin plugin;

    // Standard-Kopf-Textur für FAQ-Einträge
    private static final String DEFAULT_SKIN_URL =
            "http://textures.minecraft.net/texture/da2fde34d34c8588e58bfd790ce18025f7843399dee2ab4cedc2c0b463fd1e";

    // Konfigurationswerte
    private int faqRows;
    private Material headMaterial = Material.PLAYER_HEAD;
    private String headTexture = DEFAULT_SKIN_URL;
    private int faqNavPrev;
    private int faqNavNext;
    private int faqNavAdd;
    private int faqNavPage;
    /**
     * Ordered inventory slots that receive entries; its size is the page size, and an empty list
     * switches to plain indices 0..44.
     */
    private List<Integer> contentSlots = new ArrayList<>();

    /**
     * Per player, the raw slot to entry mapping of the page last opened; clicks resolve entries
     * here rather than from the item, so every open replaces it.
     */
    private final Map<UUID, Map<Integer, FaqEntry>> slotMap = new HashMap<>();
    /**
     * Last page index per player, already clamped; the one-argument open and the prev/next buttons
     * start from it.
     */
    private final Map<UUID, Integer> faqPage = new HashMap<>();
    /**
     * Players whose last opened main menu was the admin version; click handling reads this set
     * instead of checking the permission again.
     */
    private final Set<UUID> adminView = new HashSet<>();
    /**
     * Entry whose action dialog was opened last, consumed by the dialog's edit and delete buttons.
     */
    private final Map<UUID, FaqEntry> actionEntry = new HashMap<>();

    /**
     * Concurrent maps because they are read and written from the async chat thread as well as the
     * main thread.
     */
    private final Map<UUID, String> awaitingQuestion = new ConcurrentHashMap<>(); // Wert = "new" oder "edit:ID"
    /**
     * The state and the typed question are joined by a NUL character and split at the first NUL
     * when the answer arrives.
     */
    private final Map<UUID, String> awaitingAnswer = new ConcurrentHashMap<>();   // Wert = state\0question

    private Material matNavPrev;
    private Material matNavNext;
    private Material matNavPage;
    private Material matNavAdd;

    public FaqGUI(TicketPlugin plugin) {
        this.plugin = plugin;
        reloadConfig();
    }

    /**
     * Berechnet den Slot-Pattern für Zickzack-Layout bei fehlendem config-Eintrag.
     * Pattern: gerade Zeilen → 0,2,4,6,8  ungerade Zeilen → 1,3,5,7
     */
    private List<Integer> buildPatternSlots(int rows) {
        List<Integer> slots = new ArrayList<>();
        // The last row is left out because it belongs to the nav bar.
        int contentRows = rows - 1;
        // Example for 6 rows: five content rows give 5+4+5+4+5 = 23 slots
        // (0,2,4,6,8,10,12,14,16,18,…); 4 rows give 5+4+5 = 14.
        for (int row = 0; row < contentRows; row++) {
            int base = row * 9;
            if (row % 2 == 0) {
                slots.add(base + 0); slots.add(base + 2); slots.add(base + 4);
                slots.add(base + 6); slots.add(base + 8);
            } else {
                slots.add(base + 1); slots.add(base + 3); slots.add(base + 5); slots.add(base + 7);
            }
        }
        return slots;
    }

    /**
     * Setzt die Standard-Slot-Positionen der Nav-Controls basierend auf der (evtl. überschriebenen) Zeilenzahl.
     */
    private void applyNavDefaults(int rows) {
        // Example for 6 rows: navBase 45, so prev 46, add 48, page 50, next 52.
        int navBase = (rows - 1) * 9;
        faqNavPrev = navBase + 1;
        faqNavAdd  = navBase + 3;
        faqNavPage = navBase + 5;
        faqNavNext = navBase + 7;
    }

    public void reloadConfig() {
        // Everything is reset to defaults first, so keys removed from the config do not keep their
        // earlier values after a reload.
        faqRows     = 6;
        headMaterial = Material.PLAYER_HEAD;
        headTexture  = DEFAULT_SKIN_URL;
        matNavPrev  = Material.ARROW;
        matNavNext  = Material.ARROW;
        matNavPage  = Material.PAPER;
        matNavAdd   = Material.LIME_WOOL;
        contentSlots = buildPatternSlots(faqRows);
        applyNavDefaults(faqRows);

        ConfigurationSection guiSettings = plugin.getConfig().getConfigurationSection("gui-settings");
        // Without a gui-settings section the defaults just set stay in force.
        if (guiSettings == null) return;

        ConfigurationSection faqConf = guiSettings.getConfigurationSection("faq");
        if (faqConf != null) {
            faqRows = faqConf.getInt("rows", 6);
            // Row count is clamped to 4..6; a value of 2 becomes 4, 9 becomes 6.
            if (faqRows < 4) faqRows = 4;
            if (faqRows > 6) faqRows = 6;

            // Defaults mit korrekter Zeilenzahl setzen (config kann das überschreiben)
            applyNavDefaults(faqRows);

            // Pattern automatisch berechnen wenn nicht in config gesetzt
            if (faqConf.contains("content-slots") && !faqConf.getIntegerList("content-slots").isEmpty()) {
                // A configured list is used as given; openFaqGUI later skips slots that fall
                // outside the inventory.
                contentSlots = faqConf.getIntegerList("content-slots");
            } else {
                contentSlots = buildPatternSlots(faqRows);
            }

            // These run after applyNavDefaults so the fallback values match the configured row
            // count.
            faqNavPrev = getSlot(faqConf, "nav.prev", faqNavPrev, faqRows);
            faqNavNext = getSlot(faqConf, "nav.next", faqNavNext, faqRows);
            faqNavPage = getSlot(faqConf, "nav.page", faqNavPage, faqRows);
            faqNavAdd  = getSlot(faqConf, "nav.add",  faqNavAdd,  faqRows);

            ConfigurationSection headConf = faqConf.getConfigurationSection("head-item");
            if (headConf != null) {
                headMaterial = getMaterial(headConf, "material", Material.PLAYER_HEAD);
                headTexture  = headConf.getString("texture", DEFAULT_SKIN_URL);
            }
        }

        // The items section is read independently of the faq section and only changes nav-button
        // materials.
        ConfigurationSection items = guiSettings.getConfigurationSection("items");
        if (items != null) {
            matNavPrev = getMaterial(items, "nav-prev",  Material.ARROW);
            matNavNext = getMaterial(items, "nav-next",  Material.ARROW);
            matNavPage = getMaterial(items, "nav-page",  Material.PAPER);
            matNavAdd  = getMaterial(items, "nav-add",   Material.LIME_WOOL);
        }
    }

    private int getSlot(ConfigurationSection s, String path, int def, int rows) {
        int val = s.getInt(path, def);
        int max = rows * 9;
        // In-range values pass through unchanged.
        if (val >= 0 && val < max) return val;
        // Out-of-range values are moved into the bottom row at column value mod 9, or the
        // default's column when negative. Example with 6 rows: 60 becomes 45 + 6 = 51; -3 with
        // default 46 becomes 45 + 1 = 46.
        return (rows - 1) * 9 + (val >= 0 ? val : def) % 9;
    }

    static Material getMaterial(ConfigurationSection s, String path, Material def) {
        // Enum lookup is by exact constant name, so an unknown or differently cased name falls
        // back to the default.
        try { return Material.valueOf(s.getString(path, def.name())); }
        catch (IllegalArgumentException e) { return def; }
    }

    private String faqText(String key) {
        // Both helpers prefix keys with gui.faq., so callers pass only the last part of the key.
        return plugin.lang().get("gui.faq." + key);
    }

    private String faqText(String key, String... replacements) {
        return plugin.lang().format("gui.faq." + key, replacements);
    }

    // ── GUI öffnen ────────────────────────────────────────────────────────────

    public void openFaqGUI(Player player) {
        // Reopens at the page remembered for this player, or page 0 the first time.
        openFaqGUI(player, faqPage.getOrDefault(player.getUniqueId(), 0));
    }

    public void openFaqGUI(Player player, int page) {
        // Permission is re-evaluated on every open and decides the title, the lore hint and the
        // add button.
        boolean isAdmin = player.hasPermission("ticket.admin");
        String title = isAdmin ? faqText("admin-title") : faqText("title");

        List<FaqEntry> all = plugin.getFaqManager().getAll();
        int pageSize   = contentSlots.isEmpty() ? 45 : contentSlots.size();
        // Example: 50 entries at 23 per page give ceil(50/23) = 3 pages; no entries still give one
        // page.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / pageSize));
        // Clamping lets prev/next pass page-1 or page+1 blindly; -1 becomes 0 and values past the
        // end become the last page.
        page = Math.max(0, Math.min(page, totalPages - 1));
        faqPage.put(player.getUniqueId(), page);

        int invSize = faqRows * 9;
        // The inventory has no holder, so it is recognised later only by its title.
        Inventory inv = Bukkit.createInventory(null, invSize, title);

        Map<Integer, FaqEntry> slotEntries = new HashMap<>();
        int start = page * pageSize;
        int itemsOnCurrentPage = 0;
        for (int i = 0; i < pageSize && (start + i) < all.size(); i++) {
            FaqEntry entry = all.get(start + i);
            // Entries take content slots in list order; a slot beyond the inventory size is
            // skipped and its entry is not shown on this page.
            int slot = contentSlots.isEmpty() ? i : contentSlots.get(i);
            if (slot < invSize) {
                inv.setItem(slot, buildFaqItem(entry, isAdmin));
                slotEntries.put(slot, entry);
                itemsOnCurrentPage++;
            }
        }
        // Replaces the previous mapping so stale slots from another page cannot be clicked.
        slotMap.put(player.getUniqueId(), slotEntries);

        if (isAdmin) adminView.add(player.getUniqueId());
        else         adminView.remove(player.getUniqueId());

        // The nav bar is drawn after the entries, so the bottom row always shows it.
        fillNavBar(inv, page, totalPages, isAdmin, all.isEmpty(), itemsOnCurrentPage);
        player.openInventory(inv);
    }

    // ── Click-Handling ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title   = event.getView().getTitle();
        String playerTitle = faqText("title");
        String adminTitle  = faqText("admin-title");
        String actionTitle = faqText("action-title");

        // Views whose title matches none of the three language strings are left untouched.
        if (!title.equals(playerTitle) && !title.equals(adminTitle) && !title.equals(actionTitle)) return;
        // Cancelling stops items from being taken or moved anywhere in the view, including the
        // player's own inventory part.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots are negative for clicks outside the window.
        if (slot < 0) return;

        if (title.equals(actionTitle)) {
            FaqEntry entry = actionEntry.get(player.getUniqueId());
            if (entry == null) return;
            // These numbers must match the button slots set in openActionGUI; other slots do
            // nothing.
            switch (slot) {
                case 10 -> startEditFlow(player, entry);
                case 12 -> deleteFaq(player, entry);
                case 16 -> openFaqGUI(player);
            }
            return;
        }

        boolean isAdmin = adminView.contains(player.getUniqueId());
        int curPage = faqPage.getOrDefault(player.getUniqueId(), 0);

        // Prev and next react even where no button is drawn; clamping in openFaqGUI then just
        // reopens the same page.
        if (slot == faqNavPrev) { openFaqGUI(player, curPage - 1); return; }
        if (slot == faqNavNext) { openFaqGUI(player, curPage + 1); return; }
        // The add slot only acts in the admin view; otherwise the click falls through and does
        // nothing.
        if (slot == faqNavAdd && isAdmin) { startAddFlow(player); return; }

        // Only configured content slots are looked up, so glass panes and empty slots are ignored.
        if (contentSlots.contains(slot)) {
            Map<Integer, FaqEntry> slotEntries = slotMap.get(player.getUniqueId());
            if (slotEntries == null) return;
            FaqEntry entry = slotEntries.get(slot);
            if (entry == null) return;

            if (isAdmin) {
                openActionGUI(player, entry);
            } else {
                // Spieler: Eintrag im Chat anzeigen
                player.closeInventory();
                player.sendMessage(plugin.lang().get("general.separator"));
                // The answer is sent with a white colour prefix after the language manager's
                // colour handling.
                player.sendMessage(plugin.lang().format("faq.list-entry", "{id}", String.valueOf(entry.getId()), "{question}", entry.getQuestion()));
                player.sendMessage(plugin.lang().color("§f" + entry.getAnswer()));
                player.sendMessage(plugin.lang().get("general.separator"));
            }
        }
    }

    // ── ACTION DIALOG (3 Optionen für Teammitglieder) ─────────────────────────

    private void openActionGUI(Player player, FaqEntry entry) {
        // The entry object captured here is what the edit and delete buttons later act on.
        actionEntry.put(player.getUniqueId(), entry);
        Inventory inv = Bukkit.createInventory(null, 27, faqText("action-title"));
        // The preview in slot 4 uses the non-admin lore hint.
        inv.setItem(4, buildFaqItem(entry, false));

        inv.setItem(10, buildItem(Material.WRITABLE_BOOK, faqText("edit-button"),
                List.of(faqText("edit-lore-1"), faqText("edit-lore-2"))));

        inv.setItem(12, buildItem(Material.BARRIER, faqText("delete-button"),
                List.of(faqText("delete-lore-1"), faqText("delete-lore-2"))));

        inv.setItem(16, buildItem(Material.ARROW, faqText("back-button"),
                List.of(faqText("back-lore"))));

        // Panes are added last and only fill slots still empty, leaving the buttons in place.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ── CHAT-EINGABE ─────────────────────────────────────────────────────────

    private void startAddFlow(Player player) {
        player.closeInventory();
        // The next chat message of this player is taken as the question of a new entry.
        awaitingQuestion.put(player.getUniqueId(), "new");
        player.sendMessage(plugin.lang().get("general.separator"));
        player.sendMessage(faqText("chat-create-title"));
        player.sendMessage(faqText("chat-question-prompt"));
        player.sendMessage(plugin.lang().get("general.separator"));
    }

    private void startEditFlow(Player player, FaqEntry entry) {
        player.closeInventory();
        // The state carries the id after the five-character edit: prefix, which the chat handler
        // strips with substring(5).
        awaitingQuestion.put(player.getUniqueId(), "edit:" + entry.getId());
        player.sendMessage(plugin.lang().get("general.separator"));
        player.sendMessage(faqText("chat-edit-title",
                "{id}", String.valueOf(entry.getId())));
        player.sendMessage(faqText("chat-current-question",
                "{question}", entry.getQuestion()));
        player.sendMessage(faqText("chat-question-prompt"));
        player.sendMessage(plugin.lang().get("general.separator"));
    }

    private void deleteFaq(Player player, FaqEntry entry) {
        player.closeInventory();
        // The dialog closes before deleting, and the menu reopens at the remembered page whether
        // or not deletion worked; clamping handles a page that vanished.
        boolean success = plugin.getFaqManager().delete(entry.getId());
        if (success) {
            player.sendMessage(plugin.lang().format("faq.deleted", "{id}", String.valueOf(entry.getId())));
        } else {
            player.sendMessage(faqText("delete-error", "{id}", String.valueOf(entry.getId())));
        }
        openFaqGUI(player);
    }

    /**
     * Lowest priority makes this run before handlers at higher priorities, which then see the
     * event already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (awaitingQuestion.containsKey(uuid)) {
            event.setCancelled(true);
            // remove both reads and clears the state, so each chat message advances the dialogue
            // by exactly one step.
            String state = awaitingQuestion.remove(uuid);
            String input = event.getMessage().trim();
            // Typing cancel in any letter case abandons the dialogue and nothing is saved.
            if (input.equalsIgnoreCase("cancel")) {
                // The chat event is asynchronous, so messaging and opening inventories are
                // scheduled onto the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(plugin.lang().get("gui.close-cancelled"));
                    openFaqGUI(player);
                });
                return;
            }
            // Example value: edit:7, a NUL character, then the question text; the player is now
            // expected to type the answer.
            awaitingAnswer.put(uuid, state + "\0" + input);
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(faqText("question-set", "{question}", input));
                player.sendMessage(faqText("chat-answer-prompt"));
            });
            return;
        }

        // Reached only for messages that were not used as a question above, because that branch
        // returns.
        if (awaitingAnswer.containsKey(uuid)) {
            event.setCancelled(true);
            String stateAndQuestion = awaitingAnswer.remove(uuid);
            String input = event.getMessage().trim();
            if (input.equalsIgnoreCase("cancel")) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(plugin.lang().get("gui.close-cancelled"));
                    openFaqGUI(player);
                });
                return;
            }
            // The state is new or edit:ID and contains no NUL, so the first NUL is always the
            // separator and the question keeps any later ones.
            int sep = stateAndQuestion.indexOf("\0");
            String state = stateAndQuestion.substring(0, sep);
            String question = stateAndQuestion.substring(sep + 1);

            // FAQ manager changes also run on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (state.equals("new")) {
                    FaqEntry created = plugin.getFaqManager().add(question, input);
                    player.sendMessage(plugin.lang().format("faq.created", "{id}", String.valueOf(created.getId())));
                } else {
                    int id;
                    // Example: edit:12 gives 12; a non-numeric remainder reports an internal error
                    // and returns to the menu.
                    try { id = Integer.parseInt(state.substring(5)); }
                    catch (NumberFormatException e) {
                        player.sendMessage(faqText("internal-error"));
                        openFaqGUI(player);
                        return;
                    }
                    // A false result from edit leads to the not-found message instead of the
                    // update confirmation.
                    boolean ok = plugin.getFaqManager().edit(id, question, input);
                    if (ok) {
                        player.sendMessage(plugin.lang().format("faq.updated", "{id}", String.valueOf(id)));
                    } else {
                        player.sendMessage(plugin.lang().format("faq.not-found", "{id}", String.valueOf(id)));
                    }
                }
                openFaqGUI(player);
            });
        }
    }

    // ── ITEM-BUILDER ──────────────────────────────────────────────────────────

    private ItemStack buildFaqItem(FaqEntry entry, boolean adminHint) {
        ItemStack item;
        // Only the player-head material gets a textured profile; any other material gets plain
        // name and lore.
        if (headMaterial == Material.PLAYER_HEAD) {
            try {
                item = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta skullMeta = (SkullMeta) item.getItemMeta();
                if (skullMeta != null) {
                    PlayerProfile profile = Bukkit.createPlayerProfile(
                            UUID.nameUUIDFromBytes(("FAQ_" + entry.getId()).getBytes()), "FAQ_" + entry.getId());
                    PlayerTextures textures = profile.getTextures();
                    // A malformed texture URL throws here; like any other exception in this block
                    // it falls back to a book item.
                    textures.setSkin(new URL(headTexture));
                    profile.setTextures(textures);
                    skullMeta.setOwnerProfile(profile);
                    skullMeta.setDisplayName("§e§l" + entry.getQuestion());
                    skullMeta.setLore(buildFaqLore(entry, adminHint));
                    item.setItemMeta(skullMeta);
                }
            } catch (Exception e) {
                item = buildFallbackItem(entry, adminHint);
            }
        } else {
            item = new ItemStack(headMaterial);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e§l" + entry.getQuestion());
                meta.setLore(buildFaqLore(entry, adminHint));
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    private ItemStack buildFallbackItem(FaqEntry entry, boolean adminHint) {
        // Same name and lore as the head, on a plain book.
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e§l" + entry.getQuestion());
            meta.setLore(buildFaqLore(entry, adminHint));
            item.setItemMeta(meta);
        }
        return item;
    }

    private List<String> buildFaqLore(FaqEntry entry, boolean adminHint) {
        List<String> lore = new ArrayList<>();
        lore.add(faqText("lore-separator"));
        lore.add(faqText("lore-id", "{id}", String.valueOf(entry.getId())));
        lore.add(faqText("lore-separator"));
        String answer = entry.getAnswer();
        // The answer is wrapped into lines of about 40 characters, cut at the last space when
        // possible.
        int maxLen = 40, start = 0;
        while (start < answer.length()) {
            int end = Math.min(start + maxLen, answer.length());
            // Example: for a 100-character answer with a space at index 35 and a letter at 40, the
            // first line is 0..35 and the next starts at 35, its leading space removed by trim.
            if (end < answer.length() && answer.charAt(end) != ' ') {
                int space = answer.lastIndexOf(' ', end);
                // With no space after start, the line is cut hard at 40 characters.
                if (space > start) end = space;
            }
            lore.add("§f" + answer.substring(start, end).trim());
            start = end;
        }
        lore.add(faqText("lore-separator"));
        // Admins see an edit hint and players a detail hint, matching what a click does for each.
        if (adminHint) lore.add(faqText("click-edit"));
        else           lore.add(faqText("click-detail"));
        return lore;
    }

    static ItemStack buildItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the bare item is returned unnamed.
        if (meta == null) return item;
        meta.setDisplayName(displayName);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private void fillNavBar(Inventory inv, int page, int totalPages,
                             boolean isAdmin, boolean isEmpty, int itemsOnCurrentPage) {
        ItemStack glass = makeGlass();
        // The whole bottom row is covered with panes first so buttons are drawn over them and
        // unused nav slots stay filled.
        for (int i = inv.getSize() - 9; i < inv.getSize(); i++) inv.setItem(i, glass);

        if (page > 0) {
            inv.setItem(faqNavPrev, buildActionItem(matNavPrev, faqText("nav-prev"),
                    List.of(faqText("nav-prev-lore", "{page}", String.valueOf(page), "{total}", String.valueOf(totalPages)))));
        }
        if (page < totalPages - 1) {
            inv.setItem(faqNavNext, buildActionItem(matNavNext, faqText("nav-next"),
                    List.of(faqText("nav-next-lore", "{page}", String.valueOf(page + 2), "{total}", String.valueOf(totalPages)))));
        }
        // The count shows entries actually placed on this page, not the total.
        int displayCount = isEmpty ? 0 : itemsOnCurrentPage;
        inv.setItem(faqNavPage, buildActionItem(matNavPage,
                faqText("nav-page", "{page}", String.valueOf(page + 1), "{total}", String.valueOf(totalPages)),
                List.of(faqText("nav-page-lore", "{count}", String.valueOf(displayCount)))));

        if (isAdmin) {
            // The add button is only drawn for admins, matching the isAdmin check in the click
            // handler.
            inv.setItem(faqNavAdd, buildActionItem(matNavAdd, faqText("add-button"),
                    List.of(faqText("add-lore-1"), faqText("add-lore-2"))));
        }
    }

    private void fillGlass(Inventory inv) {
        ItemStack glass = makeGlass();
        for (int i = 0; i < inv.getSize(); i++) {
            // Only empty slots are filled, so items placed earlier are kept.
            if (inv.getItem(i) == null) inv.setItem(i, glass);
        }
    }

    private ItemStack makeGlass() {
        ItemStack g = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta m = g.getItemMeta();
        // The single-space name gives the filler panes no readable name.
        if (m != null) { m.setDisplayName(" "); g.setItemMeta(m); }
        return g;
    }

    private ItemStack buildActionItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Same steps as buildItem: a missing meta returns the bare item.
        if (meta == null) return item;
        meta.setDisplayName(displayName);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

}
