/*
 * Bootstraps the prison plugin in a fixed order. onEnable constructs every service, loads
 * configuration through reloadNorneNix and opens SQLite storage and the profile service. It then
 * registers commands and listeners, starts the repeating display and effect tasks and a periodic
 * asynchronous save. Other classes reach each service through the getters, so the plugin instance
 * serves as the shared registry. Order matters: storage is built from values held by the reloaded
 * rank and backpack services, and profiles come after storage. onDisable cancels the autosave,
 * saves profiles and gangs, stops the tasks and closes storage last.
 */
package ro.nornenix;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import ro.nornenix.ability.AbilityService;
import ro.nornenix.actionbar.ActionbarService;
import ro.nornenix.armor.ArmorService;
import ro.nornenix.backpack.BackpackService;
import ro.nornenix.command.NorneNixCommand;
import ro.nornenix.config.ConfigManager;
import ro.nornenix.crate.CrateService;
import ro.nornenix.economy.EconomyService;
import ro.nornenix.effect.PickaxeHeldEffectService;
import ro.nornenix.enchant.EnchantService;
import ro.nornenix.gang.GangService;
import ro.nornenix.hook.HookService;
import ro.nornenix.item.PrisonItemService;
import ro.nornenix.listener.DemoMineLiftListener;
import ro.nornenix.listener.MenuListener;
import ro.nornenix.listener.MiningListener;
import ro.nornenix.listener.PlayerListener;
import ro.nornenix.menu.MenuService;
import ro.nornenix.message.MessageService;
import ro.nornenix.milestone.MilestoneService;
import ro.nornenix.mine.MineService;
import ro.nornenix.pet.PetService;
import ro.nornenix.pickaxe.PickaxeService;
import ro.nornenix.profile.ProfileService;
import ro.nornenix.rank.RankService;
import ro.nornenix.reward.RewardService;
import ro.nornenix.robot.RobotService;
import ro.nornenix.scoreboard.ScoreboardService;
import ro.nornenix.settings.SettingsService;
import ro.nornenix.setup.DemoMineSetupService;
import ro.nornenix.storage.SqliteStorageService;
import ro.nornenix.storage.StorageService;
import ro.nornenix.tutorial.TutorialService;

public final class NorneNixPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessageService messages;
    private SettingsService settingsService;
    private EconomyService economyService;
    private BackpackService backpackService;
    private RewardService rewardService;
    private PrisonItemService prisonItemService;
    private ArmorService armorService;
    private PetService petService;
    private RobotService robotService;
    private RankService rankService;
    private MineService mineService;
    private EnchantService enchantService;
    private AbilityService abilityService;
    private CrateService crateService;
    private MilestoneService milestoneService;
    private GangService gangService;
    private PickaxeService pickaxeService;
    private PickaxeHeldEffectService pickaxeHeldEffectService;
    private MenuService menuService;
    private TutorialService tutorialService;
    private DemoMineSetupService demoMineSetupService;
    private HookService hookService;
    private StorageService storageService;
    private ProfileService profileService;
    private ScoreboardService scoreboardService;
    private ActionbarService actionbarService;
    /**
     * Scheduler id of the repeating autosave; -1 means no task has been scheduled, which onDisable
     * checks before cancelling.
     */
    private int autosaveTask = -1;

    @Override
    public void onEnable() {
        // Every service is constructed before reloadNorneNix runs, because the reload calls
        // into most of them and would fail on a field that is still null.
        this.configManager = new ConfigManager(this);
        this.messages = new MessageService(this);
        this.settingsService = new SettingsService();
        this.economyService = new EconomyService();
        this.backpackService = new BackpackService(this);
        this.rewardService = new RewardService(this);
        this.prisonItemService = new PrisonItemService(this);
        this.armorService = new ArmorService(this);
        this.petService = new PetService(this);
        this.robotService = new RobotService(this);
        this.rankService = new RankService(this);
        this.mineService = new MineService(this);
        this.enchantService = new EnchantService(this);
        this.abilityService = new AbilityService(this);
        this.crateService = new CrateService(this);
        this.milestoneService = new MilestoneService(this);
        this.gangService = new GangService(this);
        this.pickaxeService = new PickaxeService(this);
        this.pickaxeHeldEffectService = new PickaxeHeldEffectService(this);
        this.menuService = new MenuService(this);
        this.tutorialService = new TutorialService(this);
        this.demoMineSetupService = new DemoMineSetupService(this);
        this.hookService = new HookService(this);
        this.scoreboardService = new ScoreboardService(this);
        this.actionbarService = new ActionbarService(this);

        reloadNorneNix();

        // Created only after reloadNorneNix, because it is handed the first rank id and the
        // default backpack capacity from services the reload has just rebuilt.
        this.storageService = new SqliteStorageService(this, rankService.getFirstRankId(), backpackService.getDefaultCapacity());
        this.storageService.initialize();

        // Gang initialization runs after storage is initialized, and the profile service is built
        // after both, so getProfileService returns null to any code that runs earlier in onEnable.
        gangService.initialize();
        this.profileService = new ProfileService(this);

        // Commands and listeners are registered only once every service exists, so no handler can
        // fire against a null field.
        registerCommands();
        registerListeners();
        hookService.checkHooks();
        pickaxeHeldEffectService.start();
        scoreboardService.start();
        actionbarService.start();
        startAutosave();
        // Players already online, as after a plugin reload, get no new join event, so their
        // profiles are loaded here once everything else is running.
        Bukkit.getOnlinePlayers().forEach(profileService::load);

        getLogger().info("Ultra Prison enabled.");
    }

    @Override
    public void onDisable() {
        // Cancelling the autosave first keeps the asynchronous save from running alongside the
        // final save below.
        if (autosaveTask != -1) {
            Bukkit.getScheduler().cancelTask(autosaveTask);
        }
        // Each service is null-checked because onEnable may have stopped with an exception before
        // assigning it; profiles use saveAllAndWait here, not the saveAll that the autosave calls.
        if (profileService != null) {
            profileService.saveAllAndWait();
        }
        if (gangService != null) {
            gangService.saveAll();
        }
        if (pickaxeHeldEffectService != null) {
            pickaxeHeldEffectService.stop();
        }
        if (scoreboardService != null) {
            scoreboardService.stop();
        }
        if (actionbarService != null) {
            actionbarService.stop();
        }
        // Storage is closed last, after every save and stop call above has returned.
        if (storageService != null) {
            storageService.close();
        }
    }

    /**
     * configManager.loadAll must stay first, because the services after it read their files
     * through the config manager; AbilityService.reload, for one, reads abilities.yml from it.
     * Being public, this can run again after startup, but it does not rebuild storage or the
     * profile service.
     */
    public void reloadNorneNix() {
        configManager.loadAll();
        messages.reload();
        backpackService.reload();
        armorService.reload();
        petService.reload();
        robotService.reload();
        rankService.reload();
        mineService.reload();
        enchantService.reload();
        abilityService.reload();
        crateService.reload();
        milestoneService.reload();
        gangService.reload();
        pickaxeHeldEffectService.reload();
    }

    /**
     * One executor instance both handles and tab-completes every listed command; a name for which
     * getCommand returns null, such as one absent from the plugin descriptor, is skipped silently
     * rather than failing startup.
     */
    private void registerCommands() {
        NorneNixCommand executor = new NorneNixCommand(this);
        List<String> commandNames = List.of("mine", "sell", "rankup", "prestige", "gang", "pickaxe", "backpack",
                "pets", "robots", "crates", "keys", "milestones", "settings",
                "tutorial", "claim", "armor", "nornenix");
        for (String commandName : commandNames) {
            PluginCommand command = getCommand(commandName);
            if (command != null) {
                command.setExecutor(executor);
                command.setTabCompleter(executor);
            }
        }
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MiningListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DemoMineLiftListener(this), this);
    }

    private void startAutosave() {
        // Converts autosave-seconds to ticks at 20 per second with a floor of one second: the
        // default 120 gives 2400 ticks, while 0 or a negative value gives 20.
        long intervalTicks = Math.max(20L, configManager.get("config.yml").getLong("autosave-seconds", 120L) * 20L);
        // Runs off the main thread, first after one interval and then once per interval, so the
        // profile and gang saveAll calls here execute on an async thread.
        this.autosaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            profileService.saveAll();
            gangService.saveAll();
        }, intervalTicks, intervalTicks).getTaskId();
    }

    /**
     * The getters return the fields as they stand, so getStorageService and getProfileService
     * yield null to any service that calls them during its construction or the first
     * reloadNorneNix.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageService getMessages() {
        return messages;
    }

    public SettingsService getSettingsService() {
        return settingsService;
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public BackpackService getBackpackService() {
        return backpackService;
    }

    public RewardService getRewardService() {
        return rewardService;
    }

    public PrisonItemService getPrisonItemService() {
        return prisonItemService;
    }

    public ArmorService getArmorService() {
        return armorService;
    }

    public PetService getPetService() {
        return petService;
    }

    public RobotService getRobotService() {
        return robotService;
    }

    public RankService getRankService() {
        return rankService;
    }

    public MineService getMineService() {
        return mineService;
    }

    public EnchantService getEnchantService() {
        return enchantService;
    }

    public AbilityService getAbilityService() {
        return abilityService;
    }

    public CrateService getCrateService() {
        return crateService;
    }

    public MilestoneService getMilestoneService() {
        return milestoneService;
    }

    public GangService getGangService() {
        return gangService;
    }

    public PickaxeService getPickaxeService() {
        return pickaxeService;
    }

    public PickaxeHeldEffectService getPickaxeHeldEffectService() {
        return pickaxeHeldEffectService;
    }

    public MenuService getMenuService() {
        return menuService;
    }

    public TutorialService getTutorialService() {
        return tutorialService;
    }

    public DemoMineSetupService getDemoMineSetupService() {
        return demoMineSetupService;
    }

    public HookService getHookService() {
        return hookService;
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public ProfileService getProfileService() {
        return profileService;
    }

    public ScoreboardService getScoreboardService() {
        return scoreboardService;
    }
}
