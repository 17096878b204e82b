/*
 * Hooks the game editor's JSON storage by class name to keep combat documents consistent. Saving a
 * battlework or mob_profile file invalidates its cached combat data, and listing those kinds
 * passes the result through a document filter. Both injections use require = 1, so loading fails
 * if either target method is not found.
 */
package net.lorvifen.cnpcirons.mixin;

import java.util.List;

import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.lorvifen.gameeditor.ServerJsonStorage", remap = false)
public abstract class BattleworkJsonCatalogMixin {
	@Inject(method = "save(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", at = @At("RETURN"), require = 1)
	private static void battleworks$refreshCombatFile(String kind, String path, String json, CallbackInfo ci) {
		if ("battlework".equalsIgnoreCase(kind) || "mob_profile".equalsIgnoreCase(kind)) {
			NpcCombatData.files().invalidate(path);
		}
	}

	@Inject(method = "list(Ljava/lang/String;)Ljava/util/List;", at = @At("RETURN"), cancellable = true, require = 1)
	private static void battleworks$filterCombatSpecs(String kind, CallbackInfoReturnable<List<String>> result) {
		if (!"battlework".equalsIgnoreCase(kind) && !"mob_profile".equalsIgnoreCase(kind)) return;
		// Each listed path is loaded through this mod's ServerJsonStorage so the filter can
		// inspect its contents; other kinds have already returned with the list unchanged.
		result.setReturnValue(BattleworkFiles.filterDocuments(result.getReturnValue(), path -> ServerJsonStorage.load(kind, path)));
	}
}
