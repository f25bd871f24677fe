/*
 * Drives the FAQ feature through the /ticket faq subcommands and through the FAQ inventory menu.
 * Each test checks the replies players receive and, where relevant, the stored faqs.yml. Every
 * test starts with MenuTest's English, no-cooldown config, where four default entries already
 * exist. Throughout, a plain player's view is compared with an admin's management rights.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

class FaqTest extends MenuTest {

    @Test
    void faqCommandsListAddEditDeleteReload() throws IOException {
        start(CFG);
        StubPlayer p1 = player("p1"), adm = admin("Adm");
        String list = run(p1, "/ticket faq list");
        // The default set holds four entries, so ids run from 1 to 4 and the next created entry
        // gets #5.
        assertTrue(list.contains("FAQ (4 entries)") && list.contains("#3 Kann ich mein Ticket löschen?"), list);
        assertFalse(list.contains("Manage:"));
        assertTrue(run(p1, "/ticket faq add X | Y").contains("don't have permission"));
        assertTrue(run(adm, "/ticket faq add No separator").contains("separate question and answer with |"));
        assertTrue(run(adm, "/ticket faq add How to vote? | Use /vote | daily").startsWith("FAQ entry #5 has been created."));
        // Only the first | splits question from answer, so "Vote? | /vote | daily" keeps "/vote |
        // daily" as the answer, which the list output and the faqs.yml check below confirm.
        assertEquals("FAQ entry #5 has been updated.", run(adm, "/ticket faq edit 5 Vote? | /vote | daily"));
        assertEquals("FAQ entry #9 was not found.", run(adm, "/ticket faq edit 9 a | b"));
        assertEquals("'x' is not a valid FAQ ID.", run(adm, "/ticket faq delete x"));
        assertEquals("FAQ entry #2 has been deleted.", run(adm, "/ticket faq delete 2"));
        list = run(adm, "/ticket faq list");
        assertTrue(list.contains("#5 Vote?\n  /vote | daily") && !list.contains("#2 ") && list.contains("Manage:"), list);
        File faqs = new File(dataFolder, "faqs.yml");
        assertTrue(Files.readString(faqs.toPath()).contains("answer: /vote | daily"));

        // Replacing faqs.yml with a single entry keyed '7' makes the reload visible: the count
        // drops to one, and the next add takes #8, one past the highest loaded id.
        Files.writeString(faqs.toPath(), "faqs:\n  '7':\n    question: Q7\n    answer: A7\n");
        assertTrue(run(p1, "/ticket faq reload").contains("don't have permission"));
        assertEquals("FAQ reloaded: 1 entries.", run(adm, "/ticket faq reload"));
        assertTrue(run(p1, "/ticket faq list").contains("#7 Q7\n  A7"));
        assertTrue(run(adm, "/ticket faq add Q | A").startsWith("FAQ entry #8 has been created."));
    }

    @Test
    void faqMenuPagesPlayerAnswerAdminAddEditDelete() throws IOException {
        start(CFG);
        StubPlayer p1 = player("p1"), adm = admin("Adm");
        // Adding Q5 to Q24 brings the total to 24 entries; page 1 holds 23, so there are two pages
        // and the second holds only Q24.
        for (int i = 5; i <= 24; i++) run(adm, "/ticket faq add Q" + i + " | A" + i);
        run(p1, "/ticket faq");
        assertEquals("FAQ", title(p1));
        assertEquals("Page 1/2|23 entries on this page", item(p1, 50));
        // For a plain player slot 48 is a blank-named item; in the admin view the same slot is the
        // add button.
        assertEquals(" |", item(p1, 48));
        // Slot 52 turns to the next page and slot 46 goes back; the click event is cancelled so
        // the menu item stays in place.
        assertTrue(server.click(p1, 52).isCancelled());
        assertEquals("Page 2/2|1 entries on this page", item(p1, 50));
        assertTrue(item(p1, 0).startsWith("Q24|"));
        click(p1, 46);
        assertTrue(item(p1, 0).startsWith("Wie erstelle ich ein Ticket?|"));
        click(p1, 52);
        // Clicking an entry sends its id, question and answer to the player in chat.
        assertTrue(click(p1, 0).contains("#24 Q24\nA24"));

        run(adm, "/ticket faq");
        assertEquals("FAQ (Manage)", title(adm));
        assertTrue(click(adm, 48).contains("Type the question in chat."));
        // Chat typed after the add button feeds a two-step prompt, question first and then answer,
        // and "cancel" aborts it.
        assertEquals("Input cancelled.", chat(adm, "cancel"));
        click(adm, 48);
        assertTrue(chat(adm, "New Q?").contains("Now type the answer"));
        assertEquals("FAQ entry #25 has been created.", chat(adm, "New A."));
        assertEquals("New A.", plugin.getFaqManager().getById(25).getAnswer());

        click(adm, 0);
        assertEquals("Edit FAQ entry", title(adm));
        assertTrue(click(adm, 10).contains("Current question: Wie erstelle ich ein Ticket?"));
        // The typed question is taken as input and is not broadcast as a chat line from the admin.
        assertFalse(chat(adm, "Edited Q?").contains("<Adm>"));
        assertEquals("FAQ entry #1 has been updated.", chat(adm, "Edited A."));
        assertTrue(item(adm, 0).startsWith("Edited Q?|"), item(adm, 0));
        click(adm, 0);
        // In the edit menu slot 10 edits and slot 12 deletes; after #1 is deleted the list starts
        // with the next default entry.
        assertEquals("FAQ entry #1 has been deleted.", click(adm, 12));
        assertNull(plugin.getFaqManager().getById(1));
        assertTrue(item(adm, 0).startsWith("Wie lange dauert"), item(adm, 0));
    }
}
