/*
 * Runs one spleef game from lobby to round to map vote and back. Members join a lobby. A round
 * restores a map snapshot, spreads the online members over snow spawns and counts down. A
 * repeating tick then eliminates players who fall or leave the world, and pushes others back
 * inside the arena. When one or no player remains, the map is restored and members vote on the
 * next map. The state field gates every step, and each delayed task re-checks it before acting, so
 * stop() or a manual start makes pending tasks do nothing. Alive means ACTIVE, in roundPlayers and
 * not in eliminated.
 */
package com.galrelio.spleef;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class GameSession {
    /**
     * Normal flow is WAITING, then RESETTING while startRound sets up, then COUNTDOWN, ACTIVE,
     * RESETTING during the post-game delay, VOTING, and back to WAITING before the next round
     * starts.
     */
    public enum State { WAITING, COUNTDOWN, ACTIVE, VOTING, RESETTING }

    private final MSSpleef plugin;
    private final GameManager manager;
    private final GameDefinition definition;
    private final MapManager maps;
    private final MapSnapshotService snapshots;
    private final KitManager kits;
    /**
     * Everyone who joined the game, including eliminated and offline players.
     */
    private final Set<UUID> members = new HashSet<>();
    /**
     * Players placed at the start of the current round; eliminated holds the ones among them who
     * are out.
     */
    private final Set<UUID> roundPlayers = new HashSet<>();
    private final Set<UUID> eliminated = new HashSet<>();
    /**
     * Player id to lowercased map id; a later vote by the same player replaces the earlier one.
     */
    private final Map<UUID,String> votes = new HashMap<>();
    private final Random random = new Random();
    private State state = State.WAITING;
    private SpleefMap currentMap;
    /**
     * Replaced by a new instance on each round start; null until the first round gets past its
     * checks.
     */
    private SnowHealthManager snowHealth;
    private BukkitTask ticker;

    public GameSession(MSSpleef plugin, GameManager manager, GameDefinition definition, MapManager maps, MapSnapshotService snapshots, KitManager kits) {
        this.plugin=plugin; this.manager=manager; this.definition=definition; this.maps=maps; this.snapshots=snapshots; this.kits=kits;
        // Runs every 2 server ticks for the whole life of the session until shutdown(); tick()
        // returns at once unless a round is ACTIVE. The 2 passed to tickStanding matches this
        // period.
        this.ticker=new BukkitRunnable(){@Override public void run(){tick();}}.runTaskTimer(plugin, 1L, 2L);
    }
    public String id(){return definition.id();}
    public State state(){return state;}
    public SpleefMap currentMap(){return currentMap;}
    /**
     * Returns an unmodifiable copy, so callers cannot change membership through it.
     */
    public Set<UUID> members(){return Set.copyOf(members);}
    /**
     * Offline players who were not eliminated still count, so a disconnect only lowers this once
     * handleDisconnect marks them.
     */
    public int remainingCount(){return (int)roundPlayers.stream().filter(id->!eliminated.contains(id)).count();}
    public boolean isMember(Player p){return members.contains(p.getUniqueId());}
    /**
     * False during COUNTDOWN, which is why removeMember and handleDisconnect test the countdown
     * case separately.
     */
    public boolean isAlive(Player p){return state==State.ACTIVE && roundPlayers.contains(p.getUniqueId()) && !eliminated.contains(p.getUniqueId());}
    public boolean isRoundPlayer(Player p){return roundPlayers.contains(p.getUniqueId());}
    public SnowHealthManager snowHealth(){return snowHealth;}

    public void addMember(Player player) {
        members.add(player.getUniqueId());
        // Also runs for an existing member, who is teleported and prompted again.
        sendToLobby(player);
        kits.prompt(player);
        player.sendMessage(prefix().append(Component.text("Joined game " + id() + ".", NamedTextColor.GREEN)));
    }
    public void removeMember(Player player) {
        // As in handleDisconnect, a countdown player who leaves is eliminated too, and stays counted
        // among the round players, so the first ACTIVE tick can end the round.
        boolean inCountdown = state==State.COUNTDOWN && roundPlayers.contains(player.getUniqueId());
        // eliminate() resets the player and sends them to the lobby. During a countdown its
        // round-end check returns early because the state is not ACTIVE.
        if (isAlive(player) || inCountdown) eliminate(player, "left the game");
        members.remove(player.getUniqueId());
        if (!inCountdown) {
            // The player is removed only after eliminate() has run its own round-end check. For
            // example, with two round players, one leaving leaves remainingCount at 1 while
            // roundPlayers still has 2, so that check ends the round.
            roundPlayers.remove(player.getUniqueId());
            eliminated.remove(player.getUniqueId());
        }
        votes.remove(player.getUniqueId());
    }
    public void handleDisconnect(Player player) {
        // Unlike eliminate(), this neither resets nor teleports the departing player; only the
        // sets and snow tracking change.
        if (isAlive(player) || (state==State.COUNTDOWN && roundPlayers.contains(player.getUniqueId()))) {
            eliminated.add(player.getUniqueId());
            if(snowHealth!=null) snowHealth.forgetPlayer(player);
            broadcast(Component.text(player.getName()+" left and is eliminated.", NamedTextColor.YELLOW));
            // The round-end check runs on the next server tick instead of inside this call.
            plugin.getServer().getScheduler().runTask(plugin,this::checkRoundEnd);
        }
    }
    public void handleReconnect(Player player) {
        if(!isMember(player)) return;
        // Any round player who rejoins while the state is not WAITING is marked out, so they
        // cannot return to a round in progress.
        if(roundPlayers.contains(player.getUniqueId()) && state!=State.WAITING) eliminated.add(player.getUniqueId());
        // The reset, lobby teleport and kit prompt run on the next server tick. The vote prompt is
        // resent only if voting is still open at that point.
        plugin.getServer().getScheduler().runTask(plugin,()->{resetPlayer(player);sendToLobby(player);kits.prompt(player);if(state==State.VOTING)sendVotePrompt(player);});
    }

    public void startRandomRound() {
        // Accepted from VOTING as well, so a round can be started by hand during a vote.
        if(state!=State.WAITING&&state!=State.VOTING)throw new IllegalStateException("Game "+id()+" is not waiting.");
        List<SpleefMap> available=manager.availableMapsFor(this);
        // Mutates the list returned by availableMapsFor, keeping only maps in this game's pool;
        // the map is then chosen uniformly from the rest.
        available.removeIf(m->!definition.mapPool().contains(m.id()));
        if(available.isEmpty())throw new IllegalStateException("No available maps in the pool for game "+id()+".");
        startRound(available.get(random.nextInt(available.size())));
    }

    public void startRound(SpleefMap map) {
        if(!definition.mapPool().contains(map.id()))throw new IllegalArgumentException("Map "+map.id()+" is not in this game's pool.");
        if(manager.isMapInUseByAnother(map.id(),this))throw new IllegalStateException("Map "+map.id()+" is already in use by another game.");
        if(!map.isConfigured())throw new IllegalStateException("Map "+map.id()+" is not fully configured.");
        if(!snapshots.exists(map))throw new IllegalStateException("Map "+map.id()+" has no saved snapshot.");
        // The minimum is never below 2. For example, a config of 1 still needs 2 online players. A
        // failed check here sets WAITING, so a manual start during VOTING ends the vote.
        List<Player> players=onlineMembers();int minimum=Math.max(2,plugin.getConfig().getInt("minimum-players",2));if(players.size()<minimum){state=State.WAITING;throw new IllegalStateException("Game "+id()+" needs at least "+minimum+" online players.");}
        // RESETTING keeps tick() and the countdown idle while the snapshot is restored and snow
        // health is built for the new round.
        currentMap=map; state=State.RESETTING; snapshots.restore(map); snowHealth=new SnowHealthManager(plugin,map); snowHealth.initializeRound();
        // At this point the map has already been restored and currentMap already set, even if the
        // round then fails for lack of spawns.
        List<Location> spawns=chooseSpawnLocations(map,players.size());if(spawns.size()<players.size()){state=State.WAITING;throw new IllegalStateException("Map "+map.id()+" has only "+spawns.size()+" valid snow spawns for "+players.size()+" players.");}
        // The old round's sets and votes are cleared only after every check has passed.
        roundPlayers.clear(); eliminated.clear(); votes.clear();
        // Player i gets spawn i. forgetPlayer drops any snow tracking from before the teleport.
        for(int i=0;i<players.size();i++){Player p=players.get(i);roundPlayers.add(p.getUniqueId());resetPlayer(p);p.teleport(spawns.get(i));kits.giveKit(p);snowHealth.forgetPlayer(p);} 
        state=State.COUNTDOWN; broadcast(Component.text("Map "+map.id()+" starting with "+players.size()+" players.", NamedTextColor.GREEN)); beginCountdown();
    }

    // Picks spread-out spawns; if not enough are far apart, falls back to the first shuffled candidates.
    private List<Location> chooseSpawnLocations(SpleefMap map,int needed){List<Location> candidates=new ArrayList<>(map.safeSnowSpawnLocations());Collections.shuffle(candidates);double separation=Math.max(0.0,plugin.getConfig().getDouble("spawn-min-separation",3.0));double minSq=separation*separation;List<Location> chosen=new ArrayList<>();for(Location candidate:candidates){boolean farEnough=chosen.stream().allMatch(existing->existing.distanceSquared(candidate)>=minSq);if(farEnough)chosen.add(candidate);if(chosen.size()==needed)return chosen;}return candidates.subList(0,Math.min(needed,candidates.size()));}
    /**
     * The one-element array lets the anonymous task count down. It runs every 20 ticks starting
     * now: with 3 it shows 3, 2, 1 and then GO on the fourth run. A config of 0 becomes 1. The
     * task cancels itself if the state leaves COUNTDOWN, and on GO each alive online player is
     * registered as standing before decay starts.
     */
    private void beginCountdown(){final int[] value={Math.max(1,plugin.getConfig().getInt("countdown-seconds",3))};new BukkitRunnable(){@Override public void run(){if(state!=State.COUNTDOWN){cancel();return;}if(value[0]>0){showTitle(Component.text(Integer.toString(value[0]),NamedTextColor.YELLOW));value[0]--;return;}showTitle(Component.text("GO!",NamedTextColor.GREEN));state=State.ACTIVE;for(Player p:remainingOnlinePlayers())snowHealth.playerStepped(p);snowHealth.startDecay();cancel();}}.runTaskTimer(plugin,0L,20L);}

    // Eliminates fallen players and pushes players back inside the arena's ceiling and horizontal bounds.
    private void tick() {
        if(state!=State.ACTIVE||currentMap==null)return;
        // For example, with snowY 50 and the default settings, a player below Y 45 is eliminated
        // and a player above Y 55 is pushed down.
        double eliminationY=currentMap.snowY()-plugin.getConfig().getDouble("elimination-depth",5.0);
        double ceilingY=currentMap.snowY()+plugin.getConfig().getDouble("ceiling-height",5.0);
        boolean enforceHorizontal=plugin.getConfig().getBoolean("arena-bounds.enforce-horizontal-bounds",true);
        boolean preserveHorizontalVelocity=plugin.getConfig().getBoolean("arena-bounds.preserve-horizontal-velocity",true);
        // Block bounds are widened to the outer block edges with a 0.05 inset. For example, minX
        // 10 and maxX 20 allow X from 10.05 to 20.95.
        double minX=currentMap.minX()+0.05,maxX=currentMap.maxX()+0.95;
        double minZ=currentMap.minZ()+0.05,maxZ=currentMap.maxZ()+0.95;
        // Each axis is clamped, and only the velocity part pointing further out is zeroed. The
        // velocity is reapplied on the next server tick after the teleport, and only if the player
        // is still online and alive. Players who are not moved still get a standing tick, and the
        // round-end check runs once after the loop.
        for(Player p:remainingOnlinePlayers()){Location loc=p.getLocation();if(loc.getWorld()==null||!loc.getWorld().equals(currentMap.world())){eliminate(p,"left the arena world");continue;}if(loc.getY()<eliminationY){eliminate(p,"fell below the arena");continue;}boolean aboveCeiling=loc.getY()>ceilingY;boolean outsideX=enforceHorizontal&&(loc.getX()<minX||loc.getX()>maxX);boolean outsideZ=enforceHorizontal&&(loc.getZ()<minZ||loc.getZ()>maxZ);if(aboveCeiling||outsideX||outsideZ){Vector velocity=p.getVelocity().clone();Location corrected=loc.clone();if(aboveCeiling){corrected.setY(ceilingY-0.05);if(velocity.getY()>0.0)velocity.setY(0.0);}if(outsideX){if(corrected.getX()<minX){corrected.setX(minX);if(velocity.getX()<0.0)velocity.setX(0.0);}else if(corrected.getX()>maxX){corrected.setX(maxX);if(velocity.getX()>0.0)velocity.setX(0.0);}}if(outsideZ){if(corrected.getZ()<minZ){corrected.setZ(minZ);if(velocity.getZ()<0.0)velocity.setZ(0.0);}else if(corrected.getZ()>maxZ){corrected.setZ(maxZ);if(velocity.getZ()>0.0)velocity.setZ(0.0);}}if(!preserveHorizontalVelocity){velocity.setX(0.0);velocity.setZ(0.0);}p.teleport(corrected);plugin.getServer().getScheduler().runTask(plugin,()->{if(p.isOnline()&&isAlive(p))p.setVelocity(velocity);});}if(snowHealth!=null)snowHealth.tickStanding(p,2);}checkRoundEnd();}
    /**
     * Ignored outside ACTIVE and before any round has created snow health.
     */
    public void movedBlock(Player player){if(isAlive(player)&&snowHealth!=null)snowHealth.playerStepped(player);}
    /**
     * Does nothing for players not in the round or already out, so repeat calls do not send
     * duplicate messages.
     */
    public void eliminate(Player player,String reason){if(!roundPlayers.contains(player.getUniqueId())||eliminated.contains(player.getUniqueId()))return;eliminated.add(player.getUniqueId());if(snowHealth!=null)snowHealth.forgetPlayer(player);resetPlayer(player);sendToLobby(player);player.sendMessage(prefix().append(Component.text("Eliminated: "+reason+".",NamedTextColor.RED)));broadcast(Component.text(player.getName()+" was eliminated. "+remainingCount()+" remain.",NamedTextColor.YELLOW));checkRoundEnd();}
    /**
     * A round ends only once it had at least two players and one or none remain. The state moves
     * to RESETTING first so repeat calls return early. remainingCount includes offline players,
     * but a winner is announced only if the one survivor is online. A stop during the post-game
     * delay leaves RESETTING, so the delayed restore and vote are dropped.
     */
    private void checkRoundEnd(){if(state!=State.ACTIVE||roundPlayers.size()<2||remainingCount()>1)return;state=State.RESETTING;if(snowHealth!=null)snowHealth.stopDecay();List<Player> remaining=remainingOnlinePlayers();if(remaining.size()==1)broadcast(Component.text(remaining.getFirst().getName()+" wins!",NamedTextColor.GOLD));else broadcast(Component.text("Round ended with no winner.",NamedTextColor.GOLD));long delay=Math.max(1L,plugin.getConfig().getLong("post-game-delay-ticks",60L));plugin.getServer().getScheduler().runTaskLater(plugin,()->{if(state!=State.RESETTING)return;try{if(currentMap!=null)snapshots.restore(currentMap);}catch(RuntimeException ex){plugin.getLogger().severe("Restore failed for "+id()+": "+ex.getMessage());}for(Player p:onlineMembers()){resetPlayer(p);sendToLobby(p);}startVoting();},delay);}    

    /**
     * Tears down whatever is in progress and always ends in WAITING with currentMap null. The null
     * map makes the delayed start scheduled by finishVoting return early. The snapshot is restored
     * only if asked for and one exists.
     */
    public void stop(boolean restore){state=State.RESETTING;if(restore&&currentMap!=null&&snapshots.exists(currentMap))snapshots.restore(currentMap);if(snowHealth!=null)snowHealth.clear();roundPlayers.clear();eliminated.clear();votes.clear();for(Player p:onlineMembers()){resetPlayer(p);sendToLobby(p);}currentMap=null;state=State.WAITING;}
    /**
     * The vote lasts at least 3 seconds; for example, 10 seconds is scheduled as 200 ticks.
     * finishVoting does nothing if the state has left VOTING by then.
     */
    public void startVoting(){state=State.VOTING;votes.clear();for(Player p:onlineMembers())sendVotePrompt(p);int seconds=Math.max(3,plugin.getConfig().getInt("map-vote-seconds",10));broadcast(Component.text("Vote for the next map. Voting closes in "+seconds+" seconds.",NamedTextColor.AQUA));plugin.getServer().getScheduler().runTaskLater(plugin,this::finishVoting,seconds*20L);}    
    /**
     * Rejected outside VOTING, for non-members, and for ids that are not in the pool or unknown to
     * the map manager.
     */
    public boolean vote(Player player,String mapId){if(state!=State.VOTING||!isMember(player))return false;String id=mapId.toLowerCase(Locale.ROOT);if(!definition.mapPool().contains(id)||maps.get(id)==null)return false;votes.put(player.getUniqueId(),id);player.sendMessage(prefix().append(Component.text("Vote recorded for "+id+".",NamedTextColor.GREEN)));return true;}
    /**
     * Builds a single line with one clickable button per known pool map; each button runs the vote
     * command for that map.
     */
    private void sendVotePrompt(Player player){Component line=Component.text("Vote: ",NamedTextColor.GRAY);for(String mapId:definition.mapPool()){if(maps.get(mapId)==null)continue;Component button=Component.text("["+mapId+"] ",NamedTextColor.AQUA).clickEvent(ClickEvent.runCommand("/spleef vote "+mapId)).hoverEvent(HoverEvent.showText(Component.text("Vote for "+mapId)));line=line.append(button);}player.sendMessage(line);}    
    // Tallies votes for currently available maps; ties are broken at random, no votes picks a random map.
    // The delayed start is dropped if a round was started by hand meanwhile, or stop() cleared the map.
    private void finishVoting(){if(state!=State.VOTING)return;List<SpleefMap> available=manager.availableMapsFor(this);available.removeIf(m->!definition.mapPool().contains(m.id()));if(available.isEmpty()){broadcast(Component.text("No map is currently available; retrying shortly.",NamedTextColor.YELLOW));plugin.getServer().getScheduler().runTaskLater(plugin,this::finishVoting,100L);return;}Map<String,Integer> counts=new HashMap<>();for(String vote:votes.values())counts.merge(vote,1,Integer::sum);Set<String> availableIds=new HashSet<>();for(SpleefMap m:available)availableIds.add(m.id());counts.keySet().removeIf(id->!availableIds.contains(id));String selected;if(counts.isEmpty()){selected=available.get(random.nextInt(available.size())).id();broadcast(Component.text("No valid votes were cast. Random map selected: "+selected,NamedTextColor.YELLOW));}else{int max=counts.values().stream().max(Integer::compareTo).orElse(0);List<String> leaders=counts.entrySet().stream().filter(e->e.getValue()==max).map(Map.Entry::getKey).sorted().toList();selected=leaders.get(random.nextInt(leaders.size()));broadcast(Component.text("Vote winner: "+selected+" ("+max+" vote"+(max==1?"":"s")+").",NamedTextColor.GOLD));}state=State.WAITING;long delay=Math.max(1L,plugin.getConfig().getLong("next-round-delay-ticks",60L));String next=selected;plugin.getServer().getScheduler().runTaskLater(plugin,()->{if(state!=State.WAITING||currentMap==null)return;try{startRound(maps.get(next));}catch(Exception ex){state=State.WAITING;broadcast(Component.text("Next round is waiting: "+ex.getMessage(),NamedTextColor.RED));}},delay);}    
    /**
     * Stops the repeating tick and clears snow health, but leaves state, members and players
     * unchanged.
     */
    public void shutdown(){if(ticker!=null)ticker.cancel();if(snowHealth!=null)snowHealth.clear();}
    /**
     * Skips members the server cannot find or who are offline.
     */
    private List<Player> onlineMembers(){List<Player> result=new ArrayList<>();for(UUID id:members){Player p=plugin.getServer().getPlayer(id);if(p!=null&&p.isOnline())result.add(p);}return result;}
    /**
     * Round players who are not eliminated and are online, which is the group the tick, countdown
     * and titles act on.
     */
    private List<Player> remainingOnlinePlayers(){List<Player> result=new ArrayList<>();for(UUID id:roundPlayers){if(eliminated.contains(id))continue;Player p=plugin.getServer().getPlayer(id);if(p!=null&&p.isOnline())result.add(p);}return result;}
    /**
     * Falls back to the current map's spectator spawn. With neither location set, the player is
     * not moved.
     */
    private void sendToLobby(Player player){Location lobby=definition.lobby();if(lobby!=null)player.teleport(lobby);else if(currentMap!=null&&currentMap.spectatorSpawn()!=null)player.teleport(currentMap.spectatorSpawn());}
    /**
     * Empties the inventory and the four armor slots, removes every active potion effect, and
     * heals to the current max-health value when that attribute exists.
     */
    private void resetPlayer(Player player){player.getInventory().clear();player.getInventory().setArmorContents(new ItemStack[4]);player.setExp(0);player.setLevel(0);player.setFoodLevel(20);player.setSaturation(20);player.setFireTicks(0);player.setFallDistance(0);player.setVelocity(new Vector());for(PotionEffect effect:player.getActivePotionEffects())player.removePotionEffect(effect.getType());AttributeInstance maxHealth=player.getAttribute(Attribute.MAX_HEALTH);if(maxHealth!=null)player.setHealth(maxHealth.getValue());}
    /**
     * Sent to every online member, including eliminated players waiting in the lobby.
     */
    private void broadcast(Component message){Component full=prefix().append(message);for(Player p:onlineMembers())p.sendMessage(full);}    
    private Component prefix(){return Component.text("["+id()+"] ",NamedTextColor.DARK_AQUA);}    
    /**
     * Shown only to alive online round players: no fade-in, 700 ms on screen, then a 250 ms
     * fade-out, which fits within the 1-second countdown step.
     */
    private void showTitle(Component text){Title title=Title.title(text,Component.empty(),Title.Times.times(Duration.ZERO,Duration.ofMillis(700),Duration.ofMillis(250)));for(Player p:remainingOnlinePlayers())p.showTitle(title);}    
}
