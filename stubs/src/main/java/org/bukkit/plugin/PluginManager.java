// Stand-in of the Paper API for NorneNix: the loaded plug-ins, their @EventHandler methods and declared permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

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
            synchronized (this) {
                added.add(new RegisteredHandler(listener, method, parameters[0], annotation.priority(),
                        annotation.ignoreCancelled(), plugin, registrations++));
            }
        }
        synchronized (this) {
            List<RegisteredHandler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing((RegisteredHandler handler) -> handler.priority).thenComparingLong(handler -> handler.order));
            handlers.clear();
            handlers.addAll(all);
        }
    }

    /**
     * Passes the event to every matching handler, lowest priority first; handlers with ignoreCancelled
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

    /** Host side: what a permission nobody set explicitly is worth: its declared default (or a parent's), op otherwise. */
    public synchronized boolean defaultPermissionValue(String name, boolean op) {
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) {
                applyPermission(granted, permission.getName(), true);
            }
        }
        Boolean value = granted.get(key);
        if (value != null) {
            return value;
        }
        Permission declared = permissions.get(key);
        return declared == null ? PermissionDefault.OP.getValue(op) : declared.getDefault().getValue(op);
    }

    /** Host side: puts a permission value into the map, with its declared children (a false child is inverted). */
    public synchronized void applyPermission(Map<String, Boolean> into, String name, boolean value) {
        applyPermission(into, name.toLowerCase(Locale.ROOT), value, new LinkedHashSet<>());
    }

    private void applyPermission(Map<String, Boolean> into, String name, boolean value, Set<String> seen) {
        into.put(name, value);
        if (!seen.add(name)) {
            return;
        }
        Permission permission = permissions.get(name);
        if (permission != null) {
            permission.getChildren().forEach((child, flag) -> applyPermission(into, child, flag == value, seen));
        }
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

    private record RegisteredHandler(Listener listener, Method method, Class<?> eventType, EventPriority priority,
                                     boolean ignoreCancelled, Plugin plugin, long order) {
    }
}
