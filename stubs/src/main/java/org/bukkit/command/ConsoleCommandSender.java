// Stand-in of the Paper API for NorneNix: the server console; what it is sent goes to the console output.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final Supplier<Consumer<String>> output;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Host side: output supplies the current sink for the lines the console is sent. */
    public ConsoleCommandSender(Supplier<Consumer<String>> output) {
        this.output = output;
    }

    @Override
    public void sendMessage(String message) {
        print(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        print(PlainTextComponentSerializer.plainText().serialize(message == null ? Component.empty() : message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    private void print(String text) {
        log.add(text);
        Consumer<String> sink = output.get();
        if (sink != null) {
            sink.accept(text);
        }
    }

    /** Host side: the lines sent to the console, oldest first. */
    public List<String> chatLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }
}
