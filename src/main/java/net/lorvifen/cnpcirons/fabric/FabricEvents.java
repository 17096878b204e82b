/*
 * Small event types that carry Fabric hook arguments to FabricCallbacks listeners. Types that can
 * be canceled extend Event and hold a mutable flag. The rest are mostly records whose component
 * names begin with get, so their accessors are getEntity(), getServer() and so on. Only some
 * adapters read the flag back.
 */
package net.lorvifen.cnpcirons.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public final class FabricEvents {
    /**
     * The flag starts false, and setCanceled(false) can undo a cancel made by an earlier listener.
     */
    public static class Event {
        private boolean canceled;

        public boolean isCanceled() {
            return canceled;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }
    }

    public static class LivingEvent extends Event {
        private final LivingEntity entity;

        public LivingEvent(LivingEntity entity) {
            this.entity = entity;
        }

        public LivingEntity getEntity() {
            return this.entity;
        }
    }

    public static class LivingDeathEvent extends LivingEvent {
        private final DamageSource source;

        public LivingDeathEvent(LivingEntity entity, DamageSource source) {
            super(entity);
            this.source = source;
        }

        public DamageSource getSource() {
            return this.source;
        }
    }

    /**
     * Because this extends LivingDeathEvent, an instanceof check for LivingDeathEvent also matches
     * incoming-damage events. It carries no damage amount.
     */
    public static class LivingIncomingDamageEvent extends LivingDeathEvent {
        public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source) {
            super(entity, source);
        }
    }

    /**
     * Only the entity is carried; there is no strength or direction.
     */
    public static class LivingKnockBackEvent extends LivingEvent {
        public LivingKnockBackEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /**
     * Tick, lifecycle and join events are records with no cancel flag, so listeners cannot veto
     * them.
     */
    public static class EntityTickEvent {
        public record Pre(Entity getEntity) {
        }
    }

    public static class ServerTickEvent {
        public record Post(MinecraftServer getServer) {
        }
    }

    /**
     * Carries no data; a new empty instance is fired every client tick.
     */
    public static class ClientTickEvent {
        public static class Post {
        }
    }

    public static class LevelTickEvent {
        public record Post(Level getLevel) {
        }
    }

    public record ServerStoppedEvent(MinecraftServer getServer) {
    }

    public record ServerAboutToStartEvent(MinecraftServer getServer) {
    }

    public record EntityJoinLevelEvent(Entity getEntity, Level getLevel) {
    }

    public record EntityLeaveLevelEvent(Entity getEntity, Level getLevel) {
    }

    public record RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> getDispatcher) {
    }

    public static class PlayerEvent {
        public record PlayerLoggedInEvent(Player getEntity) {
        }
    }

    /**
     * getEntity returns the attacking player, not the target.
     */
    public static class AttackEntityEvent extends Event {
        private final Player player;
        private final Entity target;

        public AttackEntityEvent(Player player, Entity target) {
            this.player = player;
            this.target = target;
        }

        public Player getEntity() {
            return this.player;
        }

        public Entity getTarget() {
            return this.target;
        }
    }

    /**
     * getRayTraceResult returns the HitResult as passed in; a listener must inspect its type to
     * know what was hit.
     */
    public static class ProjectileImpactEvent extends Event {
        private final Projectile projectile;
        private final HitResult hit;

        public ProjectileImpactEvent(Projectile projectile, HitResult hit) {
            this.projectile = projectile;
            this.hit = hit;
        }

        public Projectile getProjectile() {
            return this.projectile;
        }

        public HitResult getRayTraceResult() {
            return this.hit;
        }
    }

    public static class ClientPlayerNetworkEvent {
        public static class LoggingOut {
        }
    }

    public static class RenderGuiEvent {
        public record Post(GuiGraphicsExtractor getGuiGraphics) {
        }
    }

    /**
     * The pose stack, camera state and collector are whatever the adapter supplies for that
     * frame's collection pass.
     */
    public record RenderLevelStageEvent(
            PoseStack getPoseStack,
            CameraRenderState getCamera,
            SubmitNodeCollector getCollector
    ) {
        /**
         * There is only one stage constant, so a listener that filters on stage always sees
         * AFTER_ENTITIES.
         */
        public Stage getStage() {
            return Stage.AFTER_ENTITIES;
        }

        public enum Stage {
            AFTER_ENTITIES
        }
    }

    public static class ScreenEvent {
        public static class Render {
            public record Pre(
                    Screen getScreen,
                    GuiGraphicsExtractor getGuiGraphics,
                    int getMouseX,
                    int getMouseY,
                    float getPartialTick
            ) {
            }
        }
    }

    public static class ViewportEvent {
        /**
         * The only event here with mutable data. Listeners share one object, so yaw or pitch set
         * by one listener is what later listeners read. The partial tick cannot be changed.
         */
        public static class ComputeCameraAngles {
            private final double partial;
            private float yaw;
            private float pitch;

            public ComputeCameraAngles(double partial, float yaw, float pitch) {
                this.partial = partial;
                this.yaw = yaw;
                this.pitch = pitch;
            }

            public double getPartialTick() {
                return this.partial;
            }

            public float getYaw() {
                return this.yaw;
            }

            public float getPitch() {
                return this.pitch;
            }

            public void setYaw(float yaw) {
                this.yaw = yaw;
            }

            public void setPitch(float pitch) {
                this.pitch = pitch;
            }
        }
    }
}
