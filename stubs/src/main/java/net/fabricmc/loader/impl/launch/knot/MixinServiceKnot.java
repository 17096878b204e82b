/*
 * Stand-in for Fabric Loader's Mixin service: gives the real Mixin library the game's class bytes
 * (untransformed, from the class path), loads classes through the transforming class loader,
 * captures the phase switch Mixin hands over in wire(...) and logs to the console.
 */
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class MixinServiceKnot extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    static KnotClassLoader loader;
    private static IConsumer<MixinEnvironment.Phase> phaseConsumer;

    @Override public String getName() { return "Knot (stand-in)"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("lorvifen_battleworks"); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return MixinServiceKnot.class.getClassLoader().getResourceAsStream(name);
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    /** Moves the Mixin environment to a phase (the launcher goes to DEFAULT once every config is added). */
    static void gotoPhase(MixinEnvironment.Phase phase) {
        phaseConsumer.accept(phase);
    }

    IMixinTransformer createTransformer() {
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override
    protected ILogger createLogger(String name) {
        return new ConsoleLogger(name);
    }

    @Override public URL[] getClassPath() { return loader.getURLs(); }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinServiceKnot.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * This stub ignores runTransformers and always builds the node from the class bytes as they
     * stand on the class path. Fabric Loader's service applies its own pre-mixin transforms to the
     * bytes when runTransformers is true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] bytes = KnotClassLoader.readClassBytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    /** Mixin's own messages: warnings and errors to the console (debug too with -Dmixin.debug.verbose=true). */
    private static final class ConsoleLogger extends LoggerAdapterAbstract {
        ConsoleLogger(String name) {
            super(name);
        }

        @Override public String getType() { return "Console"; }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "Catching " + t, t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            if (!shown(level)) return;
            FormattedMessage formatted = new FormattedMessage(message, params);
            System.err.println("[mixin/" + level + "] " + formatted.getMessage());
            if (formatted.hasThrowable()) formatted.getThrowable().printStackTrace();
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            if (!shown(level)) return;
            System.err.println("[mixin/" + level + "] " + message);
            if (t != null) t.printStackTrace();
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log(Level.WARN, "Throwing " + t, t);
            return t;
        }

        private static boolean shown(Level level) {
            // Mixin's Level order is FATAL, ERROR, WARN, INFO, DEBUG, TRACE, so only the first
            // three are printed unless mixin.debug.verbose is set. Mixin's INFO messages are
            // therefore dropped here, whereas Fabric Loader writes them to the game log.
            return level.ordinal() <= Level.WARN.ordinal() || Boolean.getBoolean("mixin.debug.verbose");
        }
    }
}
