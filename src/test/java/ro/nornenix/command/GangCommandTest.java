/*
 * Drives the /gang command as an owner and a member, both joined fresh before each test, and
 * checks the gang service state and the chat each of them receives. Most tests start from
 * formGang, which builds the gang Miners through create, invite and accept and then wipes both
 * chat logs, so later chat checks only see replies to the steps that follow. Menu tests click
 * slots in the open top inventory and read the item names there as plain text.
 */
package ro.nornenix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.gang.Gang;
import ro.nornenix.util.Text;

/** /gang and its subcommands, as an owner and a member act through them. */
class GangCommandTest extends PluginTest {

    private Player owner;
    private Player member;

    @BeforeEach
    void joinBoth() {
        owner = join("Steve");
        member = join("Alex");
    }

    private void run(Player player, String line) {
        // The line is the failure message, so a failed dispatch names its command; a true result
        // only means the command was handled, since even an unknown subcommand passes, so tests
        // still check chat.
        assertTrue(host.command(player, line), line);
    }

    private Gang gang(Player player) {
        // Returns null instead of an empty Optional so two players' gangs can be compared with
        // assertEquals and leaving can be checked against null.
        return plugin.getGangService().gang(player).orElse(null);
    }

    private void formGang() {
        run(owner, "/gang create Miners");
        run(owner, "/gang invite Alex");
        run(member, "/gang accept");
        // Clearing here keeps the create, invite and join messages out of every later chat check.
        owner.clearLogs();
        member.clearLogs();
    }

    private String name(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot reads as "" so a name check fails on the text instead of with a null
        // pointer.
        return item == null ? "" : Text.plain(item.getItemMeta().displayName());
    }

    @Test
    void createInviteAcceptInfoAndLeave() {
        run(owner, "/gang create Miners");
        assertTrue(chat(owner).contains("Created gang Miners."), chat(owner));
        run(owner, "/gang invite Alex");
        assertTrue(chat(owner).contains("Invited Alex."));
        assertTrue(chat(member).contains("Steve invited you to Miners. Use /gang accept."), chat(member));
        run(member, "/gang accept");
        // Both players resolve to the same gang only once the invite is accepted.
        assertEquals(gang(owner), gang(member));
        assertTrue(chat(owner).contains("Alex joined the gang."));
        run(member, "/gang info");
        // The info line counts both members and shows level 0 with Candy World as the gang's
        // world.
        assertTrue(chat(member).contains("Miners owner Steve, level 0, members 2, world Candy World"), chat(member));
        run(member, "/gang leave");
        assertEquals(null, gang(member));
        assertEquals(1, gang(owner).members().size());
        assertTrue(chat(member).contains("You left Miners."));
        assertTrue(chat(owner).contains("Alex left the gang."));
        // The owner can leave only once alone, and that deletes the gang, which is why the name
        // lookup is empty next.
        run(owner, "/gang leave");
        assertEquals(null, gang(owner));
        assertTrue(plugin.getGangService().gangByName("Miners").isEmpty());
    }

    @Test
    void ownerKicksAMemberThenDisbands() {
        formGang();
        // The lowercase name still matches Alex, so kick names are matched without regard to case.
        run(owner, "/gang kick alex");
        assertEquals(null, gang(member));
        assertTrue(chat(owner).contains("Kicked Alex."));
        assertTrue(chat(member).contains("You were kicked from Miners."));
        run(owner, "/gang disband");
        assertEquals(null, gang(owner));
        assertTrue(chat(owner).contains("Disbanded Miners."));
        // A lowercase lookup finds nothing, and the freed name can be taken again by the former
        // member below.
        assertTrue(plugin.getGangService().gangByName("miners").isEmpty());
        run(member, "/gang create Miners");
        assertTrue(gang(member) != null, chat(member));
    }

    @Test
    void cellAndMineTeleport() {
        formGang();
        run(member, "/gang cell");
        // The cell x is derived from the gang id: a gang with id 2 lands at 2 * 64 + 0.5 = 128.5,
        // at y 90.
        assertEquals(gang(owner).id() * 64 + 0.5, member.getLocation().getX());
        assertEquals(90.0, member.getLocation().getY());
        assertTrue(chat(member).contains("Teleported to the cell of Miners."));
        run(member, "/gang mine");
        // The gang mine of the selected Candy World is the same spot that /mine uses for that
        // mine.
        assertEquals(4.5, member.getLocation().getX());
        assertEquals(-104.5, member.getLocation().getZ());
        assertTrue(chat(member).contains("Teleported to the mine of Candy World."), chat(member));
    }

    @Test
    void menuAndWorldsUnlockAndSelectGangWorlds() {
        formGang();
        run(owner, "/gang");
        assertEquals("gang", menu(owner));
        // Slot 4 of the gang menu shows the gang name; slot 15 opens the gang-mine world list,
        // which /gang worlds also opens.
        assertEquals("Miners", name(owner, 4));
        PlayerActions.click(owner, 15, ClickType.LEFT);
        assertEquals("gang-mine", menu(owner));
        run(owner, "/gang worlds");
        assertEquals("gang-mine", menu(owner));
        assertEquals("Mario World", name(owner, 1));
        PlayerActions.click(owner, 1, ClickType.LEFT);
        // A world locked behind gang level refuses before any money is taken.
        assertTrue(chat(owner).contains("Your gang needs level 5 for that world."), chat(owner));
        gang(owner).setLevel(5);
        plugin.getProfileService().get(owner).orElseThrow().setMoney(300_000);
        PlayerActions.click(owner, 1, ClickType.LEFT);
        assertEquals("mario", gang(owner).selectedWorld());
        // Unlocking Mario World took 300,000 - 50,000 = 250,000 money from the owner and selected
        // it.
        assertEquals(50_000, plugin.getProfileService().get(owner).orElseThrow().getMoney(), 1e-9);
        assertTrue(chat(owner).contains("Unlocked Mario World."));
        PlayerActions.click(owner, 0, ClickType.LEFT);
        // Slot 0 reselects Candy World; the unlock stays, so the member can still use the Mario
        // mine.
        assertEquals("candy", gang(owner).selectedWorld());
        assertTrue(plugin.getGangService().canUseMine(member, "mario"));
        run(member, "/gang menu");
        assertEquals("gang", menu(member));
        run(owner, "/gang dance");
        // An unknown subcommand is answered with the usage line.
        assertTrue(chat(owner).contains("Usage: /gang <create|invite"));
    }

    @Test
    void onlyTheOwnerMayInviteKickOrDisband() {
        formGang();
        Player third = join("Notch");
        run(member, "/gang invite Notch");
        run(member, "/gang kick Steve");
        run(member, "/gang disband");
        // split with limit -1 keeps trailing empty parts, so parts minus one counts the message
        // even when it ends the log; all three owner-only commands must refuse.
        assertEquals(3, chat(member).split("Only the gang owner can do that.", -1).length - 1, chat(member));
        assertEquals(2, gang(owner).members().size());
        // The member's invite was refused, so Notch has nothing to accept.
        run(third, "/gang accept");
        assertTrue(chat(third).contains("You have no pending gang invite."));
        run(owner, "/gang leave");
        assertTrue(chat(owner).contains("Kick your members or disband the gang before you leave."));
        // The owner's own name is not a kickable member.
        run(owner, "/gang kick Steve");
        assertTrue(chat(owner).contains("No member of your gang has that name."));
        assertEquals(gang(owner), gang(member));
    }

    @Test
    void createRefusesBadTakenOrSecondGangs() {
        formGang();
        Player third = join("Notch");
        run(third, "/gang create ab");
        // Two characters is below the three-character minimum.
        assertTrue(chat(third).contains("A gang name has 3 to 16 letters, digits or underscores."));
        run(third, "/gang create MINERS");
        // The taken-name check ignores case.
        assertTrue(chat(third).contains("That gang name is taken."));
        run(member, "/gang create Other");
        assertTrue(chat(member).contains("You are already in a gang."));
        run(owner, "/gang invite Alex");
        assertTrue(chat(owner).contains("That player is already in a gang."));
        run(third, "/gang info");
        assertTrue(chat(third).contains("You are not in a gang."));
        // None of the refused creates left a gang behind.
        assertFalse(plugin.getGangService().gangByName("other").isPresent());
    }
}
