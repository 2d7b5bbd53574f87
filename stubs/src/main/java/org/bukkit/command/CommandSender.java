// Stand-in of the Paper API for NorneNix: anyone who can run commands and be sent messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
