/* Stand-in for Minecraft's Player: a living entity with a game profile name and abilities. */
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String playerName;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, String playerName) {
        super(EntityType.PLAYER, level);
        this.playerName = playerName;
    }

    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return abilities.instabuild; }
    @Override public Component getName() { return Component.literal(playerName); }
    public String getScoreboardName() { return playerName; }
    public void displayClientMessage(Component message, boolean actionBar) { }
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
}
