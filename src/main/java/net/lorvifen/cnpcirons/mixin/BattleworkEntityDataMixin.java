/*
 * Keeps a per-entity compound of persistent data, creates it on first request, fills it from saved
 * entity data on load and writes it back under ForgeData on save. A snapshot taken at load lets
 * save merge only keys changed since then over any ForgeData compound that other code already
 * wrote during the same save.
 */
package net.lorvifen.cnpcirons.mixin;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.cnpcirons.foundation.PersistentDataHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class BattleworkEntityDataMixin implements PersistentDataHolder {
	@Unique private CompoundTag battleworks$data;
	@Unique private CompoundTag battleworks$loaded;

	@Override
	public CompoundTag battleworks$persistentData() {
		if (battleworks$data == null) {
			battleworks$data = new CompoundTag();
		}
		return battleworks$data;
	}

	@Inject(method = "saveWithoutId", at = @At("RETURN"))
	private void battleworks$save(ValueOutput output, CallbackInfo ci) {
		// Skips the write when no data was ever requested, or when it is empty and nothing was
		// loaded, so an emptied loaded compound is still saved and its keys cleared.
		if (battleworks$data == null || battleworks$data.isEmpty() && battleworks$loaded == null) return;
		var merged = battleworks$data.copy();
		if (output instanceof TagValueOutput tags) {
			var current = tags.buildResult();
			if (current.contains("ForgeData")) {
				merged = current.getCompoundOrEmpty("ForgeData").copy();
				if (battleworks$loaded != null) {
					Set<String> changedKeys = new HashSet<String>(battleworks$loaded.keySet());
					changedKeys.addAll(battleworks$data.keySet());
					// Example: loaded {a:1,b:2} and current {a:1,c:3} give keys a, b and c; b is
					// removed, c is put, and a keeps whatever ForgeData already holds.
					for (var key : changedKeys) {
						if (!Objects.equals(battleworks$loaded.get(key), battleworks$data.get(key))) {
							if (battleworks$data.contains(key)) {
								merged.put(key, battleworks$data.get(key).copy());
							} else {
								merged.remove(key);
							}
						}
					}
				} else {
					merged.merge(battleworks$data);
				}
			}
		}
		output.store("ForgeData", CompoundTag.CODEC, merged);
	}

	@Inject(method = "load", at = @At("HEAD"))
	private void battleworks$load(ValueInput input, CallbackInfo ci) {
		// The second key is read only when ForgeData is absent.
		battleworks$data = input.read("ForgeData", CompoundTag.CODEC)
				.or(() -> input.read("lorvifen_rpg_maker:persistent_data", CompoundTag.CODEC))
				.map(CompoundTag::copy)
				.orElse(null);
		battleworks$loaded = battleworks$data == null ? null : battleworks$data.copy();
	}
}
