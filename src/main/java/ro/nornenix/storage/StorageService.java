/*
 * Declares profile persistence: setup through initialize, asynchronous load and save that return
 * futures, and close for shutdown.
 */
package ro.nornenix.storage;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import ro.nornenix.profile.PlayerProfile;

public interface StorageService {
    void initialize();

    CompletableFuture<PlayerProfile> loadProfile(UUID uuid, String username);

    CompletableFuture<Void> saveProfile(PlayerProfile profile);

    void close();
}
