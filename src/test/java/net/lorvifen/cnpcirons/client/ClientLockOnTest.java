package net.lorvifen.cnpcirons.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** The lock-on rules: which target a press picks (default range 32, cone 38 degrees) and where the camera aims. */
class ClientLockOnTest {
    private final ClientLevel level = new ClientLevel();
    private final LocalPlayer player = new LocalPlayer(level, "Dev");

    ClientLockOnTest() {
        level.addEntity(player);
    }

    private LivingEntity pig(double x, double z) {
        LivingEntity pig = EntityType.PIG.create(level, null);
        pig.setPos(x, 0, z);
        level.addEntity(pig);
        return pig;
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = ClientLockOn.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private Object acquire() throws ReflectiveOperationException {
        return call("acquireTarget", new Class<?>[] {LocalPlayer.class, ClientLevel.class}, player, level);
    }

    @Test
    void pressPicksTheMostCentralLivingTargetInRangeAndCone() throws ReflectiveOperationException {
        // Facing +Z: one pig behind, one beyond the range, one outside the cone.
        pig(0.0, -4.0);
        pig(0.0, 40.0);
        pig(6.0, 6.0);
        assertNull(acquire());
        LivingEntity aside = pig(3.0, 8.0);
        assertSame(aside, acquire());
        // A pig nearer the view's centre wins over a nearer one further aside.
        LivingEntity ahead = pig(0.2, 20.0);
        assertSame(ahead, acquire());
        ahead.setHealth(0.0F);
        assertSame(aside, acquire());
    }

    @Test
    void cameraAimsAtTheUpperBodyWithZeroYawAlongPositiveZ() throws ReflectiveOperationException {
        Class<?>[] types = {LocalPlayer.class, LivingEntity.class, float.class};
        float[] ahead = (float[]) call("desiredCameraAngles", types, player, pig(0.0, 10.0), 1.0F);
        float[] west = (float[]) call("desiredCameraAngles", types, player, pig(-10.0, 0.0), 1.0F);
        // The lock point of a 0.9 high pig is at 0.61, below the eye, so the camera looks down.
        float down = (float) Math.toDegrees(Math.atan2(player.getEyeY() - 0.608, 10.0));
        assertArrayEquals(new float[] {0.0F, down}, ahead, 0.01F);
        assertArrayEquals(new float[] {90.0F, down}, west, 0.01F);
        assertNull(call("desiredCameraAngles", types, player, pig(0.0, 0.0), 1.0F));
    }
}
