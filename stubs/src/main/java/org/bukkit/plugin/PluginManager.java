// Stand-in of the Paper API for NorneNix: the loaded plug-ins, their @EventHandler methods and declared permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** The plug-in of that name, or null when no such plug-in is loaded. */
    public synchronized Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT));
    }

    /** Registers every method of the listener annotated with @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        List<RegisteredHandler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            added.add(new RegisteredHandler(listener, method, parameters[0], annotation.ignoreCancelled(), plugin));
        }
        handlers.addAll(added);
    }

    /**
     * Passes the event to every matching handler, in the order they were registered; handlers with ignoreCancelled
     * skip a cancelled event. A handler that throws is reported and the others still run.
     */
    public void callEvent(Event event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.eventType.isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), exception);
            }
        }
    }

    // ---- host side ----

    /** Host side: what a permission nobody set explicitly is worth: its declared default, op otherwise. */
    public synchronized boolean defaultPermissionValue(String name, boolean op) {
        Permission declared = permissions.get(name.toLowerCase(Locale.ROOT));
        return declared == null ? op : declared.getDefault().getValue(op);
    }

    /** Host side: makes a loaded plug-in known to getPlugin and its permissions known to hasPermission. */
    public synchronized void addPlugin(Plugin plugin) {
        String key = plugin.getName().toLowerCase(Locale.ROOT);
        if (plugins.containsKey(key)) {
            throw new IllegalArgumentException("A plug-in named " + plugin.getName() + " is already loaded");
        }
        plugins.put(key, plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            if (permissions.containsKey(permission.getName())) {
                server.getLogger().warning("Plug-in " + plugin.getName() + " declares permission " + permission.getName() + " again");
            } else {
                permissions.put(permission.getName(), permission);
            }
        }
    }

    /** Host side: removes every handler the plug-in registered. */
    public synchronized void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    private record RegisteredHandler(Listener listener, Method method, Class<?> eventType, boolean ignoreCancelled,
                                     Plugin plugin) {
    }
}
