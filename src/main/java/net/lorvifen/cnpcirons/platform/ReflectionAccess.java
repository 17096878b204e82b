/*
 * Resolves classes, methods and fields by their readable names at runtime, first trying the name
 * as given and, on failure, translating it through a bundled table to intermediary names and then
 * through Fabric's MappingResolver to runtime names. The static initializer loads the table once
 * into CLASSES and MEMBERS; members are keyed by intermediary owner name plus readable name.
 * Method overloads are matched by comparing parameter descriptors in runtime names. Public lookups
 * search the whole type hierarchy, while declared lookups look only at the given class.
 */
package net.lorvifen.cnpcirons.platform;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

public final class ReflectionAccess {
  private ReflectionAccess() {}

  /**
   * kind is "M" or "F"; owner is the intermediary class name that the key and
   * mapMethodName/mapFieldName use.
   */
  private record Member(String kind, String owner, String name, String descriptor, String intermediary) {}

  private static final Map<String, String> CLASSES = new HashMap<>();
  private static final Map<String, List<Member>> MEMBERS = new HashMap<>();
  private static final MappingResolver MAPPING = FabricLoader.getInstance().getMappingResolver();

  static {
    try (InputStream stream = ReflectionAccess.class.getResourceAsStream("/lorvifen_battleworks-runtime-names.tsv")) {
      // Throwing here fails class initialization, so every later use of this class fails too.
      if (stream == null) throw new IllegalStateException("Missing Battleworks runtime mapping contract");
      for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
        // Rows starting with "C" map a readable class name to its intermediary name; other rows
        // need five columns, and blank or short rows are skipped.
        String[] c = line.strip().split("\t");
        if (c[0].equals("C")) CLASSES.put(c[1], c[2]);
        else if (c.length == 5) MEMBERS.computeIfAbsent(c[1]+"#"+c[2], k -> new ArrayList<>()).add(new Member(c[0], c[1], c[2], c[3], c[4]));
      }
    } catch (IOException e) { throw new ExceptionInInitializerError(e); }
  }

  /**
   * A name absent from the table comes back unchanged, so forName's retry repeats the same lookup
   * and throws ClassNotFoundException again.
   */
  private static String className(String named) {
    String inter = CLASSES.get(named);
    return inter == null ? named : MAPPING.mapClassName("intermediary", inter);
  }

  public static Class<?> forName(String name) throws ClassNotFoundException {
    try { return Class.forName(name); } catch (ClassNotFoundException missing) { return Class.forName(className(name)); }
  }

  public static Class<?> forName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
    try { return Class.forName(name, initialize, loader); } catch (ClassNotFoundException missing) { return Class.forName(className(name), initialize, loader); }
  }

  public static Method getMethod(Class<?> owner, String name, Class<?>... types) throws NoSuchMethodException {
    try { return owner.getMethod(name, types); } catch (NoSuchMethodException missing) {
      // Inherited methods are listed under their declaring class, so every type in the hierarchy
      // is searched; a mapped name that still fails is skipped and the next candidate tried, and
      // the original exception is rethrown if none works.
      for (Class<?> base : hierarchy(owner)) for (Member m : members(base, name)) if (m.kind.equals("M") && parameters(m.descriptor).equals(parameters(types))) try {
        return owner.getMethod(MAPPING.mapMethodName("intermediary", m.owner, m.intermediary, m.descriptor), types);
      } catch (NoSuchMethodException ignored) {}
      throw missing;
    }
  }

  public static Method getDeclaredMethod(Class<?> owner, String name, Class<?>... types) throws NoSuchMethodException {
    try { return owner.getDeclaredMethod(name, types); } catch (NoSuchMethodException missing) {
      // Unlike getMethod, the first candidate whose parameters match is returned directly, so a
      // failed mapped lookup throws instead of trying further entries.
      for (Member m : members(owner, name)) if (m.kind.equals("M") && parameters(m.descriptor).equals(parameters(types))) return owner.getDeclaredMethod(MAPPING.mapMethodName("intermediary", m.owner, m.intermediary, m.descriptor), types);
      throw missing;
    }
  }

  public static Field getField(Class<?> owner, String name) throws NoSuchFieldException {
    try { return owner.getField(name); } catch (NoSuchFieldException missing) {
      for (Class<?> base : hierarchy(owner)) for (Member m : members(base, name)) if (m.kind.equals("F")) try {
        return owner.getField(MAPPING.mapFieldName("intermediary", m.owner, m.intermediary, m.descriptor));
      } catch (NoSuchFieldException ignored) {}
      throw missing;
    }
  }

  public static Field getDeclaredField(Class<?> owner, String name) throws NoSuchFieldException {
    try { return owner.getDeclaredField(name); } catch (NoSuchFieldException missing) {
      for (Member m : members(owner, name)) if (m.kind.equals("F")) return owner.getDeclaredField(MAPPING.mapFieldName("intermediary", m.owner, m.intermediary, m.descriptor));
      throw missing;
    }
  }

  private static List<Member> members(Class<?> type, String name) {
    // The runtime class name is turned back into intermediary to build the same owner#name key the
    // table was loaded with.
    String inter = MAPPING.unmapClassName("intermediary", type.getName());
    return MEMBERS.getOrDefault(inter+"#"+name, List.of());
  }

  private static Set<Class<?>> hierarchy(Class<?> type) {
    LinkedHashSet<Class<?>> result = new LinkedHashSet<>();
    // Superclasses come in order, each followed by its interfaces, searched recursively; the
    // LinkedHashSet drops repeats but keeps the first-seen order.
    for (Class<?> base = type; base != null; base = base.getSuperclass()) { result.add(base); for (Class<?> iface : base.getInterfaces()) result.addAll(hierarchy(iface)); }
    return result;
  }

  /**
   * For {int.class, String.class} this yields "(ILjava/lang/String;)", matching the argument part
   * of a JVM descriptor.
   */
  private static String parameters(Class<?>[] types) {
    StringBuilder b = new StringBuilder("(");
    for (Class<?> t : types) b.append(t.descriptorString());
    return b.append(')').toString();
  }

  private static String parameters(String descriptor) {
    // Keeps only the arguments, up to and including ')', so return types are never compared.
    String args = descriptor.substring(0, descriptor.indexOf(')') + 1);
    Matcher matcher = Pattern.compile("L([^;]+);").matcher(args);
    StringBuilder b = new StringBuilder();
    while (matcher.find()) matcher.appendReplacement(b, Matcher.quoteReplacement("L" + MAPPING.mapClassName("intermediary", matcher.group(1).replace('/', '.')).replace('.', '/') + ";"));
    matcher.appendTail(b); return b.toString();
  }
}
