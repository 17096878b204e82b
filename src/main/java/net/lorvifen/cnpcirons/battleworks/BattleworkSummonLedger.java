/*
 * Persists, with the overworld's saved data, which summoned entity belongs to which owner, under
 * which group, with its expiry tick and cancelled flag. Two indexes are kept in step: entries maps
 * entity UUID to its Entry in insertion order, and owners maps each owner to its own entity map;
 * index writes both and remove cleans both. Every mutation calls setDirty so the game writes the
 * ledger again, and load rejects the whole ledger on a wrong schema or a malformed row.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent ownership records for Battleworks summons, stored with the overworld. */
final class BattleworkSummonLedger extends SavedData
{
    /**
     * Registers the ledger under its identifier, creates an empty ledger when none is stored, and
     * maps the stored CompoundTag through load and save.
     */
    private static final SavedDataType<BattleworkSummonLedger> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath(
                            "lorvifen_battleworks", "summons"),
                    BattleworkSummonLedger::new,
                    CompoundTag.CODEC.xmap(
                            BattleworkSummonLedger::load, value -> value.save(new CompoundTag())),
                    null);

    /**
     * Immutable lease; an expiresAt of 0 means it never expires, as count shows.
     */
    record Entry(
            UUID owner, String group, UUID entity, long expiresAt, boolean cancelled)
    {
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Map<UUID, Entry>> owners = new HashMap<>();

    static BattleworkSummonLedger get(ServerLevel level)
    {
        // Always uses the overworld's storage, whatever level is passed, so summons from every
        // dimension share one ledger.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(TYPE);
    }

    private static BattleworkSummonLedger load(CompoundTag tag)
    {
        BattleworkSummonLedger result = new BattleworkSummonLedger();
        // A missing schema reads as -1 and is rejected like any version other than 1.
        if (tag.getInt("schema").orElse(-1) != 1)
        {
            throw new IllegalStateException(
                    "Unsupported BattleWorks summon ledger schema");
        }
        // A missing leases list loads as an empty ledger.
        ListTag rows = tag.getList("leases").orElseGet(ListTag::new);
        for (int i = 0; i < rows.size(); i++)
        {
            CompoundTag row = rows.getCompound(i).orElseThrow();
            String group = row.getString("group").orElseThrow();
            if (group.isBlank() || group.length() > 96)
            {
                throw new IllegalStateException(
                        "Invalid BattleWorks summon lease at " + i);
            }
            // A missing owner or entity throws from orElseThrow and a malformed UUID from
            // fromString; a missing expiry defaults to 0, never expiring.
            Entry entry = new Entry(
                    UUID.fromString(row.getString("owner").orElseThrow()),
                    group,
                    UUID.fromString(row.getString("entity").orElseThrow()),
                    row.getLong("expires").orElse(0L),
                    row.getBoolean("cancelled").orElse(false));
            // A negative expiry or a second row for the same entity fails the whole load.
            if (entry.expiresAt() < 0L || result.entries.containsKey(entry.entity()))
            {
                throw new IllegalStateException(
                        "Invalid or duplicate BattleWorks summon UUID");
            }
            result.index(entry);
        }
        return result;
    }

    public CompoundTag save(CompoundTag tag)
    {
        tag.putInt("schema", 1);
        ListTag rows = new ListTag();
        for (Entry entry : entries.values())
        {
            CompoundTag row = new CompoundTag();
            row.putString("owner", entry.owner().toString());
            row.putString("group", entry.group());
            row.putString("entity", entry.entity().toString());
            row.putLong("expires", entry.expiresAt());
            row.putBoolean("cancelled", entry.cancelled());
            rows.add(row);
        }
        tag.put("leases", rows);
        return tag;
    }

    /**
     * Writing the same entity again replaces its Entry in both maps; cancel relies on this, and
     * existing keys keep their insertion position.
     */
    private void index(Entry entry)
    {
        entries.put(entry.entity(), entry);
        owners.computeIfAbsent(entry.owner(), k -> new LinkedHashMap<>())
                .put(entry.entity(), entry);
    }

    Entry find(UUID entity)
    {
        return entries.get(entity);
    }

    Collection<Entry> owned(UUID owner)
    {
        Map<UUID, Entry> group = owners.get(owner);
        // Returns a snapshot, so callers may remove entries while iterating it.
        return group == null ? List.of() : List.copyOf(group.values());
    }

    void add(UUID owner, String group, UUID entity, long expiresAt)
    {
        if (entries.containsKey(entity))
        {
            throw new IllegalStateException("Duplicate summon lease");
        }
        index(new Entry(owner, group, entity, expiresAt, false));
        setDirty();
    }

    void cancel(Entry entry)
    {
        // Replaces the lease with a cancelled copy; it stays in the ledger until remove is called.
        if (!entry.cancelled())
        {
            index(new Entry(entry.owner(), entry.group(), entry.entity(),
                            entry.expiresAt(), true));
            setDirty();
        }
    }

    void remove(UUID entity)
    {
        Entry old = entries.remove(entity);
        if (old == null)
        {
            return;
        }
        Map<UUID, Entry> group = owners.get(old.owner());
        // The owner map is never null here, because index always adds to owners whenever it adds
        // to entries.
        group.remove(entity);
        if (group.isEmpty())
        {
            owners.remove(old.owner());
        }
        setDirty();
    }

    int count(UUID owner, String group, long now)
    {
        Map<UUID, Entry> rows = owners.get(owner);
        if (rows == null)
        {
            return 0;
        }
        int count = 0;
        for (Entry entry : rows.values())
        {
            // Counts live leases: an expiry of 100 is no longer counted at now = 100, and a null
            // or blank group counts every group of the owner.
            if (!entry.cancelled()
                    && (entry.expiresAt() == 0L || entry.expiresAt() > now)
                    && (group == null || group.isBlank() || entry.group().equals(group)))
            {
                count++;
            }
        }
        return count;
    }
}
